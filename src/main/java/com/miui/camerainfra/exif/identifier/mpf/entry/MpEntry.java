/*
 * Models one 16-byte MP entry: four ints read and written in the stream's current byte order and
 * in the same field sequence, so an unchanged entry writes back the bytes it was read from.
 */
package com.miui.camerainfra.exif.identifier.mpf.entry;

import com.miui.camerainfra.exif.ExifInterface;

import java.io.IOException;

public class MpEntry {
   /**
    * Gives the byte size of one entry, four 4-byte ints; MpEntryMap uses it to split the MPEntry
    * value.
    */
   static public int MP_ENTRY_DATA_COUNT = 16;
    public int attribute;// 32
    public int size;// 32
    /**
     * MpEntryMap.updateOffset shifts this for every entry except the one whose attribute equals
     * MainMpEntry.attribute.
     */
    public int offset;//32
    private int dependentImages = 0;//dependentImages 0

    public MpEntry(ExifInterface.SeekableByteOrderedDataInputStream dataDecodeStream) throws IOException {
        attribute = dataDecodeStream.readInt();
        size = dataDecodeStream.readInt();
        offset = dataDecodeStream.readInt();
        dependentImages = dataDecodeStream.readInt();
    }

    public void writeAttribute(ExifInterface.ByteOrderedDataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(attribute);
        dataOutputStream.writeInt(size);
        dataOutputStream.writeInt(offset);
        dataOutputStream.writeInt(dependentImages);
    }

    @Override
    public String toString() {
        return "MpEntry{" +
                "attribute=" + attribute +
                ", size=" + size +
                ", offset=" + offset +
                ", dependentImages=" + dependentImages +
                '}';
    }
}

/*
 * Parses and rebuilds the TIFF-style index IFD inside an MPF payload. The constructor reads the
 * byte order, then the entries whose tags appear in MPF_TAGS, and keeps each raw value in
 * mAttributes; the MPEntry value is also decoded into mMpEntryMap. updateOffset edits those
 * decoded entries. getLength and writeAttributes walk MPF_TAGS in the same order with the same
 * inline/out-of-line rule, so the size reported matches the bytes written.
 */
package com.miui.camerainfra.exif.identifier.mpf;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.identifier.mpf.entry.MpEntryMap;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.HashMap;

public class MPFInfo {
    /**
     * Array order fixes the order in which entries and their out-of-line values are written and
     * printed.
     */
    private static final ExifInterface.ExifTag[] MPF_TAGS = {
            new ExifInterface.ExifTag("MPFVersion", 0xb000, 7),

            new ExifInterface.ExifTag("NumberOfImages", 0xb001, 4),

            new ExifInterface.ExifTag("MPEntry", 0xb002, 7),

            new ExifInterface.ExifTag("ImageUIDList", 0xb003, 7),

            new ExifInterface.ExifTag("TotalFrames", 0xb004, 4),


    };

    //MP Format Tags (Index IFD)
    private static final HashMap sExifTagMapsForReading = new HashMap();
    /**
     * The reading map is keyed by tag number and the writing map by tag name. Both are filled once
     * from MPF_TAGS.
     */
    private static final HashMap sExifTagMapsForWriting = new HashMap();

    public int mSosLength = 0;
    private String mVersion = "";
    private Long mNumberOfImage = 0L;
    private String mEntry = "";
    private String mImageList = "";

    /**
     * writeAttributes emits these decoded entries in place of the raw MPEntry bytes, so changes
     * made through updateOffset reach the output.
     */
    private MpEntryMap mMpEntryMap = new MpEntryMap();
    public int sosIndex = 0;

    static {
        for (int i = 0, n = MPF_TAGS.length; i < n; ++i) {
            ExifInterface.ExifTag tag = MPF_TAGS[i];
            Integer key = tag.number;
            sExifTagMapsForReading.put(key, tag);
            sExifTagMapsForWriting.put(tag.name, tag);
        }
    }

    private final HashMap mAttributes = new HashMap();
    private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;


    public MPFInfo(byte[] mpfData) {
        if (mpfData == null) {
            return;
        }

        try {
            ExifInterface.SeekableByteOrderedDataInputStream dataInputStream = new ExifInterface.SeekableByteOrderedDataInputStream(mpfData);
            // The first two bytes choose the order. Every later multi-byte read uses it, and
            // writeAttributes emits the same order.
            byteOrder = ExifInterface.readByteOrder(dataInputStream);
            dataInputStream.setByteOrder(byteOrder);
            // Skips the 16-bit value after the byte-order mark and the 4-byte IFD offset. The IFD
            // is then read from byte 8 without seeking to that offset.
            dataInputStream.readShort();
            dataInputStream.readInt();
            readAttributes(dataInputStream);
        } catch (IOException e) {
            // Any IOException during parsing, for example from a short buffer, reaches the
            // setContent caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public boolean isValidData() {
        // Valid means at least one recognized tag was kept. Null data, or data with only unknown
        // tags, leaves this false.
        return mAttributes.size() > 0;
    }

    public void updateOffset(int sosPosition) {
        mMpEntryMap.updateOffset(sosPosition);
    }

    private void readAttributes(ExifInterface.SeekableByteOrderedDataInputStream dataDecodeStream) throws IOException {
        // Each entry is 12 bytes: tag, format, component count, then a 4-byte value or offset.
        int entrysize = dataDecodeStream.readUnsignedShort();

        for (int curInd = 0; curInd < entrysize; curInd++) {
            int tag = dataDecodeStream.readUnsignedShort();
            int format = dataDecodeStream.readUnsignedShort();
            int componentCount = dataDecodeStream.readInt();
            // After 8 bytes of the entry, 4 remain, so the next entry starts here whichever branch
            // below is taken.
            long nextEntryOffset = dataDecodeStream.position() + 4L;

            // Handle ExifTag
            ExifInterface.ExifTag exifTag = (ExifInterface.ExifTag) sExifTagMapsForReading.get(tag);
            // Unknown tags are skipped, so mAttributes only ever holds names from MPF_TAGS.
            if (exifTag == null) {
                dataDecodeStream.seek(nextEntryOffset);
                continue;
            }
            if (format <= 0 || format >= ExifInterface.IFD_FORMAT_BYTES_PER_FORMAT.length
                    || componentCount < 0) {
                dataDecodeStream.seek(nextEntryOffset);
                continue;
            }
            // The product is taken in long so a huge componentCount cannot overflow before the
            // bounds check.
            long byteCountLong = (long) componentCount * ExifInterface.IFD_FORMAT_BYTES_PER_FORMAT[format];
            long streamLength = (long) dataDecodeStream.position() + dataDecodeStream.available();
            if (byteCountLong > streamLength) {
                dataDecodeStream.seek(nextEntryOffset);
                continue;
            }
            int byteCount = (int) byteCountLong;

            // According to the JEITA EXIF tag spec, if the value's size exceeds 4 bytes, then
            // it is stored as an offset.
            if (byteCount > 4) {
                final int offset = dataDecodeStream.readInt();
                // Offsets are positions in the mpfData buffer counted from its byte-order mark,
                // and must leave room for the whole value.
                if (offset < 0 || offset > streamLength - byteCount) {
                    dataDecodeStream.seek(nextEntryOffset);
                    continue;
                }
                dataDecodeStream.seek(offset);
            } else if (byteCount > dataDecodeStream.available()) {
                dataDecodeStream.seek(nextEntryOffset);
                continue;
            }

            if (exifTag.name.equals("MPEntry")) {
                // readMpEntry restores the stream position, so the same bytes are read again as
                // the raw attribute below. For example, byteCount 32 yields two 16-byte entries.
                mMpEntryMap.readMpEntry(byteCount, dataDecodeStream);
            }

            byte[] bytes = new byte[byteCount];
            int valueOffset = dataDecodeStream.position();
            dataDecodeStream.readFully(bytes);

            ExifInterface.ExifAttribute attribute = new ExifInterface.ExifAttribute(format, componentCount, valueOffset, bytes);
            mAttributes.put(exifTag.name, attribute);

            // Set the next entry to read
            if (dataDecodeStream.position() != nextEntryOffset) {
                // Out-of-line values leave the stream elsewhere, so it returns to the next entry.
                dataDecodeStream.seek(nextEntryOffset);
            }
        }

    }

    public int getLength() {
        // Starts with 2 bytes for the entry count. Each present tag adds 12, values over 4 bytes
        // add their size, and 4 more bytes go to the next-IFD offset. Example: two 4-byte inline
        // values plus a 32-byte MPEntry give 2 + 36 + 32 + 4 = 74.
        int mpfLength = 2;
        for (ExifInterface.ExifTag tag : MPF_TAGS) {
            ExifInterface.ExifTag exifTag = (ExifInterface.ExifTag) sExifTagMapsForWriting.get(tag.name);
            ExifInterface.ExifAttribute attribute = (ExifInterface.ExifAttribute) mAttributes.get(tag.name);
            if (exifTag != null && attribute != null) {
                mpfLength += 12;
                int size = attribute.size();
                if (size > 4) {
                    mpfLength += size;
                }
            }
        }
        mpfLength += 4;
        return mpfLength;
    }

    public void writeAttributes(ExifInterface.ByteOrderedDataOutputStream dataOutputStream) throws IOException {
        // Both marks use the same byte twice, so the stream's current order does not affect them.
        dataOutputStream.writeShort((byteOrder == ByteOrder.BIG_ENDIAN) ? (short) 0x4d4d : (short) 0x4949);

        ByteOrder previousByteOrder = dataOutputStream.getByteOrder();
        dataOutputStream.setByteOrder(byteOrder);

        dataOutputStream.writeUnsignedShort(42);
        // Puts the IFD directly after the 8-byte header, which is where the constructor expects
        // it.
        dataOutputStream.writeUnsignedInt(8);//fixed

        // Only MPF_TAGS names are ever stored, so this count matches the number of entries the
        // loop below writes.
        int totalAttrCount = mAttributes.size();
        dataOutputStream.writeUnsignedShort(totalAttrCount);

        // TIFF header + entry count + entries + next IFD offset
        int offset = 8 + 2 + totalAttrCount * 12 + 4;
        for (ExifInterface.ExifTag tag : MPF_TAGS) {
            ExifInterface.ExifTag exifTag = (ExifInterface.ExifTag) sExifTagMapsForWriting.get(tag.name);
            ExifInterface.ExifAttribute attribute = (ExifInterface.ExifAttribute) mAttributes.get(tag.name);
            if (exifTag != null && attribute != null) {
                dataOutputStream.writeUnsignedShort(exifTag.number);
                dataOutputStream.writeUnsignedShort(attribute.format);
                dataOutputStream.writeInt(attribute.numberOfComponents);
                int size = attribute.size();
                if (size > 4) {
                    dataOutputStream.writeUnsignedInt(offset);
                    offset += size;
                } else {
                    dataOutputStream.write(attribute.bytes);
                    // Inline values are padded with zeros to fill the 4-byte field.
                    if (size < 4) {
                        for (int i = size; i < 4; ++i) {
                            dataOutputStream.writeByte(0);
                        }
                    }
                }
            }
        }

        // A zero next-IFD offset ends the chain after this single IFD.
        dataOutputStream.writeUnsignedInt(0);

        // This pass walks MPF_TAGS in the same order and skips the same inline values, so each
        // value lands at the offset assigned above.
        for (ExifInterface.ExifTag tag : MPF_TAGS) {
            ExifInterface.ExifTag exifTag = (ExifInterface.ExifTag) sExifTagMapsForWriting.get(tag.name);
            ExifInterface.ExifAttribute attribute = (ExifInterface.ExifAttribute) mAttributes.get(tag.name);
            if (exifTag == null || attribute == null) {
                continue;
            }
            if (attribute.size() <= 4) {
                continue;
            }

            if (exifTag.name.equals("MPEntry")) {
                mMpEntryMap.writeMpEntry(dataOutputStream);
            } else {
                dataOutputStream.write(attribute.bytes);
            }
        }


        // Restores the caller's order so the rest of the file is written as before.
        dataOutputStream.setByteOrder(previousByteOrder);

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (ExifInterface.ExifTag tag : MPF_TAGS) {
            ExifInterface.ExifTag exifTag = (ExifInterface.ExifTag) sExifTagMapsForWriting.get(tag.name);
            ExifInterface.ExifAttribute attribute = (ExifInterface.ExifAttribute) mAttributes.get(tag.name);
            if (exifTag == null || attribute == null) {
                continue;
            }
            if (exifTag.name.equals("MPEntry")) {
                builder.append(mMpEntryMap.toString());
            } else {
                builder.append(exifTag.name);
                builder.append(":");
                builder.append(attribute.getStringValue(byteOrder));
            }
            builder.append("\n");
        }
        return "MPFInfo{" + builder.toString() + "}";
    }
}

/*
 * Parses and rebuilds a small big-endian maker-note block: a seven-byte name prefix, a version
 * byte, an MM order mark, an entry count, then entries of tag number, format, component count and
 * inline data. Only tags listed in HDR_TAGS are kept, by name, in mAttributes; getAttribute reads
 * them back as strings, and getBytes writes them in HDR_TAGS order followed by four zero bytes.
 */
package com.miui.camerainfra.exif;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public class XiaomiMakerNote {
    // tag name, tag number, TIFF format
    private static final ExifInterface.ExifTag[] HDR_TAGS = {
        new ExifInterface.ExifTag("HdrDisplayVersion", 0x0001, 4),
        new ExifInterface.ExifTag("HdrDisplayEnable", 0x0002, 4),
        new ExifInterface.ExifTag("HdrDisplayAdrcGain", 0x0003, 4),
        new ExifInterface.ExifTag("HdrDisplayLuxIndex", 0x0004, 11),
        new ExifInterface.ExifTag("HdrDisplayCaptureType", 0x0005, 4)
    };

    /**
     * One table is keyed by tag number for parsing and one by name for writing; both are filled
     * from HDR_TAGS at class load.
     */
    private static final HashMap sExifTagMapsForReading = new HashMap();
    private static final HashMap sExifTagMapsForWriting = new HashMap();

    static {
        for (int i = 0, len = HDR_TAGS.length; i < len; i++) {
            ExifInterface.ExifTag mTag = HDR_TAGS[i];
            sExifTagMapsForReading.put(mTag.number, mTag);
            sExifTagMapsForWriting.put(mTag.name, mTag);
        }
    }

    private int version = 1;
    private final HashMap mAttributes = new HashMap();
    /**
     * Total input length, used as an upper bound on any single entry's data size.
     */
    private int mDataLength;

    /**
     * A null array leaves no attributes; an IOException is printed, and entries stored before it
     * are kept.
     */
    public XiaomiMakerNote(byte[] data) {
        if (data != null) {
            mDataLength = data.length;
            ByteArrayInputStream mInputStream = new ByteArrayInputStream(data);
            try {
                this.readAttributes(new ExifInterface.ByteOrderedDataInputStream(mInputStream,
                        ByteOrder.BIG_ENDIAN));
            } catch (IOException mEX) {
                mEX.printStackTrace();
            } finally {
                ExifInterfaceUtils.closeQuietly(mInputStream);
            }
        }
    }

    /**
     * Consumes prefix.length bytes whether or not they match, so the same stream can't be retried
     * against another prefix.
     */
    static boolean startsWith(ExifInterface.ByteOrderedDataInputStream dataInputStream, byte[] prefix) throws IOException {
        byte[] header = new byte[prefix.length];

        dataInputStream.readFully(header);

        return Arrays.equals(prefix, header);
    }

    private void readAttributes(ExifInterface.ByteOrderedDataInputStream bo) throws IOException {
        if (startsWith(bo, "Xiaomi\0".getBytes())) {
            // The version is stored before the order mark is checked, so a block with another mark
            // stores no entries but still updates version.
            this.version = bo.readByte();
            int mByteOrder = bo.readShort();
            // "MM" byte order mark
            if (mByteOrder == 0x4D4D) {
                int mCount = bo.readUnsignedShort();
                for (int i = 0; i < mCount; ++i) {
                    int mNumber = bo.readUnsignedShort();
                    int mFormat = bo.readUnsignedShort();
                    int mNumOfComponent = bo.readInt();
                    // Unknown tag numbers still have their data read below, which keeps the stream
                    // aligned, but they are not stored.
                    ExifInterface.ExifTag mTag = (ExifInterface.ExifTag) sExifTagMapsForReading.get(mNumber);
                    if (mFormat < 0 || mFormat >= ExifInterface.IFD_FORMAT_BYTES_PER_FORMAT.length
                            || mNumOfComponent < 0) {
                        throw new IOException("Invalid maker note entry");
                    }
                    // Multiplying as long avoids int overflow: 0x7FFFFFFF components of a
                    // four-byte format give about 8.6 billion, which the length check then
                    // rejects.
                    long mByteCount = (long) mNumOfComponent * ExifInterface.IFD_FORMAT_BYTES_PER_FORMAT[mFormat];
                    if (mByteCount < 0 || mByteCount > mDataLength) {
                        throw new IOException("Invalid maker note entry size");
                    }
                    int mSize = (int) mByteCount;
                    byte[] bytes = new byte[mSize];
                    bo.readFully(bytes);
                    ExifInterface.ExifAttribute mAttribuge = new ExifInterface.ExifAttribute(mFormat, mNumOfComponent, 0, bytes);
                    if (mTag != null) mAttributes.put(mTag.name, mAttribuge);
                    // Data shorter than four bytes is padded to a four-byte field; longer data
                    // sits inline with no offset, so two four-byte components take eight bytes.
                    if (mSize < 4) {
                        for (int j = mSize; j < 4; j++) bo.readByte();
                    }
                }
            }
        }
    }

    private void writeAttributes(ExifInterface.ByteOrderedDataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write("Xiaomi\0".getBytes());
        dataOutputStream.writeByte(this.version);
        dataOutputStream.writeShort((short) 0x4d4d);
        // mAttributes is only filled with names from HDR_TAGS, so this count matches the entries
        // the loop writes.
        dataOutputStream.writeUnsignedShort(mAttributes.size());
        for (ExifInterface.ExifTag tag : HDR_TAGS) {
            ExifInterface.ExifTag writer = (ExifInterface.ExifTag) sExifTagMapsForWriting.get(tag.name);
            ExifInterface.ExifAttribute mAttribuge = (ExifInterface.ExifAttribute) mAttributes.get(tag.name);
            if (writer != null && mAttribuge != null) {
                dataOutputStream.writeUnsignedShort(writer.number);
                dataOutputStream.writeUnsignedShort(mAttribuge.format);
                dataOutputStream.writeInt(mAttribuge.numberOfComponents);
                int size = mAttribuge.size();
                dataOutputStream.write(mAttribuge.bytes);
                // Mirrors the reader's padding, so short values still occupy four bytes.
                if (size < 4) {
                    for (int i = size; i < 4; i++) {
                        dataOutputStream.writeByte(0);
                    }
                }
            }
        }
        // Four zero bytes end the block; the reader never consumes them.
        dataOutputStream.writeUnsignedInt(0L);
    }

    public byte[] getBytes() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ExifInterface.ByteOrderedDataOutputStream bos = new ExifInterface.ByteOrderedDataOutputStream(os, ByteOrder.BIG_ENDIAN);
        try {
            this.writeAttributes(bos);
            return os.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ExifInterfaceUtils.closeQuietly(os);
        }
        return null;
    }

    public String getAttribute(String tag) {
        if (tag == null) {
            throw new NullPointerException("tag shouldn't be null");
        } else {
            ExifInterface.ExifAttribute value = (ExifInterface.ExifAttribute) this.mAttributes.get(tag);
            if (value == null) return null;
            // Any name not stored, including names outside HDR_TAGS, yields null; stored values
            // are decoded with big-endian order.
            return value.getStringValue(ByteOrder.BIG_ENDIAN);
        }
    }
}

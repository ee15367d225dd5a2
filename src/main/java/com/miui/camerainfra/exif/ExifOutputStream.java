package com.miui.camerainfra.exif;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Rewrites a JPEG as it passes through. The new EXIF segment (and ICC segment, if set) goes right
 * after SOI, and the old APP1 (and APP2 when ICC data is set) is dropped. The image must arrive
 * from its first byte.
 */
public class ExifOutputStream extends FilterOutputStream {
    // Sections in JPEG:
    private static final int STATE_SOI = 0;
    private static final int STATE_FRAME_HEADER = 1;
    private static final int STATE_JPEG_DATA = 2;

    /**
     * Only moves forward: SOI, then FRAME_HEADER, then JPEG_DATA.
     */
    private int mState = STATE_SOI;

    private final ExifInterface mInterface;

    // Temporary buffer to hold bytes for house keeping
    private byte[] mSingleByteArray = new byte[1];
    /**
     * Collects up to 4 marker bytes that may be split across write calls. Its position carries
     * partial progress between calls.
     */
    private ByteBuffer mBuffer = ByteBuffer.allocate(4);

    /**
     * Bytes of the current segment body still to copy or to drop. They may span several write
     * calls.
     */
    private int mByteToCopy;
    private int mByteToSkip;

    private boolean writeDataForHeif = false;
    private byte[] mIccData;

    protected ExifOutputStream(OutputStream ou, ExifInterface iface) {
        // The 64 KiB buffer batches the many 2- and 4-byte marker writes. Buffered bytes reach ou
        // only on flush or close.
        super(new BufferedOutputStream(ou, 65536));
        mInterface = iface;
    }

    /*
     * The incoming JPEG is rewritten while it streams through. These are done in the following
     * three states:
     *
     * - STATE_SOI: checks the SOI marker, writes it and then writes the new EXIF segment and,
     *              if set, the ICC profile segment.
     * - STATE_FRAME_HEADER: drops the existing APP1 segment (and APP2 when ICC data is set) and
     *                       copies other marker segments until the first frame header.
     * - STATE_JPEG_DATA: writes data directly to the output stream.
     */
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        while (true) {
            if ((mByteToSkip <= 0 && mByteToCopy <= 0 && mState == STATE_JPEG_DATA) ||
                    (count <= 0)) {
                break;
            }
            int bytesWritten = 0;
            if (mByteToSkip > 0) {
                bytesWritten = Math.min(count, mByteToSkip);
                count -= bytesWritten;
                mByteToSkip -= bytesWritten;
                offset += bytesWritten;
            }
            if (mByteToCopy > 0) {
                bytesWritten = Math.min(count, mByteToCopy);
                out.write(buffer, offset, bytesWritten);
                count -= bytesWritten;
                mByteToCopy -= bytesWritten;
                offset += bytesWritten;
            }
            // Returning here keeps mState and mBuffer unchanged, so the next call resumes in the
            // middle of the marker.
            if (count == 0) {
                return;
            }
            int byteNeeded;
            switch (mState) {
                case STATE_SOI:
                    byteNeeded = requestByteToBuffer(
                            2, buffer, offset, count);
                    offset += byteNeeded;
                    count -= byteNeeded;
                    if (mBuffer.position() >= 2) {
                        ((Buffer) mBuffer).rewind();
                        // SOI marker 0xFFD8
                        if (mBuffer.getShort() != -40) {
                            throw new IOException("Not a valid jpeg image, cannot write exif");
                        }
                        // Written to out rather than this, so the marker and the new segments
                        // bypass this state machine.
                        out.write(mBuffer.array(), 0, 2);
                        mState = STATE_FRAME_HEADER;
                        ((Buffer) mBuffer).rewind();
                        // Order matters: the EXIF APP1 first, then the ICC APP2, both directly
                        // after SOI.
                        writeExifData(writeDataForHeif);
                        writeIccProfileData();
                    } else {
                        return;
                    }
                    break;
                case STATE_FRAME_HEADER:
                    // We ignore the APP1 segment and copy all other segments
                    // until SOF tag.
                    byteNeeded = requestByteToBuffer(
                            4, buffer, offset, count);
                    offset += byteNeeded;
                    count -= byteNeeded;
                    // EOI marker 0xFFD9
                    if (mBuffer.position() == 2 && mBuffer.getShort(0) == -39) {
                        out.write(mBuffer.array(), 0, 2);
                        ((Buffer) mBuffer).rewind();
                    }
                    if (mBuffer.position() >= 4) {
                        ((Buffer) mBuffer).rewind();
                        short marker = mBuffer.getShort();

                        // APP1 marker 0xFFE1
                        if (marker == -31) {
                            // The length field counts its own 2 bytes, so 0x0010 leaves 14 body
                            // bytes. 0xFFFF & reads it unsigned, so 0x8000 gives 32768, not a
                            // negative count.
                            mByteToSkip = (0xFFFF & mBuffer.getShort()) - 2;
                            // Without ICC data only the first APP1 is dropped. Everything after
                            // it, including any further APP1, is copied unchanged.
                            if (mIccData == null) {
                                mState = STATE_JPEG_DATA;
                            }
                        // APP2 marker 0xFFE2
                        } else if (marker == -30 && mIccData != null) {
                            // With ICC data, scanning goes past APP1 until the first APP2, which
                            // is dropped because a new one was written at SOI.
                            mByteToSkip = (0xFFFF & mBuffer.getShort()) - 2;
                            mState = STATE_JPEG_DATA;
                        } else if (!JpegHeader.isSofMarker(marker)) {
                            // For any other segment the 4 header bytes are copied and the body is
                            // queued in mByteToCopy.
                            out.write(mBuffer.array(), 0, 4);
                            mByteToCopy = (0xFFFF & mBuffer.getShort()) - 2;
                        } else {
                            // The first frame header ends the scan. Its header bytes are copied
                            // and the rest streams straight through.
                            out.write(mBuffer.array(), 0, 4);
                            mState = STATE_JPEG_DATA;
                        }
                        ((Buffer) mBuffer).rewind();
                    } else {
                        return;
                    }
                    break;
            }
        }

        // Just copy the rest of the data.
        if (count > 0) {
            out.write(buffer, offset, count);
        }
    }

    /*
     * Temporarily writes bytes from the specified buffer to the internal buffer before writing to
     * the stream. If there is enough data to reach the desired size, returns the bytes needed to
     * reach the size; returns the bytes available in buffer otherwise.
     */
    private int requestByteToBuffer(int requestByteCount, byte[] buffer, int offset, int count) {
        // Never reads past count or beyond requestByteCount. Example: a request for 4 with 1 byte
        // already buffered and count 2 reads 2, returns 2 and leaves position 3.
        int byteNeeded = requestByteCount - mBuffer.position();
        int bytesRead = byteNeeded;
        if (count < byteNeeded) {
            bytesRead = count;
        }
        mBuffer.put(buffer, offset, bytesRead);
        return bytesRead;
    }

    @Override
    public void write(int oneByte) throws IOException {
        mSingleByteArray[0] = (byte) (0xff & oneByte);
        write(mSingleByteArray);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    // Writes an JPEG APP1 segment containing Exif data.
    private void writeExifData(boolean writeForHeif) throws IOException {
        // Wraps out directly, so the segment bytes are not fed back through write().
        ExifInterface.ByteOrderedDataOutputStream dataOutputStream = new ExifInterface.ByteOrderedDataOutputStream(out,
                ByteOrder.BIG_ENDIAN);
        if (writeForHeif) {
            // heif mime type, followed by the "Exif" identifier
            mInterface.setMimeType(12);
            Log.d("ExifOutputStream", "writeExifDataForHeif");
            byte[] magiclByte = new byte[] { 0x45, 0x78, 0x69, 0x66};
            dataOutputStream.write(magiclByte);
        }

        // Write JPEG APP1 marker.
        dataOutputStream.writeShort((short) -31);
        mInterface.writeExifSegment(dataOutputStream);

        if (writeForHeif) {
            byte[] xmpBytes = mInterface.getAttributeBytes("Xmp");
            if (xmpBytes != null) {
                dataOutputStream.writeShort((short) -31);
                dataOutputStream.writeUnsignedShort((short) (xmpBytes.length + ExifInterface.IDENTIFIER_XMP_APP1.length + 2));
                dataOutputStream.write(ExifInterface.IDENTIFIER_XMP_APP1);
                dataOutputStream.write(xmpBytes);
            }
        }
    }

    /**
     * Must be set before the SOI bytes arrive. It decides both whether an ICC segment is written
     * and whether the old APP2 is dropped.
     */
    protected void setIccData(byte[] iccData) {
        mIccData = iccData;
    }

    public void writeIccProfileData() throws IOException {
        if (mIccData == null) {
            return;
        }
        // Writes to this.out, the buffered stream, so the segment is not parsed again by this
        // filter.
        OrderedDataOutputStream out = new OrderedDataOutputStream(this.out);
        out.setByteOrder(ByteOrder.BIG_ENDIAN);
        // APP2 marker, segment length, "ICC_PROFILE\0" identifier and chunk 1 of 1
        out.writeShort((short) -30);
        // 16 = 2 length bytes + 12-byte identifier + 2 chunk bytes, so a 1000-byte profile gives
        // 1016. The 16-bit field limits mIccData to 65519 bytes.
        out.writeShort((short) (mIccData.length + 16));
        out.writeInt(1229144927);
        out.writeInt(1347571526);
        out.writeInt(1229735168);
        out.writeShort((short) 257);
        out.write(mIccData);
    }
}

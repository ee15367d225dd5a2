/*
 * Holds the payload of an APP3 segment (marker 0xE3) as one byte array; BaseIdentifier strips the
 * prefix on read, validates and writes it as a single segment.
 */
package com.miui.camerainfra.exif.identifier;

import com.miui.camerainfra.exif.ExifInterface;

public class AlgoCommonIdentifier extends BaseIdentifier {

    private static String TAG = "AlgoCommonIdentifier";
    private static byte MARKER = (byte) 0xE3;

    static final byte[] IDENTIFIER_ALGO_COMMON_APP3 = "".getBytes(ExifInterface.ASCII);

    /**
     * Null until putSegment or setContent runs, which makes isValidData false so the segment is
     * not written.
     */
    private byte[] content = null;

    public AlgoCommonIdentifier() {
    }

    @Override
    public byte getMarker() {
        return MARKER;
    }

    @Override
    public byte[] getIdentifier() {
        return IDENTIFIER_ALGO_COMMON_APP3;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public byte[] getContent() {
        return content;
    }

    @Override
    public void setContent(byte[] content) {
        this.content = content;
    }
}

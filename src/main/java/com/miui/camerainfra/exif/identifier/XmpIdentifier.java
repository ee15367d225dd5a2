/*
 * Holds the payload of an APP1 segment (marker 0xE1) as one byte array, parsed and written as a
 * single segment by BaseIdentifier.
 */
package com.miui.camerainfra.exif.identifier;

import com.miui.camerainfra.exif.ExifInterface;

public class XmpIdentifier extends BaseIdentifier {

    private static String TAG = "XmpIdentifier";
    /**
     * 0xE1 is also the lowest marker that BaseIdentifier.isValidData accepts.
     */
    private static byte MARKER = (byte) 0xE1;

    static final byte[] IDENTIFIER_XMP_COMMON_APP1 = "".getBytes(ExifInterface.ASCII);

    /**
     * Null until set, which keeps this identifier invalid and unwritten.
     */
    private byte[] content = null;

    public XmpIdentifier() {
    }

    @Override
    public byte getMarker() {
        return MARKER;
    }

    @Override
    public byte[] getIdentifier() {
        return IDENTIFIER_XMP_COMMON_APP1;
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

/*
 * Holds the payload of an APP2 segment (marker 0xE2) as one byte array, parsed and written as a
 * single segment by BaseIdentifier.
 */
package com.miui.camerainfra.exif.identifier;

import com.miui.camerainfra.exif.ExifInterface;

public class IccProfileIdentifier extends BaseIdentifier {

    private static String TAG = "IccProfileIdentifier";
    private static byte MARKER = (byte)0xE2;

    static final byte[] IDENTIFIER_ICC_PROFILE_APP2 = "".getBytes(ExifInterface.ASCII);

    /**
     * Null until set, which keeps this identifier invalid and unwritten.
     */
    private byte[] iccData = null;

    public IccProfileIdentifier() {
    }
    @Override
    public byte getMarker() {
        return MARKER;
    }

    @Override
    public byte[] getIdentifier() {
        return IDENTIFIER_ICC_PROFILE_APP2;
    }

    @Override
    public byte[] getContent() {
        return iccData;
    }

    /**
     * Widens the inherited protected getTag to public, which Java permits in an override.
     */
    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void setContent(byte[] content) {
        this.iccData = content;
    }
}

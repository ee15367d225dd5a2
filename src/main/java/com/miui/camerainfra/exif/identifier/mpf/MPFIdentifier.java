/*
 * Handles a JPEG APP2 segment whose payload begins with "MPF\0". setContent parses the payload
 * into an MPFInfo, setSosPosition rebases that info's image offsets, and write re-emits the
 * segment as marker, length, identifier and then the MPFInfo block. The calls depend on order:
 * setContent must run first, and position should be set before setSosPosition, because the shift
 * is the difference of the two.
 */
package com.miui.camerainfra.exif.identifier.mpf;

import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.identifier.BaseIdentifier;

import java.io.IOException;

public class MPFIdentifier extends BaseIdentifier {
    private static String TAG = "MpfIdentifier";

    private static byte MARKER = (byte) 0xE2;

    @Override
    public byte getMarker() {
        return MARKER;
    }

    /**
     * write places these same four bytes right after the segment length.
     */
    static final byte[] IDENTIFIER_MPF_COMMON_APP2 = "MPF\0".getBytes(ExifInterface.ASCII);//4d 50 46 00// app2

    @Override
    public byte[] getIdentifier() {
        return IDENTIFIER_MPF_COMMON_APP2;
    }

    private byte[] content = null;

    @Override
    public byte[] getContent() {
        return content;
    }

    @Override
    public void setContent(byte[] content) {
        // Only mpfInfo is built here. A null payload gives an MPFInfo with no attributes, so
        // isValidData returns false and write emits nothing.
        mpfInfo = new MPFInfo(content);
    }

    public MPFInfo mpfInfo = null;

    public int position = 0;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean isValidData() {
        byte marker = getMarker();
        // Bytes compare signed here: 0xE2 is -30 and 0xE1 is -31, so this marker passes.
        if (marker < (byte) 0xE1) {
            Log.d(getTag(), "MARKER is an invalid data");
            return false;
        }
        byte[] identifier = getIdentifier();
        if (identifier == null || identifier.length == 0) {
            Log.d(getTag(), "identifier is an invalid data");
            return false;
        }
        MPFInfo mpfInfo = this.mpfInfo;
        if (mpfInfo == null || !mpfInfo.isValidData()) {
            Log.d(getTag(), "mpfInfo is an invalid data");
            return false;
        }
        return true;
    }

    @Override
    public void write(ExifInterface.ByteOrderedDataOutputStream dataOutputStream) throws IOException {
        MPFInfo mpfInfo = this.mpfInfo;
        if (mpfInfo == null || !mpfInfo.isValidData()) {
            Log.d(getTag(), "MPF INFO is empty return");
            return;
        }

        byte[] identifier = getIdentifier();

        // Adds fixed-width fields, the identifier and MPFInfo.getLength(), which itself leaves out
        // the 8-byte TIFF header that writeAttributes emits.
        short length = (short) (BaseIdentifier.LENGTH + BaseIdentifier.LENGTH + identifier.length + LENGTH + LENGTH + LENGTH + mpfInfo.getLength());

        // Casting the byte to short sign-extends it: -30 becomes 0xFFE2, so the bytes written are
        // FF E2.
        dataOutputStream.writeShort((short) getMarker());
        dataOutputStream.writeShort(length);

        dataOutputStream.write(identifier);

        mpfInfo.writeAttributes(dataOutputStream);
    }

    public void setSosPosition(int sosPosition) {
        MPFInfo mpfInfo = this.mpfInfo;
        if (mpfInfo == null || !mpfInfo.isValidData()) {
            return;
        }
        // Example: position 100 and sosPosition 5000 give 4900, and MpEntryMap then turns an entry
        // offset of 10000 into 10000 - 4900 + 2 = 5102.
        int mpfOffset = sosPosition - position;
        mpfInfo.updateOffset(mpfOffset);
    }
}

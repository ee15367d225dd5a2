/*
 * Handles APP4 content (marker 0xE4) as JSON produced by an XiaomiInfo, filled either from an
 * ExifInterface's tags through update or by parsing incoming segment bytes in setContent. The
 * encoded bytes are cached in data and rebuilt lazily by getContent, and each path that replaces
 * or changes xiaomiInfo clears that cache.
 */
package com.miui.camerainfra.exif.identifier;

import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;

import org.json.JSONException;

public class XiaomiIdentifier extends BaseIdentifier {

    private static String TAG = "IccProfileIdentifier";
    private static byte MARKER = (byte)0xE4;
    static final byte[] IDENTIFIER_XIAOMI_CUSTOMIZE_APP4 = "".getBytes(ExifInterface.ASCII);

    private XiaomiInfo xiaomiInfo = null;
    private byte[] data = null;

    public XiaomiIdentifier() {
    }

    public void update(ExifInterface exif) {
        if (xiaomiInfo == null) {
            xiaomiInfo = new XiaomiInfo(exif);
        } else {
            xiaomiInfo.update(exif);
        }
        // Clear the cached bytes so getContent re-encodes the updated tags.
        data = null;
    }

    @Override
    public byte getMarker() {
        return MARKER;
    }

    @Override
    public byte[] getIdentifier() {
        return IDENTIFIER_XIAOMI_CUSTOMIZE_APP4;
    }

    @Override
    public byte[] getContent() {
        if (xiaomiInfo == null) {
            // An empty array rather than null, so isValidData fails on length.
            return new byte[0];
        }
        if (data == null) {
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            data = xiaomiInfo.toJson().getBytes();
        }
        return data;
    }

    @Override
    public void setContent(byte[] content) {
        // Null or empty input leaves the existing info untouched.
        if (content == null || content.length < 1) {
            return;
        }
        try {
            xiaomiInfo = new XiaomiInfo(new String(content));
            data = null;
        } catch (JSONException e) {
            // On invalid JSON the previous info and cached bytes are kept.
            Log.e(TAG, "create XiaomiInfo error");
        }
    }

    public String getAttribute(String tag) {
        if (xiaomiInfo == null) {
            return null;
        }
        return xiaomiInfo.getAttribute(tag);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String toString() {
        String s =
                ""
                        + xiaomiInfo
                        + "}";
        return s;
    }
}

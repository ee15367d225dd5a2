/*
 * Describes where a photo sits inside a watermark frame, through SubImage size and padding. It
 * also records where an extra data block lies in the saved photo, counted back from the end of the
 * file. extraData reads that block from an in-memory byte array or from a storage stream. It
 * returns null when no block is recorded or the block's bounds do not fit.
 */
package com.miui.extraphoto.common.feature.watermark;

import android.util.Log;

import com.google.common.io.ByteStreams;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.IOUtils;

import java.io.InputStream;

public class WaterMarkPosition {
    // +-----------------------------------+
    // |        watermark bitmap           |
    // |                                   |
    // |     +-----------------------+     |
    // |     |  sub-image bitmap     |     |
    // |     |                       |     |
    // |     |                       |     |
    // |     +-----------------------+     |
    // |                                   |
    private SubImage mSubImage;

    public SubImage getSubImage() {
        return mSubImage;
    }

    public WaterMarkPosition() {
        mSubImage = new SubImage();
    }

    /**
     * Every size and padding must be non-negative; zero is accepted.
     */
    public boolean isValid() {
        return mSubImage.width >= 0 && mSubImage.height >= 0 && mSubImage.paddingX >= 0 && mSubImage.paddingY >= 0;
    }


    public byte[] extraData(byte[] photoBytes) {
        if (!needExtraData()) {
            return null;
        }

        // offset is counted from the end: a 10000-byte photo with offset 300 and length 200 yields
        // bytes 9700 to 9899. An offset of 0 puts dataOff at the array end, and the check below
        // rejects it.
        int dataOff = photoBytes.length - mSubImage.offset;
        int dataLen = mSubImage.length;

        if (dataOff < 0 || dataOff >= photoBytes.length) {
            Log.d("WaterMarkPosition", String.format("extraData offset out of bound: %d", dataOff));
            return null;
        }

        if (dataLen > photoBytes.length - dataOff) {
            Log.d("WaterMarkPosition", String.format("extraData length out of bound: %d", dataLen));
            return null;
        }

        byte[] extradata = new byte[dataLen];
        System.arraycopy(photoBytes, dataOff, extradata, 0, dataLen);

        return extradata;
    }

    public byte[] extraData(Storage localStorage) {
        if (!needExtraData()) {
            return null;
        }
        InputStream in = null;
        try {
            in = localStorage.getInputStream();
            int available = in.available();
            // available() is taken as the full stream length. length must not exceed offset, or
            // the read would run past the end.
            if (mSubImage.offset > available || mSubImage.length > mSubImage.offset) {
                Log.d("WaterMarkPosition", String.format("extraData out of bound: %d, %d", mSubImage.offset, mSubImage.length));
                return null;
            }
            byte[] extraData = new byte[mSubImage.length];
            // Skips to the start of the block, then reads exactly length bytes; a short stream
            // throws, and the method returns null.
            ByteStreams.skipFully(in, available - mSubImage.offset);
            ByteStreams.readFully(in, extraData);
            return extraData;
        } catch (Exception e) {
            Log.e("WaterMarkPosition", "", e);
            return null;
        } finally {
            IOUtils.close("WaterMarkPosition", in);
        }
    }

    /**
     * A block exists only with a non-negative offset and a positive length.
     */
    public boolean needExtraData() {
        return mSubImage.offset >= 0 && mSubImage.length > 0;
    }
}

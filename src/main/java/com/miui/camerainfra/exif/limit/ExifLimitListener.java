/*
 * Enforces size limits on EXIF data during read and write. The three total-length checks throw an
 * IOException once a length reaches its cap: 65535 for JPEG/HEIF, and Integer.MAX_VALUE for both
 * PNG and WebP. checkIfdLength does not throw; it returns false once a single value reaches 1024
 * bytes.
 */
package com.miui.camerainfra.exif.limit;

import java.io.IOException;

public class ExifLimitListener implements ILimitListener {
    private int mMaxJpegTotalLength = 65535;
    private int mMaxPngTotalLength = Integer.MAX_VALUE;
    private int mMaxIfdLength = 1024;

    @Override
    public void checkJpegHeifTotalLength(int length) throws IOException {
        // The comparison is >=, so a total of exactly 65535 already fails and 65534 is the largest
        // accepted.
        if (length >= mMaxJpegTotalLength) {
            callbackOverrunTotal(length);
            overrunTotalLimit();
        }
    }

    @Override
    public void checkPngTotalLength(int length) throws IOException {
        // Because the cap is Integer.MAX_VALUE and length is an int, only a length of exactly
        // Integer.MAX_VALUE fails.
        if (length >= mMaxPngTotalLength) {
            callbackOverrunTotal(length);
            overrunTotalLimit();
        }
    }

    @Override
    public void checkWebpTotalLength(int length) throws IOException {
        if (length >= mMaxPngTotalLength) {
            callbackOverrunTotal(length);
            overrunTotalLimit();
        }
    }

    private void callbackOverrunTotal(int length) {

    }

    private void overrunTotalLimit() throws IOException {
        throw new IOException("ExifInterface Total Length Overrun Max Size");
    }

    @Override
    public boolean checkIfdLength(String tag, int ifdLength) {
        // A 1024-byte value is rejected and 1023 passes. Callers such as
        // AbsIfdEntries.setAttribute drop the write on false.
        if (ifdLength >= mMaxIfdLength) {
            callbackOverrunIfd(tag, ifdLength);
            return false;
        }
        return true;
    }

    private void callbackOverrunIfd(String tag, int ifdLength) {

    }
}

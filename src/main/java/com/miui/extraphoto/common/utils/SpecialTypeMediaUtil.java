/*
 * Decides whether stored media is a document photo by parsing its EXIF, but only when the path's
 * MIME type is JPEG, which hasExif and isJpgFromMimeType check.
 */
package com.miui.extraphoto.common.utils;

import android.text.TextUtils;

import java.io.InputStream;

import com.android.internal.MediaFileCompat;
import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.storage.Storage;

public abstract class SpecialTypeMediaUtil {

    public static boolean isDocPhoto(Storage storage) {
        try {
            if (storage != null && hasExif(storage.getPath())) {
                // Try-with-resources closes the stream, and any exception from opening or parsing
                // is logged so the method returns false.
                try (InputStream inputStream = storage.getInputStream()) {
                    ExifInterface exifInterface = new ExifInterface(inputStream);
                    return ExifUtil.isDocPhoto(exifInterface);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean hasExif(String path) {
        return isJpgFromMimeType(MediaFileCompat.getMimeTypeForFile(path));
    }

    public static boolean isJpgFromMimeType(String mimeType) {
        // TextUtils.equals accepts null, so an unknown MIME type simply gives false.
        return TextUtils.equals(mimeType, "image/jpeg");
    }
}

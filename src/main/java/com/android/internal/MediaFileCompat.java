/*
 * Passes a file path to MediaFile to look up its MIME type.
 */
package com.android.internal;

import android.media.MediaFile;

public abstract class MediaFileCompat {

    public static String getMimeTypeForFile(String path) {
        return MediaFile.getMimeTypeForFile(path);
    }

}

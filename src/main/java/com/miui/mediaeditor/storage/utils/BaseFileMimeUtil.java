package com.miui.mediaeditor.storage.utils;

import android.media.MediaFile;

public abstract class BaseFileMimeUtil {

    /**
     * The MIME type for the file name's extension; "application/octet-stream" when unknown.
     */
    public static String getMimeType(String path) {
        return MediaFile.getMimeTypeForFile(path);
    }

    public static boolean isImageFromMimeType(String mimeType) {
        return MediaFile.isImageMimeType(mimeType);
    }

    public static boolean isVideoFromMimeType(String mimeType) {
        return MediaFile.isVideoMimeType(mimeType);
    }
}

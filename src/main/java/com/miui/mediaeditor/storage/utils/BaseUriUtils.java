package com.miui.mediaeditor.storage.utils;

import android.net.Uri;

public abstract class BaseUriUtils {

    /**
     * The uri with a lower-case scheme, as ContentResolver matches it; null stays null.
     */
    public static Uri normalize(Uri uri) {
        return uri == null ? null : uri.normalizeScheme();
    }
}

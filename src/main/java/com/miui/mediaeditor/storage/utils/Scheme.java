package com.miui.mediaeditor.storage.utils;

import java.util.Locale;

public enum Scheme {
    FILE("file"), CONTENT("content"), UNKNOWN("");

    private final String mUriPrefix;

    Scheme(String scheme) {
        mUriPrefix = scheme + "://";
    }

    public static Scheme ofUri(String uri) {
        if (uri != null) {
            for (Scheme scheme : new Scheme[] {FILE, CONTENT}) {
                if (uri.toLowerCase(Locale.US).startsWith(scheme.mUriPrefix)) {
                    return scheme;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * The uri without its scheme prefix, e.g. "file:///sdcard/a.jpg" gives "/sdcard/a.jpg".
     */
    public String crop(String uri) {
        // Assumes the uri starts with this scheme's prefix, as ofUri checks; only the prefix's
        // length is used, so its case does not matter.
        return uri.substring(mUriPrefix.length());
    }
}

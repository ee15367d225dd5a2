/*
 * Exposes a debug-build flag, computed once from Build.TYPE as true for "eng" or "userdebug", and
 * an SD-card check that returns true unconditionally.
 */
package com.miui.mediaeditor.storage.utils;

import android.os.Build;

public abstract class BuildUtils {

    public static final boolean IS_DEBUG_BUILD;

    static {
        String type = Build.TYPE;
        IS_DEBUG_BUILD = type.equals("eng") || type.equals("userdebug");
    }

    public static boolean isUUIDSDCard() {
        return true;
    }
}

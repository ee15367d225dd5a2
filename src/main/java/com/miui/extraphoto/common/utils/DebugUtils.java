/*
 * Holds one process-wide flag, false until setAllowedCurrentProcessDump changes it; INSTANCE
 * carries no state of its own.
 */
package com.miui.extraphoto.common.utils;

public final class DebugUtils {

    public static final DebugUtils INSTANCE = new DebugUtils();

    private static boolean allowedCurrentProcessDump;

    private DebugUtils() {
    }

    public static final boolean getAllowedCurrentProcessDump() {
        return allowedCurrentProcessDump;
    }

    public static final void setAllowedCurrentProcessDump(boolean allowed) {
        allowedCurrentProcessDump = allowed;
    }
}

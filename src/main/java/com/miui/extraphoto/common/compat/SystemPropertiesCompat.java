/*
 * Reads Android system properties; any Throwable from a lookup is printed and the caller's default
 * returned instead.
 */
package com.miui.extraphoto.common.compat;

import android.os.SystemProperties;

public class SystemPropertiesCompat {
    public static String get(String key, String def) {
        // Catching Throwable rather than Exception also covers linkage errors when
        // SystemProperties cannot be reached.
        try {
            return SystemProperties.get(key, def);
        }catch (Throwable e) {
            e.printStackTrace();
        }

        return def;
    }

    public static int getInt(String key, int def) {
        try {
            return SystemProperties.getInt(key, def);
        }catch (Throwable e) {
            e.printStackTrace();
        }

        return def;
    }
}

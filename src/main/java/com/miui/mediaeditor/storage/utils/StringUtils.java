/*
 * Formats under Locale.US whatever the device locale is; a null format returns the four-letter
 * string "null".
 */
package com.miui.mediaeditor.storage.utils;

import java.util.Locale;

public abstract class StringUtils {

    public static String format(String format, Object... args) {
        return format == null ? String.valueOf((Object) null) : String.format(Locale.US, format, args);
    }
}

/*
 * Reports whether the device runs API level 30 or higher, where scoped storage applies.
 */
package com.miui.extraphoto.docphoto;

import android.os.Build;

public class CompatibilityUtils {
    public static final int ANDROID_R_VERSION = 30;

    public static boolean isUseScopedStorage() {
        return Build.VERSION.SDK_INT >= ANDROID_R_VERSION;
    }
}

/*
 * Reports the build flavour: whether this is an international build, and the build region system
 * property, which defaults to "cn".
 */
package com.miui.extraphoto.common;

import com.miui.extraphoto.common.compat.SystemPropertiesCompat;

import miuix.os.Build;

public abstract class BuildUtil {

    public static boolean isInternational() {
        return Build.IS_INTERNATIONAL_BUILD;
    }

    public static String getBuildRegion() {
        return SystemPropertiesCompat.get("ro.miui.build.region", "cn");
    }

}

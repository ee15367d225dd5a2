/*
 * Sets the activity's requested orientation by device class: tablets get value 2 and other devices
 * value 1, applied through SystemUiUtil.
 */
package com.miui.extraphoto.common.utils;

import android.app.Activity;

import com.miui.extraphoto.common.compat.SystemUiUtil;

import miuix.device.DeviceUtils;

public abstract class OrientationCheckHelper {
    public static boolean isSupportOrientationChange(Activity activity) {
        return DeviceUtils.isTablet(activity);
    }

    public static void configOrientation(Activity activity) {
        if (!isSupportOrientationChange(activity)) {
            SystemUiUtil.setRequestedOrientation(1, activity);
        } else {
            SystemUiUtil.setRequestedOrientation(2, activity);
        }
    }
}

/*
 * Stand-in for the device's live-photo library (not served by any registry). It answers from a
 * device setting: the system property below, which the host sets for the device it plays.
 */
package com.xiaomi.livephoto;

import android.os.SystemProperties;

public class MiLivePhotoTools {
    public static final String PROP_LIVE_PHOTO_SUPPORT = "ro.camera.livephoto.support";

    public static boolean isDeviceSupportLivePhoto() {
        return SystemProperties.getBoolean(PROP_LIVE_PHOTO_SUPPORT, false);
    }
}

/*
 * Holds the log tag prefix, read once from a system property.
 */
package com.android.camera.log;

import com.xiaomi.camera.util.SystemProperties;

public abstract class Prefix {
    public static final String CAMERA_LOGTAG_PREFIX =
            SystemProperties.get("CAMERA_APP_LOG_TAG_PREFIX", "MCAM_");
}

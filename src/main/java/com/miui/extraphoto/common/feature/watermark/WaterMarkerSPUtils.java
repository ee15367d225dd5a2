/*
 * Stores and reads one boolean preference that records whether local watermark resources have been
 * loaded, through PreferenceCenter with the application context. A read returns false when the
 * flag was never set, and the static methods do not touch INSTANCE.
 */
package com.miui.extraphoto.common.feature.watermark;

import com.miui.extraphoto.common.preference.PreferenceCenter;
import com.miui.extraphoto.common.utils.StaticContext;

public final class WaterMarkerSPUtils {
    public static final WaterMarkerSPUtils INSTANCE;

    public static void setLocalWatermarkResourceLoaded(boolean isLoaded) {
        PreferenceCenter.getInstance(StaticContext.Companion.sGetAndroidContext()).setBoolean("watermark_is_local_resource_loaded", isLoaded);
    }

    public static boolean isLocalWatermarkResourceLoaded() {
        return PreferenceCenter.getInstance(StaticContext.Companion.sGetAndroidContext()).getBoolean("watermark_is_local_resource_loaded", false);
    }

    private WaterMarkerSPUtils() {
    }

    static {
        WaterMarkerSPUtils spUtils = new WaterMarkerSPUtils();
        INSTANCE = spUtils;
    }
}

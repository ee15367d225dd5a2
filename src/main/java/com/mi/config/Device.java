/*
 * Captures device facts once, when the class loads, as constants read from system properties and
 * android.os.Build: debug and test flags, tablet form factor, model and market name, region, chip
 * vendor, global build and whether this is a stable user build.
 */
package com.mi.config;

import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.camera.util.SystemProperties;

public abstract class Device {

    public static final boolean IS_CM_TEST = "cm".equals(SystemProperties.get("ro.cust.test"));

    public static final boolean IS_DEBUGGABLE = SystemProperties.getInt("ro.debuggable", 0) == 1;
    public static final boolean IS_TABLET = SystemProperties.get("ro.build.characteristics").contains("tablet");
    public static final boolean IS_STABLE;

    public static final String BUILD_DEVICE = android.os.Build.DEVICE;

    private static final String BUILD_REGION = SystemProperties.get("ro.miui.build.region", "cn");

    public static final String MODULE = Build.MODEL;
    public static final String MARKET_NAME = SystemProperties.get("ro.product.marketname", MODULE);

    /**
     * vendorName runs once for each of these three flags; its fallback makes IS_VENDOR_QCOM true
     * for any unrecognised hardware too.
     */
    private static final boolean IS_VENDOR_MTK = "mediatek".equals(vendorName());
    private static final boolean IS_VENDOR_QCOM = "qcom".equals(vendorName());
    private static final boolean IS_VENDOR_F = "franklin".equals(vendorName());
    private static final boolean IS_VENDOR_UNISOC = SystemProperties.get("ro.soc.manufacturer", "").matches("Spreadtrum");

    private static final boolean IS_STABLE_VERSION;

    private static final boolean IS_GLOBAL_DEVICE = SystemProperties.get("ro.product.mod_device", "").contains("_global");

    private static final String HWC = SystemProperties.get("ro.boot.hwc");

    private static String vendorName() {
        String HARDWARE = Build.HARDWARE;
        // matches tests the whole string, so this accepts exactly qcom, or mt plus digits only,
        // such as mt6789.
        if (HARDWARE.matches("qcom"))
            return "qcom";
        else if (HARDWARE.matches("mt[0-9]*"))
            return "mediatek";
        else if (HARDWARE.matches("franklin.*"))
            return "franklin";
        return "qcom";
    }

    static {
        String incremental = android.os.Build.VERSION.INCREMENTAL;
        // The version needs V or OS with digits, optional dot-number groups, then a dot and four
        // or more capitals: V14.0.2.ABCD matches, V14.0.2 does not.
        IS_STABLE_VERSION = !TextUtils.isEmpty(incremental) && incremental.matches("^((V|OS)\\d{1,})(\\.\\d{1,})*(\\.([A-Z]{4,}))$");
        IS_STABLE = "user".equals(android.os.Build.TYPE) && IS_STABLE_VERSION;
    }
}

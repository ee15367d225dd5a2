/*
 * Chooses a pair of bokeh tables by version number: versions 1 through 5 share one float table and
 * each get their own int table, while any other version falls back to the default pair. Both maps
 * are filled once in the static block and only read afterwards.
 */
package com.miui.extraphoto.refocus.function.adjuest.config;

import java.util.HashMap;
import java.util.Map;

public final class PortraitBokehMapping {
    public static final PortraitBokehMapping INSTANCE = new PortraitBokehMapping();

    /**
     * Filled before first use because field initializers run ahead of the static block.
     */
    private static Map<Integer, float[]> mFValueMap = new HashMap<>();
    private static Map<Integer, int[]> mIntegerValueMap = new HashMap<>();

    static {
        mFValueMap.put(1, BokenValueConfig.INSTANCE.getF_VALUE_DEPTH_VERSION_3());
        mFValueMap.put(2, BokenValueConfig.INSTANCE.getF_VALUE_DEPTH_VERSION_3());
        mFValueMap.put(3, BokenValueConfig.INSTANCE.getF_VALUE_DEPTH_VERSION_3());
        mFValueMap.put(4, BokenValueConfig.INSTANCE.getF_VALUE_DEPTH_VERSION_3());
        mFValueMap.put(5, BokenValueConfig.INSTANCE.getF_VALUE_DEPTH_VERSION_3());

        mIntegerValueMap.put(1, BokenValueConfig.INSTANCE.getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_1());
        mIntegerValueMap.put(2, BokenValueConfig.INSTANCE.getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_2());
        mIntegerValueMap.put(3, BokenValueConfig.INSTANCE.getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_3());
        mIntegerValueMap.put(4, BokenValueConfig.INSTANCE.getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_4());
        mIntegerValueMap.put(5, BokenValueConfig.INSTANCE.getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_5());
    }

    private PortraitBokehMapping() {
    }

    public static final float[] getFValue(int version) {
        // Example: getFValue(3) gives the depth-version-3 table; getFValue(0) or getFValue(6)
        // misses the map and gives F_VALUE, whose contents are the same.
        return mFValueMap.getOrDefault(version, BokenValueConfig.INSTANCE.getF_VALUE());
    }

    public static final int[] getIntegerValue(int version) {
        // Example: getIntegerValue(2) returns the table starting at 100, getIntegerValue(4) the
        // one starting at 45, and any unmapped version INTEGER_VALUE.
        return mIntegerValueMap.getOrDefault(version, BokenValueConfig.INSTANCE.getINTEGER_VALUE());
    }
}

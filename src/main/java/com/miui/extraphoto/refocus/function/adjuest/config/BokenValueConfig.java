/*
 * Holds fixed bokeh lookup tables: two float tables rising from 1 to 16 and six int tables each
 * falling strictly to 0, all 25 entries long, so any index from 0 to 24 is valid in every table.
 * One shared instance exposes each table through its own getter, and PortraitBokehMapping chooses
 * among them by version.
 */
package com.miui.extraphoto.refocus.function.adjuest.config;

public final class BokenValueConfig {

    public static final BokenValueConfig INSTANCE = new BokenValueConfig();

    /**
     * Same contents as F_VALUE_DEPTH_VERSION_3, entry for entry.
     */
    private static final float[] F_VALUE = {
            1, 1.1f, 1.2f, 1.4f, 1.6f,
            1.8f, 2, 2.2f, 2.5f, 2.8f,
            3.2f, 3.5f, 4, 4.5f, 5,
            5.6f, 6.3f, 7.1f, 8, 9,
            10, 11, 13, 14, 16
    };

    /**
     * Falls from 100 at index 0 to 0 at index 24; PortraitBokehMapping returns it for any version
     * it has no entry for.
     */
    private static final int[] INTEGER_VALUE = {
            100, 90, 80, 60, 57,
            54, 50, 47, 44, 40,
            35, 30, 25, 20, 15,
            10, 9, 8, 7, 6,
            5, 4, 3, 2, 0
    };

    private static final float[] F_VALUE_DEPTH_VERSION_3 = {
            1, 1.1f, 1.2f, 1.4f, 1.6f,
            1.8f, 2, 2.2f, 2.5f, 2.8f,
            3.2f, 3.5f, 4, 4.5f, 5,
            5.6f, 6.3f, 7.1f, 8, 9,
            10, 11, 13, 14, 16
    };

    /**
     * The five depth-version-3 int tables all end at 0 but start from different tops (50, 100, 90,
     * 45, 60), so one index gives different values per version, e.g. index 6 gives 26, 50, 50, 24
     * and 44.
     */
    private static final int[] INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_1 = {
            50, 46, 42, 38, 34,
            30, 26, 23, 20, 18,
            16, 15, 13, 11, 10,
            9, 8, 7, 6, 5,
            4, 3, 2, 1, 0
    };
    private static final int[] INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_2 = {
            100, 90, 80, 70, 63,
            56, 50, 46, 43, 40,
            36, 33, 30, 26, 23,
            20, 16, 13, 10, 8,
            6, 5, 3, 1, 0
    };

    private static final int[] INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_3 = {
            90, 80, 70, 65, 60,
            55, 50, 44, 40, 37,
            33, 30, 29, 28, 25,
            23, 20, 18, 17, 15,
            14, 10, 8, 6, 0
    };

    private static final int[] INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_4 = {
            45, 43, 40, 36, 32,
            28, 24, 22, 20, 18,
            16, 15, 13, 11, 10,
            9, 8, 7, 6, 5,
            4, 3, 2, 1, 0
    };

    private static final int[] INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_5 = {
            60, 55, 53, 50, 48,
            46, 44, 42, 39, 35,
            30, 25, 20, 18, 15,
            10, 9, 8, 7, 6,
            5, 4, 3, 2, 0
    };

    private BokenValueConfig() {
    }

    /**
     * Returns the shared array itself, not a copy, so a write through any getter's result changes
     * that table for every later caller.
     */
    public final float[] getF_VALUE() {
        return F_VALUE;
    }

    public final int[] getINTEGER_VALUE() {
        return INTEGER_VALUE;
    }

    public final float[] getF_VALUE_DEPTH_VERSION_3() {
        return F_VALUE_DEPTH_VERSION_3;
    }

    public final int[] getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_1() {
        return INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_1;
    }

    public final int[] getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_2() {
        return INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_2;
    }

    public final int[] getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_3() {
        return INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_3;
    }

    public final int[] getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_4() {
        return INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_4;
    }

    public final int[] getINTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_5() {
        return INTEGER_VALUE_DEPTH_VERSION_3_MAPPING_VERSION_5;
    }

}

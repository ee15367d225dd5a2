/*
 * Holds paired lookup tables that map f-number stops to integer values, chosen by camera ID: IDs 1
 * and 2 each get their own pair and any other ID falls back to the default pair. Callers should
 * pass the same ID to getFValue and getIntegerValue so that entries at the same index line up.
 * Each table has 25 entries, running from f/1.0 to f/16, and the integer values fall to 0.
 */
package com.miui.extraphoto.refocus.core.adjuest.config;

public class PortraitBokehMapping {
    private static final float[] F_VALUE = {
            1.0f,
            1.1f,
            1.2f,
            1.4f,
            1.6f,
            1.8f,
            2.0f,
            2.2f,
            2.5f,
            2.8f,
            3.2f,
            3.5f,
            4.0f,
            4.5f,
            5.0f,
            5.6f,
            6.3f,
            7.1f,
            8.0f,
            9.0f,
            10.0f,
            11.0f,
            13.0f,
            14.0f,
            16.0f
    };

    /**
     * Parallel to F_VALUE by index: f/1.0 gives 100 and f/16 gives 0, and, for example, index 3
     * pairs f/1.4 with 60.
     */
    private static final int[] INTEGER_VALUE = {
            100, 90, 80, 60, 57, 54, 50, 47, 44, 40, 35, 30, 25, 20, 15, 10, 9, 8, 7, 6, 5, 4, 3, 2, 0
    };

    private static final float[] F_VALUE_DEPTH_VERSION_3_FOR_1X = {
            1.0f,
            1.1f,
            1.2f,
            1.4f,
            1.6f,
            1.8f,
            2.0f,
            2.2f,
            2.5f,
            2.8f,
            3.2f,
            3.5f,
            4.0f,
            4.5f,
            5.0f,
            5.6f,
            6.3f,
            7.1f,
            8.0f,
            9.0f,
            10.0f,
            11.0f,
            13.0f,
            14.0f,
            16.0f
    };
    /**
     * The 1x table tops out at 50 instead of 100, so the same stop yields a smaller value; for
     * example, f/2.8 at index 9 gives 18 here against 40 in the default table.
     */
    private static final int[] INTEGER_VALUE_DEPTH_VERSION_3_FOR_1X = {
            50, 46, 42, 38, 34, 30, 26, 23, 20, 18, 16, 15, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0
    };

    private static final float[] F_VALUE_DEPTH_VERSION_3_FOR_2X = {
            1.0f,
            1.1f,
            1.2f,
            1.4f,
            1.6f,
            1.8f,
            2.0f,
            2.2f,
            2.5f,
            2.8f,
            3.2f,
            3.5f,
            4.0f,
            4.5f,
            5.0f,
            5.6f,
            6.3f,
            7.1f,
            8.0f,
            9.0f,
            10.0f,
            11.0f,
            13.0f,
            14.0f,
            16.0f
    };
    private static final int[] INTEGER_VALUE_DEPTH_VERSION_3_FOR_2X = {
            100, 90, 80, 70, 63, 56, 50, 46, 43, 40, 36, 33, 30, 26, 23, 20, 16, 13, 10, 8, 6, 5, 3, 1, 0
    };

    private PortraitBokehMapping() {
        // Prevent to instantiation.
    }

    /**
     * Returns the static array itself rather than a copy, so a caller writing into it changes the
     * table for every later lookup.
     */
    public static float[] getFValue(int cameraID) {
        switch (cameraID) {
            case 1:
                return F_VALUE_DEPTH_VERSION_3_FOR_1X;
            case 2:
                return F_VALUE_DEPTH_VERSION_3_FOR_2X;
        }
        return F_VALUE;
    }

    /**
     * Uses the same ID switch as getFValue, so one ID always selects two arrays of equal length.
     */
    public static int[] getIntegerValue(int cameraID) {
        switch (cameraID) {
            case 1:
                return INTEGER_VALUE_DEPTH_VERSION_3_FOR_1X;
            case 2:
                return INTEGER_VALUE_DEPTH_VERSION_3_FOR_2X;
        }
        return INTEGER_VALUE;
    }
}

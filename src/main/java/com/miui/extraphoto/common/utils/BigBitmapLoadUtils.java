package com.miui.extraphoto.common.utils;

import android.content.Context;

public abstract class BigBitmapLoadUtils {
    /**
     * The smallest power of two that keeps a decoded ARGB_8888 bitmap of width x height within a
     * sixteenth of the heap, so a big photo can be decoded at full size whenever it fits.
     */
    public static int calculateInSampleSize(Context context, int width, int height) {
        long budget = Runtime.getRuntime().maxMemory() / 16;
        int inSampleSize = 1;
        while ((long) width * height * 4 / ((long) inSampleSize * inSampleSize) > budget) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}

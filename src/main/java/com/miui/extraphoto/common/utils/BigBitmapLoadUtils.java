package com.miui.extraphoto.common.utils;

import android.content.Context;

public abstract class BigBitmapLoadUtils {
    /**
     * The largest power of two that keeps the decoded image no smaller than the screen.
     */
    public static int calculateInSampleSize(Context context, int width, int height) {
        int scale = Math.max(Math.max(width / ScreenUtils.getScreenWidth(context),
                height / ScreenUtils.getScreenHeight(context)), 1);
        return Integer.highestOneBit(scale);
    }
}

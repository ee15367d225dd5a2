/*
 * Plain holder for decoded bounds and the chosen sample size.
 */
package com.miui.extraphoto.common.utils;

public class InSampleInfo {
    public int inSampleSize;
    public int outHeight;
    public int outWidth;
}

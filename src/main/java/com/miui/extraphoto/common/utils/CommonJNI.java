/*
 * Loads the native "common" library when the class initialises and declares one native
 * texture-to-bitmap call.
 */
package com.miui.extraphoto.common.utils;

import android.graphics.Bitmap;

public abstract class CommonJNI {

    static {
        System.loadLibrary("common");
    }

    public static native int glConvertToBitmap(int texture, int visualWidth, Bitmap result);
}

/*
 * Runs one Megvii refocus through a native handle: create it, process with it, then release it.
 */
package com.miui.extraphoto.refocus.algorithm;

import androidx.annotation.Keep;

@Keep
public class MegviiDualPhotoJni {
    private static final String TAG = "MegviiDualPhotoJni";
    private static final Class<AlgoManager> sAlgoManagerClass = AlgoManager.class;

    public static void processRefocus(long src, long depth, long output, int width, int height, int samplingRatio,
                                      float highlights, int ox, int oy, int type) {
        // The handle is passed on without a check, and every processRefocus call creates and
        // releases its own handle.
        long handler = initRefocus();
        processRefocusWidthHandle(handler, src, depth, output, width, height, samplingRatio, highlights, ox, oy, type);
        releaseRefocus(handler);
    }

    public static native long initRefocus();

    public static native void processRefocusWidthHandle(long handle, long src, long depth, long output, int width, int height, int samplingRatio, float highlights, int ox, int oy, int type);

    public static native void releaseRefocus(long handler);
}

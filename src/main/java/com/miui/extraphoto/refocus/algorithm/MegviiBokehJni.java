/*
 * Runs one Megvii bokeh refocus as a fixed init, process and release sequence over native buffers
 * passed as longs.
 */
package com.miui.extraphoto.refocus.algorithm;

import androidx.annotation.Keep;

@Keep
public class MegviiBokehJni {
    private static final String TAG = "MegviiBokehJni";
    private static final Class<AlgoManager> sAlgoManagerClass = AlgoManager.class;

    public static void processRefocus(long src, long depth, long output, int width, int ox, int oy, float highlights, int height, int samplingRatio,
                                      int type) {
        boolean initSuccess = initRefocus(src, depth, output, width, height, samplingRatio, type);
        // A failed init skips processing but still falls through to releaseRefocus.
        if (initSuccess) {
            processRefocusWidthHandle(ox, oy, highlights);
        }
        releaseRefocus();
    }

    public static native boolean initRefocus(long src, long depth, long output, int width, int height, int samplingRatio,
                                             int type);

    /**
     * Takes no buffers or handle, so it works on the state set up by the preceding initRefocus
     * call.
     */
    public static native void processRefocusWidthHandle(int ox, int oy, float highlights);

    public static native void releaseRefocus();

    public static native boolean createApis();
}

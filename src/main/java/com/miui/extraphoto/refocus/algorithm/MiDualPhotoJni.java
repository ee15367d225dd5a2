/*
 * Wraps the native Mi camera dual bokeh calls. The public initMiCameraRefocus adds a JSON path to
 * the private native init, and its returned long is the value that
 * processMiCameraRefocusWidthHandle and releaseMiCameraRefocus take.
 */
package com.miui.extraphoto.refocus.algorithm;

import androidx.annotation.Keep;

import com.miui.extraphoto.refocus.utils.RefocusUtils;

@Keep
public class MiDualPhotoJni {
    private static final String TAG = "MiDualPhotoJni";
    private static final Class<AlgoManager> sAlgoManagerClass = AlgoManager.class;
    /**
     * Cached on first use and shared by every later init; it stays null until RefocusUtils yields
     * a non-null path, so a null result is looked up again on the next call.
     */
    private static String sJsonPath;

    public static long initMiCameraRefocus(int algo_ver, boolean mir, int prev_ver, int miphone_model) {
        enSureJsonPath();
        return initMiCameraRefocus(algo_ver, mir, prev_ver, miphone_model, sJsonPath);
    }

    private static void enSureJsonPath() {
        if (sJsonPath == null) {
            sJsonPath = RefocusUtils.getMiCameraDualBokehJsonPath();
        }
    }

    public static native void processMiCameraRefocusWidthHandle(long handle, long rgb, long depth, long masknormal, long out,
                                                                int width, int height, int halfwidth, int ox, int oy,
                                                                int degree, long extra, int previewWidth, int previewHeight,
                                                                int previewRotation, boolean mainMirror);

    private static native long initMiCameraRefocus(int algo_ver, boolean mir, int prev_ver, int miphone_model, String jsonPath);

    public static native void releaseMiCameraRefocus(long cameraHandler);

    /**
     * Returns a long for the mask, the value releaseNativeMaskImage takes back.
     */
    public static native long generateNativeMaskImage(int width, int height, int miEffectLevel);

    public static native void releaseNativeMaskImage(long mask_handle);
}

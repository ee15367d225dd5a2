/*
 * Java entry points to native refocus, dynamic light-spot, mask and relighting routines, which
 * work on native memory pointers and handles. Refocus and dynamic-spot initialisation both need a
 * JSON configuration path, which the public wrappers fetch from Util.getMiCameraDualBokehJsonPath,
 * cache in a static field and pass to the private native forms. processMiCameraRefocus is a
 * one-shot refocus that creates, uses and releases its own handle. Each init or generate function
 * has a matching release function for the handle or pointer it returns.
 */
package com.miui.extraphoto.refocus.manager;

import com.miui.extraphoto.refocus.Util;

public class MiDualPhotoJni {
    private static final String TAG = "MiDualPhotoJni";
    /**
     * Filled lazily and null until the first init call.
     */
    private static String sJsonPath;

    private static final Class<AlgoManager> sAlgoManagerClass = AlgoManager.class;

    /**
     * The handle is created with the preview flag and size, then used for a single process call
     * and released before returning.
     */
    public static void processMiCameraRefocus(int profile, boolean preview, int width, int height, long dst, long src, long bgMask, long slMask, int focusX, int focusY, int afcode, int blurLevel, int iso, int tof, long depth, int depthLength) {
        long handle = initMiCameraRefocus(profile, preview, width, height);
        processMiCameraRefocusWidthHandle(handle, dst, src, bgMask, slMask, focusX, focusY, afcode, blurLevel, iso, tof, depth, depthLength);
        releaseMiCameraRefocus(handle);
    }

    public static long initMiCameraRefocus(int profile, boolean preview, int width, int height) {
        enSureJsonPath();
        return initMiCameraRefocus(profile, preview, width, height, sJsonPath);
    }

    /**
     * The lookup runs only while sJsonPath is null, so a lookup that returns null is retried on
     * the next call.
     */
    private static void enSureJsonPath() {
        if (sJsonPath == null) {
            sJsonPath = Util.getMiCameraDualBokehJsonPath();
        }
    }

    public static long initDynamicSpot(int typeIndex, long src, long bokeh, long dst, long bgMask, long slMask, int degree, int focusX, int focusY, int period) {
        enSureJsonPath();
        return initDynamicSpot(typeIndex, src, bokeh, dst, bgMask, slMask, degree, focusX, focusY, period, sJsonPath);
    }

    /**
     * Private so that every native init goes through the wrapper that supplies the cached path.
     */
    private static native long initMiCameraRefocus(int profile, boolean preview, int width, int height, String jsonPath);

    private static native long initDynamicSpot(int typeIndex,
                                                   long src, long bokeh, long dst, long bgMask,
                                                   long slMask, int degree, int focusX, int focusY, int period,
                                                   String jsonPath);

    /**
     * The first argument is a handle from initMiCameraRefocus that has not yet been released.
     */
    public static native void processMiCameraRefocusWidthHandle(long pointer, long dst, long src, long bgMask, long slMask, int focusX, int focusY, int afcode, int blurLevel, int iso, int tof, long depth, int depthLength);

    public static native void releaseMiCameraRefocus(long pointer);

    public static native void processSpot(long pointer);

    public static native void processFlickerSpot(long pointer, int index);

    public static native void releaseDynamicSpot(long pointer);

    /**
     * Returns a pointer to a native mask of the given size; pair it with releaseNativeMaskImage.
     */
    public static native long generateNativeMaskImage(int width, int height, int value);

    public static native void releaseNativeMaskImage(long pointer);

    /**
     * Returns a handle that setBrainRelightingLightSource and enableBrainRelightingEffect take and
     * that releaseBrainRelightingHandle frees.
     */
    public static native long initBrainRelightingEffect(int type, long src, long mask, int degree, int[] params);

    public static native long setBrainRelightingLightSource(long handle, int index, int x, int y, int z);

    public static native void enableBrainRelightingEffect(long handle, int processType, long src, long dst, long origin, long mask, int degree, int[] params);

    public static native void releaseBrainRelightingHandle(long handle);
}

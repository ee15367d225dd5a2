/*
 * Java entry points to a native refocus library, called with native memory addresses for the
 * destination, source and depth buffers. processRefocus is the one-shot form: it creates a native
 * handle, runs a single refocus with it and releases it. A caller can instead hold a handle from
 * initRefocus across several processRefocusWidthHandle calls and end with releaseRefocus.
 */
package com.miui.extraphoto.refocus.manager;

public class MegviiDualPhotoJni {
    private static final String TAG = "MegviiDualPhotoJni";

    private static final Class<AlgoManager> sAlgoManagerClass = AlgoManager.class;

    /**
     * Each call pays for native setup and teardown, and the handle never leaves this method.
     */
    public static void processRefocus(long dst,
                                      long src,
                                      long depth,
                                      int depthLength,
                                      int focusX,
                                      int focusY,
                                      float blurLevel,
                                      int depthWidth,
                                      int depthHeight,
                                      int portraitType) {
        long handle = initRefocus();
        processRefocusWidthHandle(handle, dst, src, depth, depthLength, focusX, focusY, blurLevel, depthWidth, depthHeight, portraitType);
        releaseRefocus(handle);
    }

    public static native long initRefocus();

    /**
     * The first argument is a handle from initRefocus that has not yet been released.
     */
    public static native void processRefocusWidthHandle(long pointer,
                                                        long dst,
                                                        long src,
                                                        long depth,
                                                        int depthLength,
                                                        int focusX,
                                                        int focusY,
                                                        float blurLevel,
                                                        int depthWidth,
                                                        int depthHeight,
                                                        int portraitType);

    /**
     * The handle must not be used after this call.
     */
    public static native void releaseRefocus(long pointer);
}

/*
 * Declares the Java entry points into native image, depth and effect code. Every method is static
 * and native, so its body must come from a library already loaded with System.loadLibrary, or the
 * first call throws UnsatisfiedLinkError. Native objects travel as long values that Java treats as
 * opaque. The memory behind them is not tracked by the garbage collector, so callers must free it
 * through the release methods.
 */
package com.miui.extraphoto.refocus.manager;

import android.graphics.Bitmap;

public class DualPhotoJni {
    private static final Class<AlgoManager> sAlgoManagerClass = AlgoManager.class;

    public static native long allocNativeImage(long nativeData);

    public static native void configBitmapByNativeImage(Bitmap bitmap, long nativeImage);

    /**
     * The image arrives as three separate y, u and v arrays, whose sizes are not checked on the
     * Java side.
     */
    public static native void configYUVData(long nativeImage, byte[] y, byte[] u, byte[] v);

    public static native void copyImage(long src, long dst);

    public static native long copyNativeData(long nativeData, int length);

    public static native void enableRelightingEffect(long handle, int type, long dst,
                                                     long conf, long mask, long model,
                                                     int algo, int[] rotate);

    public static native long generateNativeData(byte[] data, int mirror);

    public static native long generateNativeImage(Bitmap bitmap, int width, int height);

    public static native long initDynamicMotion(int clockWiseFlag, int barrelCount);

    public static native long initDynamicSpin(float yawn, boolean isSpinLeft, int barrelCount);

    public static native long initMeituEffect(long config, int effectType, int algoPerformance);

    public static native long initRelightingEffect(int relightingType,
                                                   long config, long mask, long extra,
                                                   int type, int[] rotate);

    /**
     * Takes a frame as one y array plus one uv array, unlike configYUVData's three arrays.
     */
    public static native void previewMeituEffect(long handle, int width, int height,
                                                 byte[] y, byte[] uv);

    public static native void processDynamicMotion(long handle, long src,
                                                   long dst, long refer);

    public static native void processDynamicSpin(long handle, long src, long dst, long refer);

    /**
     * Returns void, so any result reaches Java only through the target Bitmap passed in.
     */
    public static native void processMeituEffect(long handle, Bitmap target, long src,
                                                 int width, int height, boolean useFullJpeg);

    public static native void processMiRawDepth(long data);

    public static native void processMiRefocus(long handle, long src, long dst,
                                               float angle, int mirrorFlag);

    /**
     * Each native buffer is passed as a long paired with an int type code: the source, the
     * destination and an extra input.
     */
    public static native void processRefocus(long handle, long src, int maxX, int maxY,
                                             int actualWidth, int actualHeight, int orientation,
                                             int srcType, long dst, int dstType,
                                             long extra, int extraType);

    public static native void processRefocusWithHandle(long handle, long dst, long config,
                                                       int maxX, int maxY,
                                                       int wPoint, int hPoint,
                                                       int actualWidth, int actualHeight, long dst2, int type);

    public static native void releaseMeituEffect(long handle);

    /**
     * Unlike the other release methods it returns a long, whose meaning is decided on the native
     * side.
     */
    public static native long releaseNativeData(long nativeData);

    public static native void releaseNativeImage(long nativeImage);

    public static native void releaseRefocusHandle(long handle);

    public static native void releaseRelightingHandle(long handle);

    public static native long setRelightingLightSource(long handle, int type, int angle,
                                                       int lux, int mode);
}

/*
 * Native entry points for motion photo work: YUV scaling, YUV-to-bitmap conversion, and a
 * frame-selection pipeline keyed by a handle from initSelectionHandle. The static block loads the
 * native libraries once, when the class is first used, and chooses a different set when isMTK is
 * true.
 */
package com.miui.extraphoto.motionphoto.manager;

import android.graphics.Bitmap;

import com.miui.extraphoto.motionphoto.MotionPhotoAccessUtils;

public abstract class MotionPhotoJni {

    static {
        System.loadLibrary("motion_photo_c++_shared");
        System.loadLibrary("motion_photo_mace");
        if (MotionPhotoAccessUtils.isMTK()) {
            System.loadLibrary("misr_mtk");
            System.loadLibrary("selection_mtk");
            System.loadLibrary("motion_photo_mtk");
        } else {
            System.loadLibrary("motion_photo");
        }
    }

    public static native void yuvScale(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int algorithm);

    public static native int yuv2Bitmap(byte[] yuv, int length, Bitmap bitmap, int width, int height);

    /**
     * The synchronized natives share the class lock, so only one runs at a time across all
     * handles; the others can run concurrently.
     */
    public static synchronized native boolean isSuggest(long idx, Bitmap bitmap, int degree, int action_id_get, int input_or_output);

    public static synchronized native boolean initSelectionModel(long idx, String modelDirPath);

    public static synchronized native boolean processYuvFrameSelection(long idx, byte[] frameBuffer, int frameWidth, int frameHeight, int frameBits, int loc);

    public static synchronized native float[] postProcessSelection(long idx);

    public static native long initSelectionHandle();

    public static native void releaseSelectionHandle(long idx);
}

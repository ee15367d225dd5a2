/*
 * Declares native image routines. They build native image buffers from bitmaps or byte arrays,
 * convert between YUV, I420 and bitmaps, decode and encode JPEG, merge watermarks, mirror and
 * rotate, and run a refocus pass. Native images and data travel between calls as long values, so a
 * value returned by generateNativeImage or allocNativeImage is the kind of value copyImage,
 * processRefocus and releaseNativeImage take.
 */
package com.miui.extraphoto.refocus.algorithm;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import com.miui.extraphoto.refocus.model.YuvData;

import java.nio.ByteBuffer;

@Keep
public class DualPhotoJni {
    private static final Class<AlgoManager> sAlgoManagerClass = AlgoManager.class;

    /**
     * Zero, the status this class names as success for its int-returning natives.
     */
    public static final int ALGO_RESULT_OK = 0;

    public static native long generateNativeImage(Bitmap bitmap, int width, int height);

    public static native long generateSingleChannelNativeImage(Bitmap bitmap, int width, int height);

    public static native long generateYuvNativeImage(long nativeData, int croppedWidth, int croppedHeight);

    public static native long mergeWaterMark(long nativeBuffer, int effectRotation, int originRotation, Bitmap waterMark, int bottomMargin, int width, int height, int samplingRatio, int samplingRatioPow);

    public static native int mergeMadridWaterMark(YuvData nativeData, Bitmap waterMark, int mainFontSize, int subTextFontSize, int bottomMargin, boolean isBigMode);

    public static native int mergeFourSideMadridWaterMark(YuvData nativeData, Bitmap waterMark, int mainFontSize, int subTextFontSize, int maxWidth, int topMargin, int bottomMargin, int sideMargin, int bigMode);

    public static native void copyImage(long src, long dst);

    public static native void configBitmapByNativeImage(Bitmap bitmap, long nativeImage);

    /**
     * All buffers arrive as long values rather than arrays or bitmaps, so they must already exist
     * on the native side, for example from generateNativeImage.
     */
    public static native void processRefocus(long src, long blur, int originWidth, int originHeight,
                                             int originRotation, int effectRotation,
                                             int croppedWidth, int croppedHeight, long output, int blurApertureLevel, long extraData, int analyseConfidence);

    public static native int convertEffectYuvToBitmap(long nativeData, int width, int height, int matrix, boolean requestFullWidth, boolean isRefocus, Bitmap bitmap);

    public static native void releaseNativeImage(long nativeImage);

    public static native void copySingleChannelImage(long src, long dst);

    public static native long allocNativeImage(long size);

    public static native long allocSingleChannelNativeImage(long size);

    /**
     * Takes an int file descriptor rather than a path or stream.
     */
    public static native long decodeJpeg2Yuv(int fd, YuvData result, int desireFullWidth, int desireFullHeight, int desireCroppedWidth);

    public static native ByteBuffer compressI420ToJpeg(long image, int width, int height, int quality, int desireCroppedWidth);

    public static native int convertToSingleChannelBitmap(long image, int croppedWidth, int croppedHeight, Bitmap bitmap);

    public static native int convertI420ToBitmap(int width, int height, long image, Bitmap bitmap);

    public static native void configYUVData(long data, byte[] y, byte[] u, byte[] v);

    public static native int nv21RotateAndToI420YuvNativeImage(YuvData nv21, long nativeImage, int width, int height, int rotation);

    public static native int fillBlackBorderForYuvData(YuvData yuvData);

    public static native int mirrorYuv(long nativeImage, int width, int height, boolean horizontalMirror);

    public static native int copyPixels(int width, int height, Bitmap src, Bitmap dst);

    /**
     * The array length is passed separately here, and copyNativeData also needs a length because a
     * long value carries no size.
     */
    public static native long generateNativeData(byte[] data, int length);

    public static native long copyNativeData(long src, int length);

    public static native void releaseNativeData(long data);
}

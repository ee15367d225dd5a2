/*
 * Holds the native images, depth data and focus values for one refocus session on a processed
 * photo, and fills display YUV buffers from them. initNative copies the depth bytes into native
 * memory and calls generateNativeImage, which wraps the working bitmap as an origin image plus a
 * second image built from it and converts the focus point from full-resolution to working-bitmap
 * coordinates. configDisplayData and configYuvData then copy the effect image into caller-supplied
 * Y, U and V buffers, pass them through the optional beauty-map step and, when isMiMovie holds,
 * paint black borders. release frees every native resource held here.
 */
package com.miui.extraphoto.refocus.manager;

import android.graphics.Bitmap;
import android.util.Log;

import com.miui.extraphoto.refocus.IDisplay;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.model.NativeData;
import com.miui.extraphoto.refocus.model.NativeImage;

public class DualPhotoNativeContext {
    private static final String TAG = "DualPhotoNativeContext";

    /**
     * Native copy of the working bitmap; replaced on each generateNativeImage call and freed
     * before replacement.
     */
    private NativeImage mOriginImage;
    /**
     * Second native image created from mOriginImage; configYuvData reads its pointer to fill the
     * display buffers.
     */
    private NativeImage mEffectImage;

    /**
     * Depth map bytes held in native memory until release.
     */
    private NativeData mDepthData;
    // 当前的对焦点X
    private int mCurrentFocusPointX;
    // 当前的对焦点Y
    private int mCurrentFocusPointY;
    // 当前的虚化级别
    private int mBlurLevel;

    // 如果当前不是原图，需要记录对应的大小的缩放系数
    private float mScale = 1;
    // 是否允许用yuv数据刷新屏幕
    private boolean mCanRefreshDisplay = true;
    private PhotoInfoProvider mPhotoInfoProvider;
    private MeituDataManager mMeituDataManager;

    /**
     * Must run before configYuvData, which reads the mPhotoInfoProvider stored here.
     */
    public void initNative(PhotoInfoProvider photoInfoProvider) {
        // 1. 初始化数据
        byte[] data = photoInfoProvider.getDepthData();
        mDepthData = new NativeData(data);
        Log.d(TAG, String.format("new depth data : %s", mDepthData));
        mPhotoInfoProvider = photoInfoProvider;

        // 2. 生成合成的图片
        Bitmap originBitmap = photoInfoProvider.getProcessOriginBitmap();
        generateNativeImage(originBitmap, photoInfoProvider);

        // Beauty setup runs after the images exist and passes the processing size as its preview
        // size, matching the buffers later given to processPreviewEffect.
        mMeituDataManager = photoInfoProvider.getMeituDataManager();
        if (mMeituDataManager != null) {
            mMeituDataManager.initMeituEffect(photoInfoProvider.getDepthDataOrientation(), photoInfoProvider.getOriginBitmapWidth(), photoInfoProvider.getOriginBitmapHeight(), photoInfoProvider.getProcessWidth(), photoInfoProvider.getProcessHeight());
        }
    }

    public void generateNativeImage(Bitmap originBitmap, PhotoInfoProvider photoInfoProvider) {
        // Frees any previous image pair first so repeated calls do not keep old native images.
        releaseImage();

        // 需要记录下原图相对当前bitmap的缩放系数
        mScale = photoInfoProvider.getOriginBitmapWidth() / (float) originBitmap.getWidth();

        // 我们计算得到的是在原图分辨率下的对焦点，但是我们实际生成图片的时候是小图，
        // 所以这里我们根据当前bitmap非原图的缩放系数，计算对应当前图片上，需要处理的对焦点中心点
        mCurrentFocusPointX = Math.round(photoInfoProvider.getFocusX() / mScale);
        mCurrentFocusPointY = Math.round(photoInfoProvider.getFocusY() / mScale);

        // 虚化级别是档位，不随缩放系数换算
        mBlurLevel = photoInfoProvider.getBlurLevel();

        mOriginImage = new NativeImage(originBitmap);
        // Built from mOriginImage, so the origin image must be created first.
        mEffectImage = new NativeImage(mOriginImage);
    }

    /**
     * Each image is released and nulled, so a second call does nothing.
     */
    private void releaseImage() {
        if (mOriginImage != null) {
            Log.d(TAG, "release origin image");
            mOriginImage.release();
            mOriginImage = null;
        }
        if (mEffectImage != null) {
            Log.d(TAG, "release buffer image");
            mEffectImage.release();
            mEffectImage = null;
        }
    }

    public void release() {
        releaseImage();

        if (mDepthData != null) {
            Log.d(TAG, String.format("release depth data : %s", mDepthData));
            mDepthData.release();
            mDepthData = null;
        }

        if (mMeituDataManager != null) {
            mMeituDataManager.releaseMeituEffect();
            mMeituDataManager = null;
        }
    }

    public void configDisplayData(IDisplay iDisplay) {
        // While setCanRefreshDisplay(false) is in effect, the display buffers are left untouched.
        if (!mCanRefreshDisplay) {
            return;
        }

        byte[] y = iDisplay.getYBuffer();
        byte[] u = iDisplay.getUBuffer();
        byte[] v = iDisplay.getVBuffer();

        configYuvData(y, u, v);
    }

    public void configYuvData(byte[] y, byte[] u, byte[] v) {
        // Nothing to copy before generateNativeImage or after release.
        if (mEffectImage == null) {
            return;
        }

        DualPhotoJni.configYUVData(mEffectImage.pointer, y, u, v);

        // The beauty step edits the freshly copied YUV, and borders are painted last over the
        // processed pixels.
        if (mMeituDataManager != null) {
            mMeituDataManager.processPreviewEffect(y, u, v);
        }

        if (mPhotoInfoProvider.isMiMovie()) {
            // Uses the origin image size as the frame size for the borders.
            DualPhotoMiMovieUtils.fillBlackBorderForYuvData(y, u, v, mOriginImage.width, mOriginImage.height);

        }
    }

    public NativeImage getOriginImage() {
        return mOriginImage;
    }

    public NativeImage getEffectImage() {
        return mEffectImage;
    }

    public NativeData getDepthData() {
        return mDepthData;
    }

    public int getCurrentFocusPointX() {
        return mCurrentFocusPointX;
    }

    public int getCurrentFocusPointY() {
        return mCurrentFocusPointY;
    }

    public int getBlurLevel() {
        return mBlurLevel;
    }

    public float getScale() {
        return mScale;
    }

    public void setCanRefreshDisplay(boolean canRefreshDisplay) {
        mCanRefreshDisplay = canRefreshDisplay;
    }
}

/*
 * Animates refocus blur strength along a fixed four-segment curve, re-running native refocus on
 * each frame with an optional asset mask. onInitEffect loads the mask and posts the first frame.
 * Each progress value becomes a blur level, which configEffectByBlurLevel renders into the
 * context's effect image.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Choreographer;

import com.miui.extraphoto.common.utils.AssetsUtils;
import com.miui.extraphoto.common.utils.MathUtils;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;

/**
 * 基于模糊层级随进度变化的动态特效
 */
public class DynamicEffectBasic extends DynamicEffect {

    /**
     * Passed as the shine level on every refocus call, in place of the provider's shine level.
     */
    private int mBlurLight = 150;
    private NativeImage mMaskImage;
    private String mMaskPath;
    private String mRelativePath;

    /**
     * @param dynamicConfig  配置文件
     */
    protected void setDynamicConfig(DynamicConfig dynamicConfig) {
        super.setDynamicConfig(dynamicConfig);
        mMaskPath = dynamicConfig.mask;
        mRelativePath = dynamicConfig.relativePath;
        // Halves every blur endpoint in getBlurLevelSizeByProgress.
        mCoefficient = 0.5F;
    }

    @Override
    protected void onInitEffect() {
        Bitmap bitmap = null;
        // With no mask configured, mMaskImage stays null and refocus receives a 0 mask pointer.
        if (!TextUtils.isEmpty(mMaskPath)) {
            bitmap = AssetsUtils.loadResourceFileBitmap(mAssetManager, mRelativePath + mMaskPath);
        }
        if (bitmap != null) {
            mMaskImage = new NativeImage(bitmap);
            // The bitmap is recycled right after the NativeImage is built from it and is not
            // touched again.
            bitmap.recycle();
        }
        startPlay();
    }

    private void startPlay() {
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public float configEffectByProgress(float progress) {
        int result = getBlurLevelSizeByProgress(progress);
        configEffectByBlurLevel(result);
        return progress;
    }

    @Override
    void destroyEffect() {
        // Removing the callback stops any frame still pending before the mask is released.
        Choreographer.getInstance().removeFrameCallback(this);
        if (mMaskImage != null) {
            mMaskImage.release();
        }
    }

    /**
     * 根据模糊层级大小处理图片
     *
     * @param blurLevelSize 模糊层级大小
     */
    public void configEffectByBlurLevel(int blurLevelSize) {
        long handleSrc = mDualPhotoNativeContext.getEffectImage().pointer;
        long originImage = mDualPhotoNativeContext.getOriginImage().pointer;
        int focusX = mDualPhotoNativeContext.getCurrentFocusPointX();
        int focusY = mDualPhotoNativeContext.getCurrentFocusPointY();
        int shineLevel = mBlurLight;
        int shineThreshold = mPhotoInfoProvider.getShineThreshold();
        int filterId = mPhotoInfoProvider.getFilterId();
        long depthData = mDualPhotoNativeContext.getDepthData().pointer;
        int depthLength = mDualPhotoNativeContext.getDepthData().length;
        // A pointer of 0 tells the native call that no mask is supplied.
        long maskImage = mMaskImage == null ? 0 : mMaskImage.pointer;
        DualPhotoJni.processRefocus(handleSrc, originImage, focusX, focusY,
                blurLevelSize, shineLevel, shineThreshold, filterId, depthData, depthLength, maskImage, mPhotoInfoProvider.getDepthDataDegree());
    }

    @Override
    void processForImage() {
        // 0.625 lies midway through the third segment, whose endpoints are 35 and 69, each times
        // mCoefficient. This gives the saved image a fixed blur level.
        configEffectByProgress(0.625F);
    }

    public int getBlurLevelSizeByProgress(float progress) {
        // The four quarter-segments run through 30, 74, 35, 69 and 30, each scaled by
        // mCoefficient, so at 0.5 the first quarter spans 15 to 37. A boundary such as 0.25 takes
        // the first matching branch. A value outside 0..1 matches none and is rounded as is.
        if (progress <= 0.25F) {
            progress = MathUtils.progressInRange(progress, 0, 0.25f);
            progress = MathUtils.valueByProgress(progress, paramWithCoefficient(30f), paramWithCoefficient(74f));
        } else if (progress >= 0.25F && progress <= 0.5F) {
            progress = MathUtils.progressInRange(progress, 0.25f, 0.5f);
            progress = MathUtils.valueByProgress(progress, paramWithCoefficient(74f), paramWithCoefficient(35f));
        } else if (progress >= 0.5F && progress <= 0.75F) {
            progress = MathUtils.progressInRange(progress, 0.5f, 0.75f);
            progress = MathUtils.valueByProgress(progress, paramWithCoefficient(35f), paramWithCoefficient(69f));
        } else if (progress >= 0.75F && progress <= 1) {
            progress = MathUtils.progressInRange(progress, 0.75f, 1);
            progress = MathUtils.valueByProgress(progress, paramWithCoefficient(69f), paramWithCoefficient(30f));
        }
        return Math.round(progress);
    }
}

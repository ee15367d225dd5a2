/*
 * Renders a rotational blur built up step by step through a native spin handle. onInitEffect
 * creates the handle from the configured scale, mirroring and quality, renders a refocused base
 * frame and posts the first frame callback. Each progress value is eased by a decelerate curve
 * into a target step count. Spin steps are then applied until that count is reached, each feeding
 * the next.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.view.Choreographer;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;

public class DynamicEffectSpin extends DynamicEffect {
    private static final String TAG = "DynamicEffectSpin";

    /**
     * 动态旋转散景质量设置
     */
    private static final int ARC_DCIR_MOTION_QUALITY_HIGH = 0;
    private static final int ARC_DCIR_MOTION_QUALITY_LOW = 1;

    private Interpolator mInterpolator;
    private float mMotionScale;
    private NativeImage mMotionSrc;
    private NativeImage mMotionDst;
    private int mStep;
    private long mHandle;
    private int mCurrentStep;
    private final int mBlurLevel = 20;
    private final int mShineLevel = 60;
    /**
     * Assigned only here and read only in onInitEffect, so the handle is always created with the
     * low setting.
     */
    private int mQuality = ARC_DCIR_MOTION_QUALITY_LOW;

    public DynamicEffectSpin() {
        this.mHandle = 0;
    }

    /**
     * @param dynamicConfig 配置文件
     */
    protected void setDynamicConfig(DynamicConfig dynamicConfig) {
        super.setDynamicConfig(dynamicConfig);
        mMotionScale = dynamicConfig.motionScale;
        mStep = dynamicConfig.motionStep;
        mInterpolator = new DecelerateInterpolator(dynamicConfig.interpolatorFactor);
    }

    @Override
    protected void onInitEffect() {
        // Resetting the count restarts the build-up; both working images are created from the
        // current effect image.
        mCurrentStep = 0;
        mMotionSrc = new NativeImage(mDualPhotoNativeContext.getEffectImage());
        mMotionDst = new NativeImage(mDualPhotoNativeContext.getEffectImage());
        mHandle = DualPhotoJni.initDynamicSpin(mMotionScale, mPhotoInfoProvider.isMirror(), mQuality);

        startPlay();
    }

    private void startPlay() {
        // The blur of 20 is scaled by mCoefficient, so the inherited prepareForExport changes the
        // base frame's blur; the step count below is not scaled.
        DualPhotoJni.processRefocusWithHandle(mHandle, mMotionSrc.pointer, mDualPhotoNativeContext.getOriginImage().pointer,
                mDualPhotoNativeContext.getCurrentFocusPointX(), mDualPhotoNativeContext.getCurrentFocusPointY(),
                paramWithCoefficient(mBlurLevel), mShineLevel, mPhotoInfoProvider.getShineThreshold(), mPhotoInfoProvider.getFilterId(),
                mDualPhotoNativeContext.getDepthData().pointer, mDualPhotoNativeContext.getDepthData().length);

        // Source, destination and effect image start equal, so the first spin step works from the
        // base frame.
        DualPhotoJni.copyImage(mMotionSrc.pointer, mMotionDst.pointer);
        DualPhotoJni.copyImage(mMotionSrc.pointer, mDualPhotoNativeContext.getEffectImage().pointer);

        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    void destroyEffect() {
        Choreographer.getInstance().removeFrameCallback(this);
        if (mHandle != 0) {
            DualPhotoJni.releaseRefocusHandle(mHandle);
            mHandle = 0;
        }
        if (mMotionSrc != null) {
            mMotionSrc.release();
            mMotionSrc = null;
        }
        if (mMotionDst != null) {
            mMotionDst.release();
            mMotionDst = null;
        }
    }

    @Override
    public float configEffectByProgress(float progress) {
        float value = mInterpolator.getInterpolation(progress);
        // The step count is not coefficient-scaled here. For example, 8 steps at an eased value of
        // 0.5 gives 4.
        int targetStep = Math.round(mStep * value);

        // At step 0 the base frame is restored, but mCurrentStep is not reset.
        if (targetStep == 0) {
            //把最开始的状态复制到效果图
            DualPhotoJni.copyImage(mMotionSrc.pointer, mDualPhotoNativeContext.getEffectImage().pointer);
            return value;
        }

        // Steps only go forward: a lower target does nothing, and each result is copied to the
        // destination for the next step.
        while (mCurrentStep < targetStep) {
            DualPhotoJni.processDynamicSpin(mHandle, mMotionSrc.pointer, mMotionDst.pointer, mDualPhotoNativeContext.getEffectImage().pointer);
            DualPhotoJni.copyImage(mDualPhotoNativeContext.getEffectImage().pointer, mMotionDst.pointer);
            mCurrentStep++;
        }
        return value;
    }

    @Override
    void processForImage() {
        // Progress 1 eases to 1, so every remaining step runs before the image is saved.
        configEffectByProgress(1);
    }
}

/*
 * Renders a directional motion blur built up step by step through a native handle. onInitEffect
 * computes the blur angle from the configured degree, mirroring and depth orientation, then
 * creates the handle. It also renders a refocused base frame and posts the first frame callback.
 * Each progress value is eased by a decelerate curve into a target step count, and native steps
 * are applied, each feeding the next, until that count is reached.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.view.Choreographer;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;

class DynamicEffectMotion extends DynamicEffect {
    private static final String TAG = "DynamicEffectMotion";

    /**
     * 动态散景质量设置
     */
    public static final int ARC_MOTION_QUALITY_HIGH = 0;
    public static final int ARC_MOTION_QUALITY_LOW = 1;

    private Interpolator mInterpolator;
    private NativeImage mMotionSrc;
    private NativeImage mMotionDst;
    private int mStep;
    private int mDegree;
    private long mHandle;
    private int mCurrentStep;
    private final int mBlurLevel = 20;
    private final int mShineLevel = 60;
    /**
     * Read only when onInitEffect creates the native handle, so prepareForExport must run before
     * initEffect for the high setting to apply.
     */
    private int mQuality = ARC_MOTION_QUALITY_LOW;

    DynamicEffectMotion() {
        this.mHandle = 0;
    }

    /**
     * @param dynamicConfig 配置文件
     */
    protected void setDynamicConfig(DynamicConfig dynamicConfig) {
        super.setDynamicConfig(dynamicConfig);
        mStep = dynamicConfig.motionStep;
        mDegree = dynamicConfig.degree;
        mInterpolator = new DecelerateInterpolator(dynamicConfig.interpolatorFactor);
    }

    @Override
    protected void onInitEffect() {
        // Steps accumulate across frames; resetting here restarts the build-up from the base
        // frame.
        mCurrentStep = 0;

        mMotionSrc = new NativeImage(mDualPhotoNativeContext.getEffectImage());
        mMotionDst = new NativeImage(mDualPhotoNativeContext.getEffectImage());
        int degree = mDegree;
        if (mPhotoInfoProvider.isMirror()) {
            // Mirroring reflects the angle; for example, 30 becomes 150 and 200 becomes -20.
            degree = 180 - degree;
        }

        degree += ImageUtils.getDegreeByOrientation(mPhotoInfoProvider.getDepthDataOrientation());
        // Adding 360 before the modulo keeps the result non-negative: -20 with no orientation turn
        // gives 340, and 150 + 270 gives 60.
        degree = (degree + 360) % 360;

        mHandle = DualPhotoJni.initDynamicMotion(degree, mQuality);

        startPlay();
    }

    private void startPlay() {
        // The base frame is rendered into mMotionSrc with a blur of 20 times mCoefficient and a
        // shine of 60.
        DualPhotoJni.processRefocusWithHandle(mHandle, mMotionSrc.pointer, mDualPhotoNativeContext.getOriginImage().pointer,
                mDualPhotoNativeContext.getCurrentFocusPointX(), mDualPhotoNativeContext.getCurrentFocusPointY(),
                paramWithCoefficient(mBlurLevel), mShineLevel, mPhotoInfoProvider.getShineThreshold(), mPhotoInfoProvider.getFilterId(),
                mDualPhotoNativeContext.getDepthData().pointer, mDualPhotoNativeContext.getDepthData().length);

        // Source, destination and effect image all start equal. The first motion step therefore
        // works from the base frame, and the display shows that frame before any step.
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

        // paramWithCoefficient rounds the step count before easing. For example, 10 steps at an
        // eased value of 0.55 gives round(5.5) = 6.
        int targetStep = Math.round(paramWithCoefficient(mStep) * value);

        // At step 0 the base frame is shown again, but mCurrentStep is not reset.
        if (targetStep == 0) {
            //把最开始的状态复制到效果图
            DualPhotoJni.copyImage(mMotionSrc.pointer, mDualPhotoNativeContext.getEffectImage().pointer);
            return value;
        }

        // Each step reads source and destination and writes the effect image, which is then copied
        // into the destination so the next step builds on it. If the target does not exceed
        // mCurrentStep, no work is done, so lower progress never undoes steps.
        while (mCurrentStep < targetStep) {
            DualPhotoJni.processDynamicMotion(mHandle, mMotionSrc.pointer, mMotionDst.pointer, mDualPhotoNativeContext.getEffectImage().pointer);
            DualPhotoJni.copyImage(mDualPhotoNativeContext.getEffectImage().pointer, mMotionDst.pointer);
            mCurrentStep++;
        }

        return value;
    }

    @Override
    void processForImage() {
        // At progress 1 the decelerate curve yields 1, so every remaining step runs for the saved
        // image.
        configEffectByProgress(1);
    }

    @Override
    public void prepareForExport() {
        // This overrides the base method without calling it, so mCoefficient keeps its preview
        // value for blur and step counts.
        mQuality = ARC_MOTION_QUALITY_HIGH;
    }
}

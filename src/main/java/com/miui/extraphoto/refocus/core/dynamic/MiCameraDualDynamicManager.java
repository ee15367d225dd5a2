/*
 * Provides the refocus dynamic effects for dual-camera photos. One is a static "none" effect that
 * renders a single bokeh image. The other is one animated effect instance that is reconfigured for
 * every other type index. The animated effect computes a blurred image plus two masks through
 * native refocus only when they are missing, and stores them on the manager so type switches reuse
 * them. It then creates a native dynamic-spot handle and advances it one step per
 * configEffectByProgress call, up to 90 steps. setDynamicConfigs must run before getDynamicEffect,
 * and release frees the handle and the shared native buffers.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.content.res.AssetManager;
import android.util.Log;
import android.view.Choreographer;

import com.miui.extraphoto.common.utils.MathUtils;
import com.miui.extraphoto.refocus.IDisplay;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.manager.MiDualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;
import com.miui.extraphoto.refocus.model.NativeMaskImage;

import java.util.List;

public class MiCameraDualDynamicManager implements DynamicManager {

    /**
     * Writes the refocused result straight into the effect image once at init. Its per-frame,
     * export and destroy hooks do nothing, and progress passes through unchanged.
     */
    static class MiCameraDualDynamicEffectNone extends DynamicEffect {

        @Override
        protected void onInitEffect() {
            NativeImage img = mDualPhotoNativeContext.getOriginImage();
            NativeImage dst = mDualPhotoNativeContext.getEffectImage();
            // The two zero arguments take the place where the animated effect passes its mask
            // pointers, so no masks are produced here.
            MiDualPhotoJni.processMiCameraRefocus(mPhotoInfoProvider.getProfile(),
                    true,
                    img.width,
                    img.height,
                    dst.pointer,
                    img.pointer,
                    0,
                    0,
                    mDualPhotoNativeContext.getCurrentFocusPointX(),
                    mDualPhotoNativeContext.getCurrentFocusPointY(),
                    mPhotoInfoProvider.getAfCode(),
                    mPhotoInfoProvider.getBlurLevel(),
                    mPhotoInfoProvider.getISO(),
                    mPhotoInfoProvider.getTOF(),
                    mDualPhotoNativeContext.getDepthData().pointer, mDualPhotoNativeContext.getDepthData().length);
            refreshDisplay();
        }

        @Override
        void processForImage() {

        }

        @Override
        void destroyEffect() {

        }

        @Override
        public float configEffectByProgress(float progress) {
            return progress;
        }
    }

    static class MiCameraDualDynamicEffect extends DynamicEffect {
        private static final String TAG = "DynamicSpot_MiBokeh";

        /**
         * Caps the animation at 90 native steps, and the returned progress is the step count
         * divided by this value.
         */
        private static final int STEP = 90;
        private static final int DYNAMIC_TYPE_NONE = 0;
        private static final int DYNAMIC_TYPE_SPIN = 1;
        private static final int DYNAMIC_TYPE_TRANSLATION = 2;
        private static final int DYNAMIC_TYPE_SPIRAL = 3;
        private static final int DYNAMIC_TYPE_CIRCLE = 4;
        private static final int DYNAMIC_TYPE_HEART = 5;
        private static final int DYNAMIC_TYPE_STAR = 6;
        /**
         * Blur levels that flicker types pass through in order, with circle and heart sharing one
         * sequence.
         */
        private static final int[] TURN_POINTS_CIRCLE_HEART = {4, 20, 8, 18, 10};
        private static final int[] TURN_POINTS_STAR = {4, 22, 8, 20, 10};

        private static final int VALID_FRAME_PERIOD = 2;
        private MiCameraDualDynamicManager mManager;
        private int mType;
        /**
         * Native dynamic-spot handle. A value of 0 means no handle is held, and destroyEffect
         * checks this.
         */
        private long mHandler;
        private int mCount;
        private float[] mStarAccPercents;
        private float[] mCircleHeartAccPercents;

        public MiCameraDualDynamicEffect(MiCameraDualDynamicManager manager) {
            mManager = manager;
            mStarAccPercents = computeAccPercents(TURN_POINTS_STAR);
            mCircleHeartAccPercents = computeAccPercents(TURN_POINTS_CIRCLE_HEART);
        }

        public void setType(int type) {
            mType = type;
        }

        @Override
        protected void onInitEffect() {
            // Resetting the counter restarts the animation from the first step on every init.
            mCount = 0;
            NativeImage origin = mDualPhotoNativeContext.getOriginImage();
            NativeImage effect = mDualPhotoNativeContext.getEffectImage();
            // The blurred image and masks are built once and kept on the manager, so every type
            // switch reuses them. prepareForExport or release sets them back to null, which makes
            // the next init rebuild them.
            if (mManager.mBlurImage == null) {
                mManager.mBlurImage = new NativeImage(mDualPhotoNativeContext.getOriginImage());
                int width = origin.width;
                int height = origin.height;
                mManager.mBgMask = new NativeMaskImage(width, height, 1);
                mManager.mSlMask = new NativeMaskImage(width, height, 2);
                MiDualPhotoJni.processMiCameraRefocus(mPhotoInfoProvider.getProfile(),
                        true,
                        width,
                        height,
                        mManager.mBlurImage.pointer,
                        origin.pointer,
                        mManager.mBgMask.pointer,
                        mManager.mSlMask.pointer,
                        mDualPhotoNativeContext.getCurrentFocusPointX(),
                        mDualPhotoNativeContext.getCurrentFocusPointY(),
                        mPhotoInfoProvider.getAfCode(),
                        mPhotoInfoProvider.getBlurLevel(),
                        mPhotoInfoProvider.getISO(),
                        mPhotoInfoProvider.getTOF(),
                        mDualPhotoNativeContext.getDepthData().pointer, mDualPhotoNativeContext.getDepthData().length);
            }
            // This call must come after the block above, because it receives the blur image and
            // mask pointers.
            mHandler = MiDualPhotoJni.initDynamicSpot(mType,
                    origin.pointer,
                    mManager.mBlurImage.pointer,
                    effect.pointer,
                    mManager.mBgMask.pointer,
                    mManager.mSlMask.pointer,
                    mPhotoInfoProvider.getDepthDataDegree(),
                    mDualPhotoNativeContext.getCurrentFocusPointX(),
                    mDualPhotoNativeContext.getCurrentFocusPointY(),
                    VALID_FRAME_PERIOD);
            // Registers this effect for the next display frame, and destroyEffect removes the
            // registration.
            Choreographer.getInstance().postFrameCallback(this);
            Log.d(TAG, "init dynamic effect handler " + mHandler);
        }

        @Override
        void destroyEffect() {
            Log.d(TAG, String.format("destroy %s run on thread %s, handler %d", this.toString(), Thread.currentThread().toString(), mHandler));
            Choreographer.getInstance().removeFrameCallback(this);
            // Releasing only a non-zero handle and then zeroing it makes repeated destroy calls
            // harmless.
            if (mHandler != 0) {
                MiDualPhotoJni.releaseDynamicSpot(mHandler);
                Log.d(TAG, "destroy dynamic effect handler " + mHandler);
                mHandler = 0;
            }
        }

        @Override
        public float configEffectByProgress(float progress) {
            // After 90 calls the native side is no longer advanced, and the result stays at 1.0.
            // For example, after 45 calls the method returns 0.5.
            if (mCount < STEP) {
                // Flicker types need a blur level derived from the caller's progress, while the
                // other types only step forward and ignore progress.
                if (isFlicker(mType)) {
                    MiDualPhotoJni.processFlickerSpot(mHandler, getBlurLevelByProgress(progress));
                } else {
                    MiDualPhotoJni.processSpot(mHandler);
                }
                mCount++;
            }
            Log.d(TAG, "frame index " + mCount);
            return mCount / (float) STEP;
        }

        private boolean isFlicker(int type) {
            return type == DYNAMIC_TYPE_CIRCLE || type == DYNAMIC_TYPE_HEART || type == DYNAMIC_TYPE_STAR;
        }

        /**
         * Turns each turn point into the fraction of total blur travel covered by the time it is
         * reached. For circle/heart {4,20,8,18,10} the gaps are 16,12,10,8, which sum to 46. That
         * gives 0, 0.348, 0.609, 0.826 and 1. For star the gaps are 18,14,12,10, which sum to 54.
         */
        private float[] computeAccPercents(int[] turnPoints) {
            if (turnPoints == null) {
                return null;
            }
            // Arrays of two or fewer points get all zeros instead of fractions.
            if (turnPoints.length <= 2) {
                return new float[turnPoints.length];
            }
            float[] accStepPercents = new float[turnPoints.length];
            accStepPercents[0] = 0;
            int sumStep = 0;
            for (int i = 1; i < turnPoints.length; i++) {
                int steps = Math.abs(turnPoints[i] - turnPoints[i - 1]);
                sumStep += steps;
                accStepPercents[i] = sumStep;
            }
            // When every gap is zero, the totals stay at 0 instead of being divided by zero.
            if (sumStep != 0) {
                for (int i = 0; i < accStepPercents.length; i++) {
                    accStepPercents[i] /= sumStep;
                }
            }
            return accStepPercents;
        }

        private int getBlurLevelByProgress(float progress) {
            int[] turnPoints = mType == DYNAMIC_TYPE_STAR ? TURN_POINTS_STAR : TURN_POINTS_CIRCLE_HEART;
            float[] accPercents = mType == DYNAMIC_TYPE_STAR ? mStarAccPercents : mCircleHeartAccPercents;
            float blurLevel = 0;
            // Scans from the last segment down and takes the highest fraction strictly below
            // progress. For circle/heart at progress 0.5 that is index 1 (0.348), so the blur
            // moves between 20 and 8. At progress 0 nothing matches, and the level stays 0.
            for (int i = accPercents.length - 1; i >= 0; i--) {
                if (progress > accPercents[i]) {
                    blurLevel = MathUtils.progressInRange(progress, accPercents[i], accPercents[i + 1]);
                    blurLevel = MathUtils.valueByProgress(blurLevel, turnPoints[i], turnPoints[i + 1]);
                    break;
                }
            }
            return Math.round(blurLevel);
        }

        @Override
        void processForImage() {
            // Flicker types jump straight to the final progress. The others run up to 90 steps,
            // but only the steps not yet taken, because mCount caps further advances.
            if (isFlicker(mType)) {
                configEffectByProgress(1);
            } else {
                for (int i = 0; i < STEP; i++) {
                    configEffectByProgress(0);
                }
            }
        }

        @Override
        public void prepareForExport() {
            if (mManager.mBlurImage != null) {
                mManager.mBlurImage.release();
                mManager.mBlurImage = null;
            }
            if (mManager.mSlMask != null) {
                mManager.mSlMask.release();
                mManager.mSlMask = null;
            }
            if (mManager.mBgMask != null) {
                mManager.mBgMask.release();
                mManager.mBgMask = null;
            }
        }
    }

    private MiCameraDualDynamicEffectNone mMiCameraDualDynamicEffectNone;
    private MiCameraDualDynamicEffect mMiCameraDualDynamicEffect;
    /**
     * Native buffers owned by the manager but created and freed by the animated effect; release
     * frees them too.
     */
    private NativeImage mBlurImage;
    private NativeMaskImage mBgMask;
    private NativeMaskImage mSlMask;
    private List<DynamicConfig> mDynamicConfigs;
    private PhotoInfoProvider mPhotoInfoProvider;
    private DualPhotoNativeContext mDualPhotoNativeContext;
    private AssetManager mAssetManager;
    private IDisplay mDisplay;

    public MiCameraDualDynamicManager(PhotoInfoProvider provider,
                                      DualPhotoNativeContext context,
                                      AssetManager assetManager,
                                      IDisplay display) {
        mPhotoInfoProvider = provider;
        mDualPhotoNativeContext = context;
        mAssetManager = assetManager;
        mDisplay = display;
    }

    @Override
    public void setDynamicConfigs(List<DynamicConfig> configs) {
        // Each call builds new effect instances. The "none" effect always takes the first config,
        // so the list must not be empty.
        mDynamicConfigs = configs;
        mMiCameraDualDynamicEffect = new MiCameraDualDynamicEffect(this);
        configDynamicEffect(mMiCameraDualDynamicEffect);
        mMiCameraDualDynamicEffectNone = new MiCameraDualDynamicEffectNone();
        configDynamicEffect(mMiCameraDualDynamicEffectNone);
        mMiCameraDualDynamicEffectNone.setDynamicConfig(configs.get(0));
    }

    /**
     * Every effect needs these collaborators before its init runs, because onInitEffect reads the
     * provider and native context.
     */
    private void configDynamicEffect(DynamicEffect effect) {
        effect.setPhotoInfoProvider(mPhotoInfoProvider);
        effect.setDualPhotoNativeContext(mDualPhotoNativeContext);
        effect.setDisplay(mDisplay);
        effect.setAssetManager(mAssetManager);
    }

    @Override
    public void release() {
        // Only the animated effect holds a native handle and frame callback, so it is the only
        // effect destroyed here.
        if (mMiCameraDualDynamicEffect != null) {
            mMiCameraDualDynamicEffect.destroyEffect();
            mMiCameraDualDynamicEffect = null;
        }
        if (mBlurImage != null) {
            mBlurImage.release();
            mBlurImage = null;
        }
        if (mBgMask != null) {
            mBgMask.release();
            mBgMask = null;
        }
        if (mSlMask != null) {
            mSlMask.release();
            mSlMask = null;
        }
    }

    @Override
    public DynamicEffect getDynamicEffect(int index) {
        // The index is used both as the native dynamic type and as the position in the config
        // list. The config order must therefore follow the DYNAMIC_TYPE constants.
        if (index == MiCameraDualDynamicEffect.DYNAMIC_TYPE_NONE) {
            return mMiCameraDualDynamicEffectNone;
        }
        // The same instance serves every non-zero type, so its type and config are overwritten
        // before it is returned.
        mMiCameraDualDynamicEffect.setType(index);
        mMiCameraDualDynamicEffect.setDynamicConfig(mDynamicConfigs.get(index));
        return mMiCameraDualDynamicEffect;
    }
}

/*
 * Base class for timed refocus animations driven by Choreographer frame callbacks. The manager
 * injects the config and collaborators, and initEffect resets the clock and lets the subclass
 * prepare and post the first frame. Each doFrame turns elapsed time into a 0..1 progress and lets
 * the subclass render it. It then pushes the result to the display and re-posts itself until the
 * subclass reports completion.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.content.res.AssetManager;
import android.view.Choreographer;

import com.miui.extraphoto.refocus.IDisplay;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;

public abstract class DynamicEffect implements Choreographer.FrameCallback {
    private static final String TAG = "DynamicEffect";
    protected PhotoInfoProvider mPhotoInfoProvider;
    protected DualPhotoNativeContext mDualPhotoNativeContext;
    protected AssetManager mAssetManager;
    protected IDisplay mDisplay;
    private long mTotalTimeNanos;
    /**
     * -1 marks that no frame has been seen yet; the first doFrame replaces it with that frame's
     * timestamp.
     */
    private long mStartTimeNanos = -1;
    private String mName;
    /**
     * Multiplier for size parameters. Subclasses may reset it in setDynamicConfig, and
     * prepareForExport scales it.
     */
    protected float mCoefficient = 1;

    public void initEffect() {
        // Resetting here makes a replayed effect start from progress 0 instead of measuring from
        // the previous run's start time.
        mStartTimeNanos = -1;
        onInitEffect();
    }

    protected abstract void onInitEffect();

    protected void setDynamicConfig(DynamicConfig dynamicConfig) {
        // totalSecond is multiplied by 1,000,000 and stored as the duration that doFrame divides
        // elapsed time by.
        mTotalTimeNanos = dynamicConfig.totalSecond * 1000000L;
        mName = dynamicConfig.name;
    }

    protected void setPhotoInfoProvider(PhotoInfoProvider photoInfoProvider) {
        this.mPhotoInfoProvider = photoInfoProvider;
    }

    protected void setDualPhotoNativeContext(DualPhotoNativeContext dualPhotoNativeContext) {
        this.mDualPhotoNativeContext = dualPhotoNativeContext;
    }

    protected void setDisplay(IDisplay display) {
        this.mDisplay = display;
    }

    protected void setAssetManager(AssetManager assetManager) {
        this.mAssetManager = assetManager;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (mStartTimeNanos == -1) {
            mStartTimeNanos = frameTimeNanos;
        }

        long interval = frameTimeNanos - mStartTimeNanos;
        // Progress is 0 on the first frame. For example, 1,500,000,000 ns elapsed over a duration
        // of 3,000,000,000 gives 0.5.
        float progress = (float) interval / mTotalTimeNanos;

        // Clamping makes the final frame render exactly the end state and lets the check below
        // stop the loop.
        if (progress > 1) {
            progress = 1;
        }

        progress = configEffectByProgress(progress);
        refreshDisplay();

        // The loop continues on the value the subclass returns, not the raw progress, so an eased
        // result below 1 keeps frames coming.
        if (Float.compare(progress, 1) < 0) {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    protected void refreshDisplay() {
        mDualPhotoNativeContext.configDisplayData(mDisplay);
        mDisplay.refreshDataAndRender();
    }

    protected float paramWithCoefficient(float value) {
        return mCoefficient * value;
    }

    protected int paramWithCoefficient(int value) {
        return Math.round(mCoefficient * value);
    }

    /**
     * 根据进度，配置此动态效果
     *
     * @param progress 进度，0≤progress≤1
     */
    public abstract float configEffectByProgress(float progress);

    /**
     * 处理用于保存的图片
     */
    abstract void processForImage();

    abstract void destroyEffect();

    public String getName() {
        return mName;
    }

    public long getTotalTimeNanos() {
        return mTotalTimeNanos;
    }

    /**
     * 根据帧率获取当前导出时候视频的总帧数
     *
     * @param frameRate 帧率
     */
    public int getTotalFrame(int frameRate) {
        // Integer division truncates at each step. For example, a duration of 3,000,000,000 at 30
        // fps gives 3000 * 30 / 1000 = 90 frames.
        return (int) (mTotalTimeNanos / 1000000L * frameRate / 1000L);
    }

    public void prepareForExport() {
        // The width is cast to float before dividing, so the ratio keeps its fraction. For
        // example, 0.5 * 4000 / 1000 gives 2.0, and every coefficient-scaled parameter grows with
        // the full-size image.
        mCoefficient *= (float) mDualPhotoNativeContext.getOriginImage().width / mPhotoInfoProvider.getProcessWidth();
    }
}

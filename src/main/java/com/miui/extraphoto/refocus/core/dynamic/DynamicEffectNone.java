/*
 * Renders the refocus once with the context's current blur level and the provider's shine
 * settings, with no mask, then refreshes the display. It posts no frame callback, so no doFrame
 * loop starts from it, and progress is returned unchanged.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import com.miui.extraphoto.refocus.manager.DualPhotoJni;

/**
 * 无动态效果，只按当前参数处理一次图片
 */
public class DynamicEffectNone extends DynamicEffect {

    @Override
    protected void onInitEffect() {
        // Any missing native input turns initialization into a no-op, leaving the effect image and
        // display as they were.
        if (mDualPhotoNativeContext == null) {
            return;
        }

        if (mDualPhotoNativeContext.getEffectImage() == null) {
            return;
        }

        if (mDualPhotoNativeContext.getOriginImage() == null) {
            return;
        }

        if (mDualPhotoNativeContext.getDepthData() == null) {
            return;
        }
        // The mask pointer and the final argument are both 0 here.
        DualPhotoJni.processRefocus(mDualPhotoNativeContext.getEffectImage().pointer,
                mDualPhotoNativeContext.getOriginImage().pointer,
                mDualPhotoNativeContext.getCurrentFocusPointX(),
                mDualPhotoNativeContext.getCurrentFocusPointY(),
                mDualPhotoNativeContext.getBlurLevel(),
                mPhotoInfoProvider.getShineLevel(),
                mPhotoInfoProvider.getShineThreshold(),
                mPhotoInfoProvider.getFilterId(),
                mDualPhotoNativeContext.getDepthData().pointer,
                mDualPhotoNativeContext.getDepthData().length, 0, 0);
        refreshDisplay();
    }

    @Override
    void destroyEffect() {

    }

    @Override
    public float configEffectByProgress(float progress) {
        return progress;
    }

    @Override
    void processForImage() {
        //无需任何处理
    }
}

/*
 * Relighting variant that blurs with processMiRefocus and gives the relighting engine a processed
 * copy of the depth data, which it keeps until release.
 */
package com.miui.extraphoto.refocus.core.relighting;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.model.NativeData;
import com.miui.extraphoto.refocus.model.NativeImage;

class MiBrainRelightingProcessorSoftEncrypted extends MiBrainRelightingProcessor {
    /**
     * Processed depth copy; it is null until first requested and null again after release.
     */
    private NativeData mDepthData;
    @Override
    protected NativeImage getBlurImage(boolean isPreview, PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        NativeImage originImage = nativeContext.getOriginImage();
        NativeImage blurImage = new NativeImage(originImage);
        // Uses the context's unprocessed depth pointer, not the processed copy from getDepthData.
        DualPhotoJni.processMiRefocus(blurImage.pointer, originImage.pointer, nativeContext.getDepthData().pointer, photoInfoProvider.getBlurLevel(), photoInfoProvider.getFilterId());
        return blurImage;
    }

    @Override
    protected NativeData getDepthData(DualPhotoNativeContext nativeContext) {
        // Processing runs only on the first call and later calls return the cached copy, so the
        // raw-depth step is applied once per copy.
        if (mDepthData == null) {
            mDepthData = new NativeData(nativeContext.getDepthData());
            // soft encrypt only deal depth data once.
            DualPhotoJni.processMiRawDepth(mDepthData.pointer);
        }

        return mDepthData;
    }

    @Override
    public void changeToDefault(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        // Resets by passing the origin image first and the effect image second to the native copy,
        // without building a blur image as the base does.
        DualPhotoJni.copyImage(nativeContext.getOriginImage().pointer, nativeContext.getEffectImage().pointer);
    }

    @Override
    public void release() {
        // Frees the base handle and blur image first, then the depth copy.
        super.release();

        if (mDepthData != null) {
            mDepthData.release();
            mDepthData = null;
        }
    }
}

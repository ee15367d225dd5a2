/*
 * Supplies the blur image for portrait photos through DualPhotoJni.processRefocus and leaves the
 * rest of the relighting flow to MiBrainRelightingProcessor.
 */
package com.miui.extraphoto.refocus.core.relighting;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.model.NativeImage;

public class MiBrainRelightingProcessorPortrait extends MiBrainRelightingProcessor {
    @Override
    protected NativeImage getBlurImage(boolean isPreview, PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        NativeImage nativeImage = new NativeImage(nativeContext.getEffectImage());
        // The output is based on the effect image. The blur level comes from the native context
        // rather than the photo info, and it is passed with the shine and filter settings. The
        // caller owns and releases the returned image.
        DualPhotoJni.processRefocus(nativeImage.pointer, nativeContext.getOriginImage().pointer,
                nativeContext.getCurrentFocusPointX(),
                nativeContext.getCurrentFocusPointY(), nativeContext.getBlurLevel(),
                photoInfoProvider.getShineLevel(),
                photoInfoProvider.getShineThreshold(), photoInfoProvider.getFilterId(),
                nativeContext.getDepthData().pointer,
                nativeContext.getDepthData().length, 0, 0
        );
        return nativeImage;
    }
}

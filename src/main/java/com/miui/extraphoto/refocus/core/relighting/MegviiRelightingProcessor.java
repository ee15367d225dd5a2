/*
 * Produces the relighting blur image through the Megvii refocus path and reuses every other
 * relighting step from MiBrainRelightingProcessor.
 */
package com.miui.extraphoto.refocus.core.relighting;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.core.adjuest.MegviiAdjustProcessor;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.manager.MegviiDualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;

public class MegviiRelightingProcessor extends MiBrainRelightingProcessor {
    @Override
    protected NativeImage getBlurImage(boolean isPreview, PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        // The output is based on the effect image, and the caller owns it and must release it.
        NativeImage nativeImage = new NativeImage(nativeContext.getEffectImage());
        // The stored portrait type and blur level are mapped to Megvii values: the blur level
        // picks an f-value index, and that index gives the f-value passed to the refocus call
        // along with the depth size.
        int portraitType = MegviiAdjustProcessor.getPortraitType(photoInfoProvider.getPortraitType());
        int fIndex = MegviiAdjustProcessor.findFValueIndex(photoInfoProvider.getBlurLevel());
        float fValue = MegviiAdjustProcessor.algFValue(fIndex);
        MegviiDualPhotoJni.processRefocus(nativeImage.pointer, nativeContext.getOriginImage().pointer,
                nativeContext.getDepthData().pointer, nativeContext.getDepthData().length,
                nativeContext.getCurrentFocusPointX(), nativeContext.getCurrentFocusPointY(),
                fValue, photoInfoProvider.getDepthWidth(), photoInfoProvider.getDepthHeight(),
                portraitType);
        return nativeImage;
    }
}

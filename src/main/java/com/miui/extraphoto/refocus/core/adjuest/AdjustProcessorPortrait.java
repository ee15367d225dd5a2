/*
 * Default processor: the slider index selects a blur level and an f-number from
 * PortraitBokehMapping tables for the photo's bokeh mapping version. Rendering passes focus, the
 * blur level, shine, filter and depth data to DualPhotoJni.processRefocus. Preview data starts
 * with the focus divided by 4 and a blur scale of 0.25; prepareForExport rescales the focus by the
 * origin-to-process width ratio and sets the scale to 1, and saving then reuses the same render
 * call.
 */
package com.miui.extraphoto.refocus.core.adjuest;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.core.adjuest.config.PortraitBokehMapping;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.model.NativeImage;

import java.util.Locale;

public class AdjustProcessorPortrait extends AdjustProcessor {

    AdjustProcessorPortrait(DualPhotoNativeContext dualPhotoNativeContext, PhotoInfoProvider photoInfoProvider) {
        super(dualPhotoNativeContext, photoInfoProvider);
    }

    @Override
    public void processRefocus(NativeImage effectImage, NativeImage originImage, AdjustOperatingFragment.RefocusData refocusData) {
        // Returns without rendering when either image or the depth data is missing, leaving the
        // effect image as it was.
        if (effectImage == null || originImage == null || mDualPhotoNativeContext.getDepthData() == null) {
            return;
        }
        // The integer and f-number tables share indices, and count comes from the f-number table;
        // e.g. a table level of 40 becomes round(40 * 0.25) = 10 in preview and 40 on export.
        int blur_level = PortraitBokehMapping.getIntegerValue(getBokehMappingVersion())[refocusData.currentIndex];
        blur_level = Math.round(blur_level * refocusData.scale);

        DualPhotoJni.processRefocus(effectImage.pointer, originImage.pointer, refocusData.focusX, refocusData.focusY, blur_level,
                mPhotoInfoProvider.getShineLevel(), mPhotoInfoProvider.getShineThreshold(), mPhotoInfoProvider.getFilterId(),
                mDualPhotoNativeContext.getDepthData().pointer, mDualPhotoNativeContext.getDepthData().length,
                0L, 0);
    }

    @Override
    public void processRefocusOnSave(NativeImage effectImage, NativeImage originImage, AdjustOperatingFragment.RefocusData refocusData) {
        processRefocus(effectImage, originImage, refocusData);
    }

    @Override
    public String getDisplayText(int currentIndex) {
        // Plain float text for the label, e.g. 2.8 shows as "2.8", while generateStaticString
        // gives "2.80".
        return String.valueOf(PortraitBokehMapping.getFValue(getBokehMappingVersion())[currentIndex]);
    }

    @Override
    public String generateStaticString(AdjustOperatingFragment.RefocusData refocusData) {
        float v = PortraitBokehMapping.getFValue(getBokehMappingVersion())[refocusData.currentIndex];
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%1.2f", v);
    }

    private int getBokehMappingVersion() {
        return mPhotoInfoProvider.getBokehMappingVersion();
    }

    @Override
    public void onExtractInitData(AdjustOperatingFragment.RefocusData refocusData) {
        // Integer division truncates, e.g. a stored focus X of 1023 becomes 255.
        refocusData.focusX = mPhotoInfoProvider.getFocusX() / 4;
        refocusData.focusY = mPhotoInfoProvider.getFocusY() / 4;
        int blurLevel = mPhotoInfoProvider.getBlurLevel();
        // A stored level of 45 is looked up as 44; a level still not found in the table falls back
        // to index 0.
        if (blurLevel == 45) {
            blurLevel = 44;
        }
        int currentIndex;
        currentIndex = findIndex(PortraitBokehMapping.getIntegerValue(getBokehMappingVersion()), blurLevel);
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        refocusData.currentIndex = currentIndex;
        refocusData.count = PortraitBokehMapping.getFValue(getBokehMappingVersion()).length;
        refocusData.scale = 0.25f;
    }

    @Override
    protected void prepareForExport(AdjustOperatingFragment.RefocusData refocusData) {
        // One ratio, taken from the widths only, scales both axes; e.g. 4000 / 1000 = 4 turns
        // focus (250, 130) into (1000, 520).
        float scale = 1.0f * mPhotoInfoProvider.getOriginBitmapWidth() / mPhotoInfoProvider.getProcessWidth();
        refocusData.focusX = Math.round(refocusData.focusX * scale);
        refocusData.focusY = Math.round(refocusData.focusY * scale);
        refocusData.scale = 1.0f;
    }
}

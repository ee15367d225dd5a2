/*
 * Adjust processor whose aperture steps come from PortraitBokehMapping, chosen by the photo's
 * bokeh mapping version. Initial data places the focus point at a quarter of the provider's
 * coordinates and sets scale to 0.25. processRefocus multiplies the mapped blur level by that
 * scale before calling DualPhotoJni. prepareForExport rescales the focus by the ratio of origin
 * width to process width and sets scale to 1, so a save after it uses the unscaled level.
 * processRefocusOnSave runs the same path on the origin image.
 */
package com.miui.extraphoto.refocus.function.adjuest.processor;

import com.miui.extraphoto.refocus.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.IPhotoInfoProvider;
import com.miui.extraphoto.refocus.algorithm.DualPhotoJni;
import com.miui.extraphoto.refocus.function.adjuest.config.PortraitBokehMapping;
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData;
import com.miui.extraphoto.refocus.model.NativeImage;
import com.miui.extraphoto.refocus.utils.RefocusDebugUtils;

import java.util.Locale;

public class ArcSoftAdjustProcessor extends AbstractAdjustProcessor {


    public ArcSoftAdjustProcessor(DualPhotoNativeContext dualPhotoNativeContext, IPhotoInfoProvider photoInfoProvider) {
        super(dualPhotoNativeContext, photoInfoProvider);
    }


    private int getBokehMappingVersion() {
        return mPhotoInfoProvider.getBokehMappingVersion();
    }

    public float[] getDisplayFValue() {
        return PortraitBokehMapping.getFValue(getBokehMappingVersion());
    }


    @Override
    public String getDisplayText(int index) {
        return String.valueOf(getDisplayFValue()[index]);
    }

    @Override
    public String generateStaticString(RefocusData refocusData) {
        return String.format(Locale.US, "%1.2f", getDisplayFValue()[refocusData.currentIndex]);
    }

    public void onExtractInitData(RefocusData refocusData) {
        // The division by 4 goes with the 0.25 scale stored below.
        refocusData.focusX = mPhotoInfoProvider.getFocusX() / 4;
        refocusData.focusY = mPhotoInfoProvider.getFocusY() / 4;

        int currentLevel = mPhotoInfoProvider.getBlurLevel();
        // A stored level of 45 is looked up as 44. A level that is not in the mapping falls back
        // to index 0.
        if (currentLevel == 45) currentLevel = 44;
        int index = findIndex(PortraitBokehMapping.getIntegerValue(getBokehMappingVersion()), currentLevel);
        refocusData.currentIndex = index < 0 ? 0 : index;
        refocusData.count = getDisplayFValue().length;
        // This is the preview scale. processRefocus multiplies the mapped level by it, and
        // prepareForExport resets it to 1.
        refocusData.scale = 0.25f;
    }

    @Override
    public void prepareForExport(RefocusData refocusData) {
        // Example: an origin width of 4000 and a process width of 1000 give a ratio of 4, so a
        // focus of 120 becomes 480.
        float ratio = (float) mPhotoInfoProvider.getOriginBitmapWidth() / (float) mPhotoInfoProvider.getProcessWidth();
        refocusData.focusX = Math.round(refocusData.focusX * ratio);
        refocusData.focusY = Math.round(refocusData.focusY * ratio);
        refocusData.scale = 1;
    }

    @Override
    public void processRefocus(NativeImage resultBitmap, NativeImage scaledBitmap, RefocusData refocusData) {
        // Does nothing when either image or the depth data is missing, so the caller gets no error
        // and resultBitmap is not written.
        if (resultBitmap != null && scaledBitmap != null && mDualPhotoNativeContext.getDepthData() != null) {
            // Example: a mapped value of 40 at scale 0.25 rounds to 10, and after prepareForExport
            // sets scale to 1 the same index passes 40.
            int blurLevel = Math.round(PortraitBokehMapping.getIntegerValue(getBokehMappingVersion())[refocusData.currentIndex] * refocusData.scale);
            RefocusDebugUtils.dumpBokehInfo(
                    scaledBitmap.width,
                    scaledBitmap.height,
                    mPhotoInfoProvider.getOriginBitmapWidth(),
                    mPhotoInfoProvider.getOriginBitmapHeight(),
                    (float) blurLevel, refocusData.focusX, refocusData.focusY, scaledBitmap, "input");
            DualPhotoJni.processRefocus(
                    resultBitmap.pointer,
                    scaledBitmap.pointer,
                    refocusData.focusX, refocusData.focusY,
                    blurLevel,
                    mPhotoInfoProvider.getShineLevel(),
                    mPhotoInfoProvider.getShineThreshold(),
                    mPhotoInfoProvider.getFilterId(),
                    mDualPhotoNativeContext.getDepthData().pointer,
                    mDualPhotoNativeContext.getDepthData().length,
                    0L, 0);
            RefocusDebugUtils.dumpBokehInfo(
                    resultBitmap.width,
                    resultBitmap.height,
                    mPhotoInfoProvider.getOriginBitmapWidth(),
                    mPhotoInfoProvider.getOriginBitmapHeight(),
                    (float) blurLevel, refocusData.focusX, refocusData.focusY, resultBitmap, "result");
        }


    }


    @Override
    public void processRefocusOnSave(NativeImage resultBitmap, NativeImage originBitmap, RefocusData refocusData) {
        processRefocus(resultBitmap, originBitmap, refocusData);
    }

    @Override
    public boolean isRefocusOff(RefocusData refocusData) {
        return false;
    }
}

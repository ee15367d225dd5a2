/*
 * Maps a 25-step slider index to an f-number that is used for display, for a saved-state string
 * and for the native soft-blur call, which also receives the provider's filter id. At init, the
 * provider's blur level picks the starting index through INTEGER_VALUE, and the focus point is
 * quartered. Before export, the focus is scaled up by the origin-to-process width ratio. Saving
 * reuses the preview routine, so both paths produce the same result.
 */
package com.miui.extraphoto.refocus.core.adjuest;

import android.util.Log;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.model.NativeImage;

import java.util.Locale;

class AdjustProcessorSoftEncrypted extends AdjustProcessor {
    private static final String TAG = "AdjustProcessorSoftEncrypted";

    /**
     * Slider positions run over this table, and count is set from its length, so any index passed
     * in must lie in 0..24.
     */
    private static final float[] F_VALUE = new float[]{
            1.0f, 1.1f, 1.2f, 1.4f,
            1.6f, 1.8f, 2.0f, 2.2f,
            2.5f, 2.8f, 3.2f, 3.5f,
            4.0f, 4.5f, 5.0f, 5.6f,
            6.3f, 7.1f, 8.0f, 9.0f,
            10.0f, 11.0f, 13.0f, 14.0f, 16.0f
    };

    /**
     * Runs parallel to F_VALUE: entry 6 holds blur level 50 and F_VALUE[6] is 2.0, so both tables
     * must keep the same length and order.
     */
    private static final int[] INTEGER_VALUE = new int[]{
            100, 90, 80, 60,
            57, 54, 50, 47,
            44, 40, 35, 30,
            25, 20, 15, 10,
            9, 8, 7, 6,
            5, 4, 3, 2, 0
    };

    AdjustProcessorSoftEncrypted(DualPhotoNativeContext dualPhotoNativeContext, PhotoInfoProvider photoInfoProvider) {
        super(dualPhotoNativeContext, photoInfoProvider);
    }

    @Override
    public String getDisplayText(int index) {
        return String.valueOf(F_VALUE[index]);
    }

    @Override
    public String generateStaticString(AdjustOperatingFragment.RefocusData data) {
        float value = F_VALUE[data.currentIndex];
        // Locale.US keeps a dot as the decimal separator, so index 8 gives soft_2.50 whatever the
        // device locale.
        return String.format(Locale.US, "soft_%1.2f", value);
    }

    @Override
    protected void onExtractInitData(AdjustOperatingFragment.RefocusData refocusData) {
        refocusData.focusX = mPhotoInfoProvider.getFocusX() / 4;
        refocusData.focusY = mPhotoInfoProvider.getFocusY() / 4;
        refocusData.count = F_VALUE.length;

        int blurLevel = mPhotoInfoProvider.getBlurLevel();
        int i = findIndex(INTEGER_VALUE, blurLevel);
        // A negative lookup result falls back to the first step, f/1.0.
        refocusData.currentIndex = i < 0 ? 0 : i;
    }

    @Override
    protected void prepareForExport(AdjustOperatingFragment.RefocusData refocusData) {
        int originWidth = mPhotoInfoProvider.getOriginBitmapWidth();
        int processWidth = mPhotoInfoProvider.getProcessWidth();

        // processWidth must be non-zero; with origin 4000 and process 1000 the scale is 4.0, and a
        // focus X of 250 becomes 1000.
        float scale = (float) originWidth / processWidth;
        refocusData.focusX = Math.round(refocusData.focusX * scale);
        refocusData.focusY = Math.round(refocusData.focusY * scale);
    }

    @Override
    public void processRefocus(NativeImage outImage, NativeImage grayImage, AdjustOperatingFragment.RefocusData data) {
        float value = F_VALUE[data.currentIndex];
        Log.d(TAG, String.format(Locale.US, "processRefocus " +
                "blurLevel : %f filter id : %d", value, mPhotoInfoProvider.getFilterId()));

        // The log above runs even when a missing image or depth buffer makes this call return
        // without output.
        if (outImage == null || grayImage == null || mDualPhotoNativeContext.getDepthData() == null) {
            return;
        }
        DualPhotoJni.processMiRefocus(outImage.pointer, grayImage.pointer, mDualPhotoNativeContext.getDepthData().pointer,
                value, mPhotoInfoProvider.getFilterId());
    }

    @Override
    public void processRefocusOnSave(NativeImage outImage, NativeImage grayImage, AdjustOperatingFragment.RefocusData data) {
        processRefocus(outImage, grayImage, data);
    }
}

/*
 * Drives a native refocus for portrait photos using two parallel 25-entry tables: F_VALUE supplies
 * the number shown and stored, and ALG_F_VALUE supplies the coarser value handed to the native
 * code. Preview calls create a native handle on first use and reuse it. The save path frees that
 * handle and runs a one-shot native call instead, and release frees it as well, so a later preview
 * call creates a new handle. Focus points are scaled down to process-width space at init and back
 * up before export.
 */
package com.miui.extraphoto.refocus.core.adjuest;

import android.util.Log;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.manager.MegviiDualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;

import java.util.Locale;

public class MegviiAdjustProcessor extends AdjustProcessor {
    private static final String TAG = "MegviiAdjustProcessor";

    public static int ALGORITHM_NAME_DEFAULT = 0;
    public static int ALGORITHM_NAME_MEGVII_PORTRAIT_GOOGLE = 1;

    private static final float[] F_VALUE = new float[]{
            1.0f, 1.1f, 1.2f, 1.4f,
            1.6f, 1.8f, 2.0f, 2.2f,
            2.5f, 2.8f, 3.2f, 3.5f,
            4.0f, 4.5f, 5.0f, 5.6f,
            6.3f, 7.1f, 8.0f, 9.0f,
            10.0f, 11.0f, 13.0f, 14.0f, 16.0f
    };

    /**
     * Groups neighbouring display steps onto fewer native values: indexes 8 to 10 show 2.5, 2.8
     * and 3.2, but all three send 2.8.
     */
    private static final float[] ALG_F_VALUE = new float[]{
            1f, 1f, 1.4f, 1.4f,
            1.4f, 2f, 2f, 2f,
            2.8f, 2.8f, 2.8f, 4f,
            4f, 4f, 5.6f, 5.6f,
            5.6f, 8.0f, 8.0f, 8.0f,
            11f, 11f, 11f, 16f, 16f
    };

    /**
     * Native refocus handle for preview calls; 0 means none is held, and it is set back to 0 after
     * each release.
     */
    private long mHandler;

    MegviiAdjustProcessor(DualPhotoNativeContext dualPhotoNativeContext, PhotoInfoProvider photoInfoProvider) {
        super(dualPhotoNativeContext, photoInfoProvider);
    }

    @Override
    public String getDisplayText(int index) {
        return String.valueOf(F_VALUE[index]);
    }

    @Override
    public String generateStaticString(AdjustOperatingFragment.RefocusData data) {
        float value = F_VALUE[data.currentIndex];
        return String.format(Locale.US, "%1.2f", value);
    }

    @Override
    public void onExtractInitData(AdjustOperatingFragment.RefocusData refocusData) {
        int originWidth = mPhotoInfoProvider.getOriginBitmapWidth();
        int processWidth = mPhotoInfoProvider.getProcessWidth();

        float scale = (float) originWidth / processWidth;
        // Truncates into process space: origin 4000 over process 1000 gives a scale of 4.0, so
        // focus X 1234 becomes 308, and export later turns it into 1232.
        refocusData.focusX = (int) (mPhotoInfoProvider.getFocusX() / scale);
        refocusData.focusY = (int) (mPhotoInfoProvider.getFocusY() / scale);

        int blurLevel = mPhotoInfoProvider.getBlurLevel();
        int i = findFValueIndex(blurLevel);
        if (i < 0) {
            i = 0;
        }
        Log.d(TAG, String.format("blur level %d, fvalue %f," +
                "alg fvalue %f", blurLevel, F_VALUE[i], ALG_F_VALUE[i]));
        refocusData.currentIndex = i;
        refocusData.count = F_VALUE.length;
    }

    public static int findFValueIndex(int value) {
        // The blur level is read as ten times the f-number: 28 becomes 2.8f, which equals
        // F_VALUE[9] exactly. A level of 30 gives 3.0, which has no entry, so -1 is returned and
        // init falls back to index 0.
        float fValue = value / 10f;
        for (int i = 0; i < F_VALUE.length; i++) {
            if (Float.compare(F_VALUE[i], fValue) == 0) return i;
        }
        return -1;
    }

    @Override
    protected void prepareForExport(AdjustOperatingFragment.RefocusData refocusData) {
        int originWidth = mPhotoInfoProvider.getOriginBitmapWidth();
        int processWidth = mPhotoInfoProvider.getProcessWidth();

        float scale = (float) originWidth / processWidth;
        refocusData.focusX = Math.round(refocusData.focusX * scale);
        refocusData.focusY = Math.round(refocusData.focusY * scale);
    }

    @Override
    public void processRefocus(NativeImage outImage, NativeImage colorImage, AdjustOperatingFragment.RefocusData data) {
        if (outImage == null || colorImage == null || mDualPhotoNativeContext.getDepthData() == null)
            return;

        float fvalue = algFValue(data.currentIndex);

        // Created on the first preview call and kept for later ones until the save path or release
        // frees it.
        if (mHandler == 0L) {
            mHandler = MegviiDualPhotoJni.initRefocus();
        }

        int algorithmName = getPortraitType(mPhotoInfoProvider.getPortraitType());

        MegviiDualPhotoJni.processRefocusWidthHandle(
                mHandler, outImage.pointer, colorImage.pointer,
                mDualPhotoNativeContext.getDepthData().pointer, mDualPhotoNativeContext.getDepthData().length,
                data.focusX, data.focusY, fvalue,
                mPhotoInfoProvider.getDepthWidth(), mPhotoInfoProvider.getDepthHeight(), algorithmName
        );
    }

    @Override
    public void processRefocusOnSave(NativeImage outImage, NativeImage colorImage, AdjustOperatingFragment.RefocusData data) {
        // Freeing the preview handle before the one-shot native call means the next preview call
        // starts from a new handle. This path has no null checks, so callers must pass non-null
        // images and depth data.
        if (mHandler != 0L) {
            MegviiDualPhotoJni.releaseRefocus(mHandler);
            mHandler = 0L;
        }

        float fvalue = algFValue(data.currentIndex);

        int algorithmName = getPortraitType(mPhotoInfoProvider.getPortraitType());

        MegviiDualPhotoJni.processRefocus(
                outImage.pointer, colorImage.pointer,
                mDualPhotoNativeContext.getDepthData().pointer, mDualPhotoNativeContext.getDepthData().length,
                data.focusX, data.focusY, fvalue,
                mPhotoInfoProvider.getDepthWidth(), mPhotoInfoProvider.getDepthHeight(), algorithmName
        );
    }

    @Override
    public void release() {
        super.release();
        if (mHandler != 0) {
            MegviiDualPhotoJni.releaseRefocus(mHandler);
            mHandler = 0L;
        }
    }

    public static float algFValue(int index) {
        return ALG_F_VALUE[index];
    }

    public static int getPortraitType(String typeString) {
        // Switching on a null string throws NullPointerException, so the provider must supply a
        // non-null type; any value other than megvii_portrait_google selects the default
        // algorithm.
        switch (typeString) {
            case "megvii_portrait_google":
                return ALGORITHM_NAME_MEGVII_PORTRAIT_GOOGLE;
            default:
                return ALGORITHM_NAME_DEFAULT;
        }
    }
}

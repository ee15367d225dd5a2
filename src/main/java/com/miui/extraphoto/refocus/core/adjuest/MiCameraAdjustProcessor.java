/*
 * Runs a native refocus in which a 25-step slider index selects both a displayed f-number and an
 * integer strength equal to the index. Preview calls build a native handle on first use from the
 * camera profile and the origin image size, then reuse it. The save path frees that handle and
 * calls a one-shot routine sized from the gray image. Focus is moved into process-width space at
 * init and back to origin space before export.
 */
package com.miui.extraphoto.refocus.core.adjuest;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.manager.MiDualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;

import java.util.Locale;

public class MiCameraAdjustProcessor extends AdjustProcessor {
    private static final String TAG = "AdjustProcessor";

    private static final float[] F_VALUE = new float[]{
            1.0f, 1.1f, 1.2f, 1.4f,
            1.6f, 1.8f, 2.0f, 2.2f,
            2.5f, 2.8f, 3.2f, 3.5f,
            4.0f, 4.5f, 5.0f, 5.6f,
            6.3f, 7.1f, 8.0f, 9.0f,
            10.0f, 11.0f, 13.0f, 14.0f, 16.0f
    };

    /**
     * Holds 0 to 24, so each entry equals its own index; blur level 7 picks index 7, which is
     * shown as 2.2, and that same 7 is sent as the strength.
     */
    private static final int[] INTEGER_VALUE = new int[]{
            0, 1, 2, 3, 4,
            5, 6, 7, 8, 9,
            10, 11, 12, 13, 14,
            15, 16, 17, 18, 19,
            20, 21, 22, 23, 24
    };

    /**
     * Preview handle; 0 means none is held, and both the save path and release set it back to 0
     * after freeing it.
     */
    private long mHandler;

    MiCameraAdjustProcessor(DualPhotoNativeContext dualPhotoNativeContext, PhotoInfoProvider photoInfoProvider) {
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
        // Truncates into process space, so after export the point can land up to one scale step
        // away from the provider's point: with a scale of 4.0, 1234 becomes 308 and comes back as
        // 1232.
        refocusData.focusX = (int) (mPhotoInfoProvider.getFocusX() / scale);
        refocusData.focusY = (int) (mPhotoInfoProvider.getFocusY() / scale);

        int blurLevel = mPhotoInfoProvider.getBlurLevel();
        int i = findIndex(INTEGER_VALUE, blurLevel);
        // A negative lookup result falls back to index 0, which is shown as 1.0.
        refocusData.currentIndex = i < 0 ? 0 : i;
        refocusData.count = F_VALUE.length;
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
    public void processRefocus(NativeImage outImage, NativeImage grayImage, AdjustOperatingFragment.RefocusData data) {
        // The origin image is checked as well, because building the handle below reads its width
        // and height.
        if (outImage == null || grayImage == null ||
                mDualPhotoNativeContext == null ||
                mDualPhotoNativeContext.getOriginImage() == null ||
                mDualPhotoNativeContext.getDepthData() == null) {
            return;
        }
        int af = INTEGER_VALUE[data.currentIndex];

        if (mHandler == 0L) {
            // The handle is built with the flag true and the origin image size, whereas the save
            // path passes false and the gray image size.
            mHandler = MiDualPhotoJni.initMiCameraRefocus(
                    mPhotoInfoProvider.getProfile(), true,
                    mDualPhotoNativeContext.getOriginImage().width, mDualPhotoNativeContext.getOriginImage().height
            );
        }

        MiDualPhotoJni.processMiCameraRefocusWidthHandle(mHandler, outImage.pointer, grayImage.pointer,
                0L, 0L,
                data.focusX, data.focusY,
                mPhotoInfoProvider.getAfCode(), af,
                mPhotoInfoProvider.getISO(), mPhotoInfoProvider.getTOF(),
                mDualPhotoNativeContext.getDepthData().pointer, mDualPhotoNativeContext.getDepthData().length
        );
    }

    @Override
    public void processRefocusOnSave(NativeImage outImage, NativeImage grayImage, AdjustOperatingFragment.RefocusData data) {
        // Freeing the preview handle first means the next preview call rebuilds it. This path has
        // no null checks, so callers must pass non-null images and depth data.
        if (mHandler != 0L) {
            MiDualPhotoJni.releaseMiCameraRefocus(mHandler);
            mHandler = 0L;
        }

        int af = INTEGER_VALUE[data.currentIndex];
        MiDualPhotoJni.processMiCameraRefocus(mPhotoInfoProvider.getProfile(), false, grayImage.width, grayImage.height,
                outImage.pointer,
                grayImage.pointer,
                0L,
                0L,
                data.focusX,
                data.focusY,
                mPhotoInfoProvider.getAfCode(),
                af,
                mPhotoInfoProvider.getISO(),
                mPhotoInfoProvider.getTOF(),
                mDualPhotoNativeContext.getDepthData().pointer,
                mDualPhotoNativeContext.getDepthData().length);
    }

    @Override
    public void release() {
        super.release();
        // Zeroing after freeing stops a second release call from freeing the same handle again.
        if (mHandler != 0) {
            MiDualPhotoJni.releaseMiCameraRefocus(mHandler);
            mHandler = 0L;
        }
    }
}

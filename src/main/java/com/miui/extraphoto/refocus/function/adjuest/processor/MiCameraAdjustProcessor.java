/*
 * Adjust processor that drives a MiCamera bokeh engine through a native handle. Initial data turns
 * the stored blur level and focus point into a selection index and process-space coordinates.
 * processRefocus maps that index through INTEGER_VALUE and renders the preview; it creates the
 * handle on first use and reuses it afterwards. processRefocusOnSave works on the full-size origin
 * image with a fresh handle and destroys it before returning, so the next preview creates a new
 * one. Display text comes from the provider's apertures when it has any, otherwise from the
 * built-in F_VALUE table.
 */
package com.miui.extraphoto.refocus.function.adjuest.processor;

import android.util.Log;

import com.miui.extraphoto.refocus.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.IPhotoInfoProvider;
import com.miui.extraphoto.refocus.config.RefocusAccessUtils;
import com.miui.extraphoto.refocus.function.adjuest.mi_camera.AbstractMiCameraProcessor;
import com.miui.extraphoto.refocus.function.adjuest.mi_camera.MiCameraBokehCompatProcessor;
import com.miui.extraphoto.refocus.function.adjuest.mi_camera.MiCameraBokehProcessor;
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData;
import com.miui.extraphoto.refocus.model.NativeImage;
import com.miui.extraphoto.refocus.utils.RefocusDebugUtils;

import java.util.Locale;

public class MiCameraAdjustProcessor extends AbstractAdjustProcessor {

    private static final float[] F_VALUE =
            {
                    1.0f,
                    1.1f,
                    1.2f,
                    1.4f,
                    1.6f,
                    1.8f,
                    2.0f,
                    2.2f,
                    2.5f,
                    2.8f,
                    3.2f,
                    3.5f,
                    4.0f,
                    4.5f,
                    5.0f,
                    5.6f,
                    6.3f,
                    7.1f,
                    8.0f,
                    9.0f,
                    10.0f,
                    11.0f,
                    13.0f,
                    14.0f,
                    16.0f,
            };

    /**
     * Maps a selection index to an algorithm value. Positions 0 to 24 map to themselves and
     * position 25 maps to 1000, giving one entry more than F_VALUE.
     */
    private static final int[] INTEGER_VALUE =
            {
                    0, 1, 2, 3, 4, 5, 6, 7,
                    8, 9, 10, 11, 12, 13, 14,
                    15, 16, 17, 18, 19, 20,
                    21, 22, 23, 24, 1000
            };

    /**
     * Chosen once in the constructor and used for every init, process and destroy call on
     * mHandler.
     */
    private AbstractMiCameraProcessor mMiPortraitProcess;
    /**
     * Native handle returned by initWhenLaunch. A value of 0 means no handle exists, and
     * processRefocus and release both test for it.
     */
    private long mHandler;

    public MiCameraAdjustProcessor(DualPhotoNativeContext dualPhotoNativeContext, IPhotoInfoProvider photoInfoProvider) {
        super(dualPhotoNativeContext, photoInfoProvider);
        // MiCameraBokehProcessor is used only when the provider reports the same bokeh algorithm
        // and RefocusAccessUtils allows the camera library. In every other case the compat
        // processor is used.
        mMiPortraitProcess = photoInfoProvider.useSameBokehAlgo() && RefocusAccessUtils.useCameraLibrary() ?
                new MiCameraBokehProcessor() : new MiCameraBokehCompatProcessor();
    }


    public float[] getDisplayFValue() {
        if (mPhotoInfoProvider.getApertures().length > 0) {
            return mPhotoInfoProvider.getApertures();
        } else {
            return F_VALUE;
        }
    }

    @Override
    public String getDisplayText(int index) {
        return String.valueOf(getDisplayFValue()[index]);
    }

    @Override
    public String generateStaticString(RefocusData refocusData) {
        return String.format(Locale.US, "%1.2f", getDisplayFValue()[refocusData.currentIndex]);
    }


    @Override
    public void onExtractInitData(RefocusData refocusData) {
        float ratio = (float) mPhotoInfoProvider.getOriginBitmapWidth() / (float) mPhotoInfoProvider.getProcessWidth();
        // Converts the provider's focus from origin-width to process-width coordinates; for
        // example, a ratio of 4 turns 2000 into 500. prepareForExport multiplies by the same ratio
        // to undo this.
        refocusData.focusX = (int) (mPhotoInfoProvider.getFocusX() / ratio);
        refocusData.focusY = (int) (mPhotoInfoProvider.getFocusY() / ratio);
        int currentLevel = mPhotoInfoProvider.getBlurLevel();
        // INTEGER_VALUE maps 0 to 24 to themselves, so a level in that range is its own index,
        // level 1000 gives index 25, and any other level gives -1.
        int index = findIndex(INTEGER_VALUE, currentLevel);
        if (index < 0) {
            Log.e("AdjustProcessor", "cannot find fvalue");
            index = 0;
        } else if (index >= getDisplayFValue().length) {
            index = getDisplayFValue().length - 1;
        }
        // Logged after clamping, so the read from the display array stays within bounds.
        Log.d("AdjustProcessor", String.format("blur level %d, index %d, fvalue(size:%d, value:%f); alg fvalue(size:%d, value:%d)", currentLevel, index, getDisplayFValue().length, getDisplayFValue()[index], INTEGER_VALUE.length, algFValue(index)));
        refocusData.currentIndex = index;
        refocusData.count = getDisplayFValue().length;
    }

    @Override
    public void prepareForExport(RefocusData refocusData) {
        float ratio = (float) mPhotoInfoProvider.getOriginBitmapWidth() / (float) mPhotoInfoProvider.getProcessWidth();
        refocusData.focusX = Math.round(refocusData.focusX * ratio);
        refocusData.focusY = Math.round(refocusData.focusY * ratio);
    }

    @Override
    public void processRefocus(NativeImage resultBitmap, NativeImage scaledBitmap, RefocusData refocusData) {
        // Returns without rendering when either image, the context, its origin image or the depth
        // data is missing, before any handle is created.
        if (resultBitmap == null || scaledBitmap == null
                || mDualPhotoNativeContext == null || mDualPhotoNativeContext.getOriginImage() == null || mDualPhotoNativeContext.getDepthData() == null) {
            return;
        }

        // For indexes 0 to 24 this is the index itself, and the clamp in algFValue handles
        // anything outside 0 to 25.
        int fValue = algFValue(refocusData.currentIndex);

        // The handle is sized from the origin image, not from the scaled preview. It is kept
        // across preview calls until release.
        if (mHandler == 0) {
            mHandler = mMiPortraitProcess.initWhenLaunch(
                    mPhotoInfoProvider.getProfile(),
                    true,
                    mDualPhotoNativeContext.getOriginImage().width,
                    mDualPhotoNativeContext.getOriginImage().height,
                    mPhotoInfoProvider.bokehLensMode(),
                    mDualPhotoNativeContext.getOriginGainmap());
        }

        // Each render is bracketed by dumpBokehInfo calls tagged input and result, which carry the
        // same value and focus point.
        RefocusDebugUtils.dumpBokehInfo(
                scaledBitmap.width,
                scaledBitmap.height,
                mPhotoInfoProvider.getOriginBitmapWidth(),
                mPhotoInfoProvider.getOriginBitmapHeight(),
                (float) fValue, refocusData.focusX, refocusData.focusY, scaledBitmap, "input");
        mMiPortraitProcess.processWithHandle(
                mHandler,
                resultBitmap.pointer,
                scaledBitmap.pointer,
                refocusData.focusX, refocusData.focusY,
                mPhotoInfoProvider.getAfCode(),
                fValue,
                mPhotoInfoProvider.getISO(),
                mPhotoInfoProvider.getTOF(),
                mDualPhotoNativeContext.getDepthData().pointer,
                mDualPhotoNativeContext.getDepthData().length,
                mPhotoInfoProvider.getOriginBitmapWidth(),
                mPhotoInfoProvider.getOriginBitmapHeight(),
                refocusData.userTouch,
                mPhotoInfoProvider.isXDRPhoto(),
                mDualPhotoNativeContext.getOriginGainmap(), mDualPhotoNativeContext.getEffectGainmap());

        RefocusDebugUtils.dumpBokehInfo(
                resultBitmap.width,
                resultBitmap.height,
                mPhotoInfoProvider.getOriginBitmapWidth(),
                mPhotoInfoProvider.getOriginBitmapHeight(),
                (float) fValue, refocusData.focusX, refocusData.focusY, resultBitmap, "result");
    }

    /**
     * Clamps like the Megvii version: index 26 reads 1000 and index -1 reads 0.
     */
    public static int algFValue(int index) {
        if (index >= INTEGER_VALUE.length) {
            index = INTEGER_VALUE.length - 1;
        } else if (index < 0) {
            index = 0;
        }
        return INTEGER_VALUE[index];
    }


    @Override
    public void processRefocusOnSave(NativeImage resultBitmap, NativeImage originBitmap, RefocusData refocusData) {
        // Destroys any preview handle first so the save gets its own. Both images, the origin
        // image and the depth data must be present, because none of them is checked here.
        release();
        int fValue = algFValue(refocusData.currentIndex);
        // Initialised with the same profile, origin size, lens mode and gain map as the preview
        // handle.
        mHandler = mMiPortraitProcess.initWhenLaunch(mPhotoInfoProvider.getProfile(), true, mDualPhotoNativeContext.getOriginImage().width, mDualPhotoNativeContext.getOriginImage().height, mPhotoInfoProvider.bokehLensMode(), mDualPhotoNativeContext.getOriginGainmap());
        RefocusDebugUtils.dumpBokehInfo(
                originBitmap.width,
                originBitmap.height,
                mPhotoInfoProvider.getOriginBitmapWidth(),
                mPhotoInfoProvider.getOriginBitmapHeight(),
                (float) fValue, refocusData.focusX, refocusData.focusY, originBitmap, "input");
        mMiPortraitProcess.processWithHandle(mHandler, resultBitmap.pointer, originBitmap.pointer, refocusData.focusX, refocusData.focusY, mPhotoInfoProvider.getAfCode(), fValue, mPhotoInfoProvider.getISO(), mPhotoInfoProvider.getTOF(), mDualPhotoNativeContext.getDepthData().pointer, mDualPhotoNativeContext.getDepthData().length, mPhotoInfoProvider.getOriginBitmapWidth(), mPhotoInfoProvider.getOriginBitmapHeight(), refocusData.userTouch, mPhotoInfoProvider.isXDRPhoto(), mDualPhotoNativeContext.getOriginGainmap(), mDualPhotoNativeContext.getEffectGainmap());
        RefocusDebugUtils.dumpBokehInfo(
                resultBitmap.width,
                resultBitmap.height,
                mPhotoInfoProvider.getOriginBitmapWidth(),
                mPhotoInfoProvider.getOriginBitmapHeight(),
                (float) fValue, refocusData.focusX, refocusData.focusY, resultBitmap, "result");
        // Destroying the save handle leaves mHandler at 0, so the next processRefocus initialises
        // a new one.
        release();
    }

    @Override
    public void release() {
        super.release();
        // The guard means repeated calls, including the two in processRefocusOnSave, destroy a
        // given handle only once.
        if (mHandler != 0) {
            mMiPortraitProcess.destroyWhenClose(mHandler);
            mHandler = 0;
        }
    }

    @Override
    public boolean isRefocusOff(RefocusData refocusData) {
        return false;
    }
}

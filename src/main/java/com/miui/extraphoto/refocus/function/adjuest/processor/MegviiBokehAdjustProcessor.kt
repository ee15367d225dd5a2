/*
 * Runs Megvii bokeh refocus in two modes. The interactive preview creates the native APIs lazily,
 * then initializes native refocus state once with the output, source and depth buffers. After
 * that, each preview call renders with only a focus point and an aperture. The save path tears
 * down that preview state and runs a single processRefocus call that carries every buffer. The two
 * success flags are shared between these paths and release(). Because saving clears initSuccess,
 * the next preview call initializes again.
 */
package com.miui.extraphoto.refocus.function.adjuest.processor

import android.util.Log
import com.miui.extraphoto.refocus.DualPhotoNativeContext
import com.miui.extraphoto.refocus.IPhotoInfoProvider
import com.miui.extraphoto.refocus.algorithm.MegviiBokehJni
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData
import com.miui.extraphoto.refocus.model.NativeImage
import com.miui.extraphoto.refocus.utils.RefocusDebugUtils

class MegviiBokehAdjustProcessor(context: DualPhotoNativeContext, photoProvider: IPhotoInfoProvider) :
    MegviiAdjustProcessor(context, photoProvider) {
    companion object {
        private const val TAG = "MegviiBokehAdjustProcessor"
    }

    /**
     * True once native refocus state holds the buffers from the first successful preview. Saving
     * clears it so the next preview starts over.
     */
    private var initSuccess = false
    /**
     * Stores the result of createApis. While it stays false, every preview or save call tries
     * again.
     */
    private var mCreateApisSuccess = false

    override fun processRefocus(bitmap: NativeImage?, originBitmap: NativeImage?, data: RefocusData) {
        // Without depth data the preview does nothing and leaves the bitmap as it is.
        if (bitmap == null || originBitmap == null || mDualPhotoNativeContext.depthData == null) {
            return
        }
        val algFNumber = algFValue(data.currentIndex)
        val fNumberOptionIndex = getPortraitType(mPhotoInfoProvider.portraitType)
        if (!mCreateApisSuccess) {
            mCreateApisSuccess = MegviiBokehJni.createApis()
        }
        if (!mCreateApisSuccess) {
            Log.e(TAG, "apis not available")
            return
        }
        // Initialization runs only on the first call after creation or a save. Later calls send
        // only focus and aperture, so the native side keeps working on the buffers registered
        // here.
        if (!initSuccess) {
            initSuccess = MegviiBokehJni.initRefocus(
                bitmap.pointer,
                originBitmap.pointer,
                mDualPhotoNativeContext.depthData!!.pointer,
                mDualPhotoNativeContext.depthData!!.length,
                mPhotoInfoProvider.depthWidth,
                mPhotoInfoProvider.depthHeight,
                fNumberOptionIndex
            )
        }
        // Input and result are dumped around the native call so the two can be compared for the
        // same focus and aperture.
        RefocusDebugUtils.dumpBokehInfo(
            originBitmap.width,
            originBitmap.height,
            mPhotoInfoProvider.originBitmapWidth,
            mPhotoInfoProvider.originBitmapHeight,
            algFNumber,
            data.focusX,
            data.focusY,
            originBitmap,
            "input"
        )
        // If initialization failed, nothing is rendered, yet the unchanged bitmap is still dumped
        // as the result.
        if (initSuccess) {
            MegviiBokehJni.processRefocusWidthHandle(data.focusX, data.focusY, algFNumber)
        }
        RefocusDebugUtils.dumpBokehInfo(
            bitmap.width,
            bitmap.height,
            mPhotoInfoProvider.originBitmapWidth,
            mPhotoInfoProvider.originBitmapHeight,
            algFNumber,
            data.focusX,
            data.focusY,
            bitmap,
            "result"
        )
    }

    /**
     * Export needs depth data to be present, because it is dereferenced without a check. If the
     * APIs already exist, the preview state is released first. Otherwise creation is tried here,
     * and the native call is skipped if it fails.
     */
    override fun processRefocusOnSave(bitmap: NativeImage, originBitmap: NativeImage, data: RefocusData) {
        if (mCreateApisSuccess) {
            MegviiBokehJni.releaseRefocus()
            initSuccess = false
        } else {
            mCreateApisSuccess = MegviiBokehJni.createApis()
        }
        val algFNumber = algFValue(data.currentIndex)
        val fNumberOptionIndex = getPortraitType(mPhotoInfoProvider.portraitType)
        RefocusDebugUtils.dumpBokehInfo(
            originBitmap.width,
            originBitmap.height,
            mPhotoInfoProvider.originBitmapWidth,
            mPhotoInfoProvider.originBitmapHeight,
            algFNumber,
            data.focusX,
            data.focusY,
            originBitmap,
            "input"
        )
        if (mCreateApisSuccess) {
            MegviiBokehJni.processRefocus(
                bitmap.pointer,
                originBitmap.pointer,
                mDualPhotoNativeContext.depthData!!.pointer,
                mDualPhotoNativeContext.depthData!!.length,
                data.focusX,
                data.focusY,
                algFNumber,
                mPhotoInfoProvider.depthWidth,
                mPhotoInfoProvider.depthHeight,
                fNumberOptionIndex
            )
        }
        RefocusDebugUtils.dumpBokehInfo(
            bitmap.width,
            bitmap.height,
            mPhotoInfoProvider.originBitmapWidth,
            mPhotoInfoProvider.originBitmapHeight,
            algFNumber,
            data.focusX,
            data.focusY,
            bitmap,
            "result"
        )
    }

    /**
     * Native release happens only when the APIs were created, since there is nothing to free
     * otherwise.
     */
    override fun release() {
        super.release()
        if (mCreateApisSuccess) {
            MegviiBokehJni.releaseRefocus()
        }
    }
}

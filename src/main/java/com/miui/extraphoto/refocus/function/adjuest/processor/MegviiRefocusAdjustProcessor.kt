/*
 * Runs Megvii dual-photo refocus through a native handle. The value 0 in mHandler means no native
 * instance exists. The interactive preview creates the handle on first use and reuses it
 * afterwards, passing the output, source and depth buffers on every call together with focus and
 * aperture. Export first frees the preview handle, then calls the stateless processRefocus, which
 * takes all buffers in one call. release() frees the handle too, and zeroing after each release
 * keeps the save path and release() from freeing the same handle twice.
 */
package com.miui.extraphoto.refocus.function.adjuest.processor

import com.miui.extraphoto.refocus.DualPhotoNativeContext
import com.miui.extraphoto.refocus.IPhotoInfoProvider
import com.miui.extraphoto.refocus.algorithm.MegviiDualPhotoJni
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData
import com.miui.extraphoto.refocus.model.NativeImage
import com.miui.extraphoto.refocus.utils.RefocusDebugUtils

class MegviiRefocusAdjustProcessor(context: DualPhotoNativeContext, photoProvider: IPhotoInfoProvider) :
    MegviiAdjustProcessor(context, photoProvider) {
    companion object

    /**
     * Holds the native refocus instance, where 0 means none. If initRefocus returns 0, the next
     * preview call tries again.
     */
    private var mHandler: Long = 0

    override fun processRefocus(bitmap: NativeImage?, originBitmap: NativeImage?, data: RefocusData) {
        // Any missing buffer or missing depth data makes the preview a silent no-op.
        if (originBitmap == null || bitmap == null || mDualPhotoNativeContext.depthData == null) {
            return
        }
        val algFNumber = algFValue(data.currentIndex)
        if (mHandler == 0L) {
            mHandler = MegviiDualPhotoJni.initRefocus()
        }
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
        // Every call passes all buffers again, so a preview never depends on buffers from an
        // earlier call.
        MegviiDualPhotoJni.processRefocusWidthHandle(
            mHandler,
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

    override fun processRefocusOnSave(bitmap: NativeImage, originBitmap: NativeImage, data: RefocusData) {
        // Dropping the preview handle before export means the next preview call builds a fresh
        // instance.
        if (mHandler != 0L) {
            MegviiDualPhotoJni.releaseRefocus(mHandler)
            mHandler = 0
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
            "input",
        )
        // This call uses no handle, so export works without any state left by the preview. Depth
        // data must be present, because it is dereferenced without a check.
        MegviiDualPhotoJni.processRefocus(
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
        RefocusDebugUtils.dumpBokehInfo(
            bitmap.width,
            bitmap.height,
            mPhotoInfoProvider.originBitmapWidth,
            mPhotoInfoProvider.originBitmapHeight,
            algFNumber,
            data.focusX,
            data.focusY,
            bitmap,
            "result",
        )
    }

    /**
     * Both the save path and this method release the handle; resetting it to 0 lets only the first
     * of them free it.
     */
    override fun release() {
        super.release()
        if (mHandler != 0L) {
            MegviiDualPhotoJni.releaseRefocus(mHandler)
            mHandler = 0
        }
    }
}

/*
 * Drives single-camera Megvii bokeh. The constructor picks one of two JNI backends and keeps it
 * for the object's lifetime. The slider index is mapped two ways: to a display f-number from the
 * provider's apertures or F_VALUE, and to an algorithm f-number from ALG_F_VALUE. Focus points are
 * scaled down to processing coordinates on extract and back up on export. realRefocus lazily opens
 * a native handle and binds the image, depth map and original gainmap to it once; later calls send
 * only the output buffer, focus and aperture. Saving releases the handle before and after
 * rendering, so export runs on a fresh handle and leaves none open.
 */
package com.miui.extraphoto.refocus.function.adjuest.processor

import android.util.Log
import com.miui.extraphoto.common.utils.MathUtils
import com.miui.extraphoto.refocus.DualPhotoNativeContext
import com.miui.extraphoto.refocus.IPhotoInfoProvider
import com.miui.extraphoto.refocus.config.RefocusAccessUtils
import com.miui.extraphoto.refocus.function.adjuest.megvii_single.AbstractMegviiSingleJniProcessor
import com.miui.extraphoto.refocus.function.adjuest.megvii_single.MegviiSingleBokehCompatProcessor
import com.miui.extraphoto.refocus.function.adjuest.megvii_single.MegviiSingleBokehProcessor
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData
import com.miui.extraphoto.refocus.model.NativeImage
import com.miui.extraphoto.refocus.utils.RefocusDebugUtils
import java.util.Locale
import kotlin.math.roundToInt

class MegviiSingleAdjustProcessor(dualPhotoNativeContext: DualPhotoNativeContext, photoInfoProvider: IPhotoInfoProvider) :
    AbstractAdjustProcessor(dualPhotoNativeContext, photoInfoProvider) {
    /**
     * Holds the native handle, where -1 means none. The backend's init also reports failure as -1.
     */
    private var mHandler: Long = -1
    private var mJniProcess: AbstractMegviiSingleJniProcessor? = null

    init {
        // The library-specific backend is used only when both checks pass; in every other case the
        // compat backend is chosen.
        mJniProcess = if (photoInfoProvider.useSameBokehAlgo() && RefocusAccessUtils.useAncSingleBokehLibrary()) {
            MegviiSingleBokehProcessor()
        } else {
            MegviiSingleBokehCompatProcessor()
        }
    }

    /**
     * Apertures supplied by the provider replace the default table whenever they are non-empty, so
     * slider length and labels follow the photo.
     */
    fun getDisplayFValue(): FloatArray {
        return if (mPhotoInfoProvider.apertures.isNotEmpty()) {
            mPhotoInfoProvider.apertures
        } else {
            F_VALUE
        }
    }

    override fun getDisplayText(progress: Int): String {
        // The progress value must be a valid index into the display table, because no clamping
        // happens here.
        return getDisplayFValue()[progress].toString()
    }

    override fun generateStaticString(data: RefocusData?): String {
        return if (data != null) {
            // Locale.US keeps a period as the decimal mark, and the format always shows two
            // decimals, for example 1.4 becomes "1.40".
            String.format(Locale.US, "%1.2f", getDisplayFValue()[data.currentIndex])
        } else {
            ""
        }
    }

    override fun onExtractInitData(photoData: RefocusData?) {
        if (photoData == null) {
            return
        }
        // Example: an original width of 4000 and a process width of 1000 give a ratio of 4.0, so a
        // stored focusX of 2000 becomes 500.
        val zoomRatio = mPhotoInfoProvider.originBitmapWidth / mPhotoInfoProvider.processWidth.toFloat()
        photoData.focusX = (mPhotoInfoProvider.focusX / zoomRatio).toInt()
        photoData.focusY = (mPhotoInfoProvider.focusY / zoomRatio).toInt()
        // blurLevel is stored in tenths, so a level of 14 matches 1.4. A level that matches no
        // entry falls back to index 0 with an error log.
        var index = findFValueIndex(mPhotoInfoProvider.blurLevel)
        if (index < 0) {
            Log.e("MegviiSingleAdjust", "cannot find fvalue")
            index = 0
        }
        Log.d(
            "MegviiSingleAdjust",
            "fvalue(size:${getDisplayFValue().size} value:${getDisplayFValue()[index]}), " +
                    "algFvalue(size:${ALG_F_VALUE.size} value:${algFValue(index)})"
        )
        photoData.currentIndex = index
        // The slider count comes from the display table, which can differ in length from
        // ALG_F_VALUE; algFValue clamps for that.
        photoData.count = getDisplayFValue().size
    }

    private fun findFValueIndex(level: Int) = getDisplayFValue().indexOfFirst { it == level.toFloat() / 10 }

    /**
     * This reverses onExtractInitData, rounding rather than truncating; with a ratio of 4.0,
     * focusX 500 becomes 2000.
     */
    override fun prepareForExport(photoData: RefocusData?) {
        if (photoData == null) {
            return
        }
        val zoomRatio = mPhotoInfoProvider.originBitmapWidth / mPhotoInfoProvider.processWidth.toFloat()
        photoData.focusX = (photoData.focusX * zoomRatio).roundToInt()
        photoData.focusY = (photoData.focusY * zoomRatio).roundToInt()
    }

    /**
     * Out-of-range indices are clamped: 30 maps to the last entry, 1000f, and -3 maps to 1f.
     */
    private fun algFValue(index: Int): Float {
        var tmpIndex = index
        if (tmpIndex >= ALG_F_VALUE.size) {
            tmpIndex = ALG_F_VALUE.size - 1
        } else if (tmpIndex < 0) {
            tmpIndex = 0
        }
        return ALG_F_VALUE[tmpIndex]
    }

    override fun processRefocus(bitmap: NativeImage?, originBitmap: NativeImage?, data: RefocusData?) {
        realRefocus(bitmap, originBitmap, data)
    }

    /**
     * The first release drops the handle bound to the preview images, so export binds the buffers
     * passed here. The second release frees the export handle.
     */
    override fun processRefocusOnSave(bitmap: NativeImage?, originBitmap: NativeImage?, data: RefocusData?) {
        release()
        realRefocus(bitmap, originBitmap, data)
        release()
    }

    private fun realRefocus(bitmap: NativeImage?, originBitmap: NativeImage?, data: RefocusData?) {
        // Any missing input, depth data or backend makes this a silent no-op.
        if (originBitmap == null || bitmap == null || mDualPhotoNativeContext.depthData == null || data == null || mJniProcess == null) {
            return
        }
        val algFValue = algFValue(data.currentIndex)
        // The rotation between the original image and the depth map is computed on every call and
        // passed to both setImage and process.
        val degree =
            MathUtils.positiveModule(mPhotoInfoProvider.originImageDegree - mPhotoInfoProvider.depthDataDegree, 360)
        // setImage runs only when a new handle is opened. If init fails, the method returns
        // without rendering, and the next call tries again.
        if (mHandler == -1L) {
            mHandler = mJniProcess!!.init()
            if (mHandler == -1L) {
                return
            }
            // A missing original gainmap is passed as pointer -1 with zero width and height.
            mJniProcess!!.setImage(
                mHandler,
                originBitmap.pointer,
                mDualPhotoNativeContext.depthData!!.pointer,
                degree,
                mPhotoInfoProvider.depthWidth,
                mPhotoInfoProvider.depthHeight,
                mPhotoInfoProvider.isXDRPhoto,
                mDualPhotoNativeContext.originGainmap?.pointer ?: -1,
                mDualPhotoNativeContext.originGainmap?.width ?: 0,
                mDualPhotoNativeContext.originGainmap?.height ?: 0
            )
        }
        RefocusDebugUtils.dumpBokehInfo(
            originBitmap.width,
            originBitmap.height,
            mPhotoInfoProvider.originBitmapWidth,
            mPhotoInfoProvider.originBitmapHeight,
            algFValue,
            data.focusX,
            data.focusY,
            originBitmap,
            "input"
        )
        // A missing effect gainmap is passed the same way, as pointer -1 with zero size.
        mJniProcess!!.process(
            mHandler,
            bitmap.pointer,
            degree,
            data.focusX,
            data.focusY,
            algFValue,
            mPhotoInfoProvider.isXDRPhoto,
            mDualPhotoNativeContext.effectGainmap?.pointer ?: -1,
            mDualPhotoNativeContext.effectGainmap?.width ?: 0,
            mDualPhotoNativeContext.effectGainmap?.height ?: 0
        )
        RefocusDebugUtils.dumpBokehInfo(
            bitmap.width,
            bitmap.height,
            mPhotoInfoProvider.originBitmapWidth,
            mPhotoInfoProvider.originBitmapHeight,
            algFValue,
            data.focusX,
            data.focusY,
            bitmap,
            "result"
        )
    }

    override fun release() {
        super.release()
        // The guard and the reset make repeated calls harmless, which matters because
        // processRefocusOnSave calls this twice.
        if (mHandler != -1L) {
            mJniProcess?.release(mHandler)
            mHandler = -1
        }
    }

    /**
     * Refocus is off only when the clamped index lands on the 1000f entry, which means an index of
     * 25 or higher.
     */
    override fun isRefocusOff(photoData: RefocusData?): Boolean {
        return photoData != null && algFValue(photoData.currentIndex) == 1000f
    }

    companion object {
        /**
         * The default table has 25 entries, one fewer than ALG_F_VALUE. With it, the last slider
         * position, index 24, maps to 16f, so the 1000f entry is reached only by index 25 or
         * above.
         */
        private val F_VALUE = floatArrayOf(
            1f, 1.1f, 1.2f, 1.4f, 1.6f, 1.8f, 2f, 2.2f, 2.5f, 2.8f, 3.2f, 3.5f, 4f,
            4.5f, 5f, 5.6f, 6.3f, 7.1f, 8f, 9f, 10f, 11f, 13f, 14f, 16f
        )

        // The last entry switches the refocus effect off
        private val ALG_F_VALUE = floatArrayOf(
            1f, 1.1f, 1.2f, 1.4f, 1.6f, 1.8f, 2f, 2.2f, 2.5f, 2.8f, 3.2f, 3.5f, 4f,
            4.5f, 5f, 5.6f, 6.3f, 7.1f, 8f, 9f, 10f, 11f, 13f, 14f, 16f, 1000f
        )
    }
}

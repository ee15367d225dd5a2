/*
 * Runs a native portrait-blur algorithm through a reusable native handle. onExtractInitData scales
 * the provider's focus point down to process size and turns its blur level into an index.
 * processRefocus creates the handle on first use and passes it the integer value at that index.
 * prepareForExport scales the focus back up. processRefocusOnSave frees the handle before and
 * after its run, so saving gets its own handle created with preview false.
 */
package com.miui.extraphoto.refocus.function.adjuest.processor

import android.util.Log
import com.miui.extraphoto.refocus.DualPhotoNativeContext
import com.miui.extraphoto.refocus.IPhotoInfoProvider
import com.miui.extraphoto.refocus.algorithm.MiAlgoPortraitJni
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData
import com.miui.extraphoto.refocus.model.NativeImage
import java.util.Locale
import kotlin.math.roundToInt

open class MiAlgoPortraitJniProcessor(dualPhotoNativeContext: DualPhotoNativeContext, photoInfoProvider: IPhotoInfoProvider) :
    AbstractAdjustProcessor(dualPhotoNativeContext, photoInfoProvider) {
    /**
     * Labels shown to the user; entry i pairs with INTEGER_VALUE[i], and both arrays hold 25
     * entries.
     */
    private val F_VALUE = floatArrayOf(
        1.0f, 1.1f, 1.2f, 1.4f, 1.6f, 1.8f,
        2.0f, 2.2f, 2.5f, 2.8f,
        3.2f, 3.5f, 4.0f, 4.5f,
        5.0f, 5.6f, 6.3f, 7.1f,
        8.0f, 9.0f,
        10.0f, 11.0f, 13.0f, 14.0f,
        16.0f
    )
    /**
     * Values sent to the native call for each index; the provider's blur level is also looked up
     * here, and a negative result falls back to index 0.
     */
    private val INTEGER_VALUE = intArrayOf(
        0, 1, 2, 3, 4, 5,
        6, 7, 8, 9,
        10, 11, 12, 13,
        14, 15, 16, 17,
        18, 19,
        20, 21, 22, 23,
        24
    )
    /**
     * -1 means no native handle exists; processRefocus sets it and releaseMiAlgo resets it.
     */
    private var mHandle: Long = -1

    /**
     * count comes from this array's size, while the native value always comes from INTEGER_VALUE
     * at the same index.
     */
    open val displayFValue: FloatArray
        get() = F_VALUE

    override fun getDisplayText(index: Int): String {
        return displayFValue[index].toString()
    }

    override fun generateStaticString(data: RefocusData?): String {
        return data?.run {
            // For example, index 3 gives "1.40", and null data gives an empty string.
            String.format(Locale.US, "%1.2f", displayFValue[currentIndex])
        } ?: ""
    }

    override fun onExtractInitData(data: RefocusData?) {
        data?.run {
            // Focus point is given in origin bitmap coordinates; scale it down to the process size
            val ratio =
                mPhotoInfoProvider.originBitmapWidth.toFloat() / mPhotoInfoProvider.processWidth
            // With an origin width of 4000 and a process width of 1000 the ratio is 4, so focus
            // (2000, 1500) becomes (500, 375); toInt truncates.
            focusX = (mPhotoInfoProvider.focusX / ratio).toInt()
            focusY = (mPhotoInfoProvider.focusY / ratio).toInt()
            currentIndex = findIndex(INTEGER_VALUE, mPhotoInfoProvider.blurLevel)
            if (currentIndex < 0) {
                currentIndex = 0
            }
            count = displayFValue.size
        }
    }

    override fun prepareForExport(data: RefocusData?) {
        data?.run {
            val ratio =
                mPhotoInfoProvider.originBitmapWidth.toFloat() / mPhotoInfoProvider.processWidth
            // This reverses the scaling in onExtractInitData but rounds instead of truncating, so
            // with a ratio of 4, (500, 375) returns to (2000, 1500).
            focusX = (focusX * ratio).roundToInt()
            focusY = (focusY * ratio).roundToInt()
        }
    }

    override fun processRefocus(destImage: NativeImage?, thumbnail: NativeImage?, data: RefocusData?) {
        Log.d(TAG, "processRefocus: ")
        processRefocus(destImage, thumbnail, data, true)
    }

    override fun processRefocusOnSave(destImage: NativeImage?, thumbnail: NativeImage?, data: RefocusData?) {
        Log.d(TAG, "processRefocusOnSave: ")
        // Frees any preview handle so the next call creates one with preview false, then frees
        // that handle so the next preview starts fresh.
        releaseMiAlgo()
        processRefocus(destImage, thumbnail, data, false)
        releaseMiAlgo()
    }

    private fun processRefocus(destImage: NativeImage?, thumbnail: NativeImage?, data: RefocusData?, preview: Boolean) {
        if (thumbnail == null || destImage == null) {
            return
        }
        val depthData = mDualPhotoNativeContext.depthData ?: return
        data?.run {
            // The handle is sized from the thumbnail of the first call and reused until
            // releaseMiAlgo.
            if (mHandle == -1L) {
                this@MiAlgoPortraitJniProcessor.mHandle = MiAlgoPortraitJni.initWhenLaunch(
                    mPhotoInfoProvider.profile,
                    preview,
                    thumbnail.width,
                    thumbnail.height
                )
            }
            // For example, index 9, shown as 2.8, sends 9.
            val fValue = INTEGER_VALUE[currentIndex]
            MiAlgoPortraitJni.processWithHandle(
                this@MiAlgoPortraitJniProcessor.mHandle,
                thumbnail.pointer,
                destImage.pointer,
                focusX,
                focusY,
                fValue,
                mPhotoInfoProvider.iso,
                depthData.pointer,
                depthData.length
            )
        }
    }

    private fun releaseMiAlgo() {
        Log.w(TAG, "releaseMiAlgo: mHandle is $mHandle")
        if (mHandle != -1L) {
            MiAlgoPortraitJni.destroyWhenClose(mHandle)
            mHandle = -1
        }
    }

    override fun release() {
        super.release()
        releaseMiAlgo()
    }

    override fun isRefocusOff(data: RefocusData?): Boolean {
        return false
    }

    companion object {
        private const val TAG = "MiAlgoPortraitJniProc_"
    }
}

/*
 * Owns the native buffers used for refocus editing: depth data, an origin image with an effect
 * image built from it, and, for XDR photos, a pair of gainmap images. initNative builds everything
 * from the provider's processed bitmap and uses the preview gainmap. generateYuvNativeImage
 * replaces the images with a YUV-based one and uses the origin gainmap. Each rebuild releases the
 * previous images first, then rescales the focus point and blur level from original-bitmap
 * coordinates into the working image size. release frees the images and the depth data.
 */
package com.miui.extraphoto.refocus

import android.graphics.Bitmap
import android.util.Log
import com.miui.extraphoto.common.hdr.HDRUtils
import com.miui.extraphoto.refocus.model.NativeData
import com.miui.extraphoto.refocus.model.NativeImage
import com.miui.extraphoto.refocus.model.YuvData
import kotlin.math.roundToInt

class DualPhotoNativeContext {
    var originImage: NativeImage? = null
        private set
    var effectImage: NativeImage? = null
        private set
    var originGainmap: NativeImage? = null
        private set
    var effectGainmap: NativeImage? = null
        private set
    var depthData: NativeData? = null
        private set
    private var blurLevel = 0
    var currentFocusPointX = 0
        private set
    var currentFocusPointY = 0
        private set
    /**
     * Ratio of original bitmap width to working image width. For example, a 4000-wide original
     * over a 1000-wide bitmap gives 4, so focus x 2000 becomes 500 and blur level 40 becomes 10.
     */
    private var scale = 1.0f

    fun initNative(photoInfoProvider: IPhotoInfoProvider) {
        val depthData = photoInfoProvider.depthData
        // ready for new depth data
        this.depthData = NativeData(depthData)
        Log.d(TAG, String.format("new depth data : %s", this.depthData))

        val bitmap = photoInfoProvider.processBitmap!!

        generateNativeImage(bitmap, photoInfoProvider)

        tryGenerateGainmapImage(photoInfoProvider, false)
    }

    private fun generateNativeImage(bitmap: Bitmap, photoInfoProvider: IPhotoInfoProvider) {
        // Clears and releases the previous images so their native buffers are freed before the
        // fields are overwritten.
        this.releaseImage()
        scale = photoInfoProvider.originBitmapWidth / bitmap.width.toFloat()
        currentFocusPointX = (photoInfoProvider.focusX / scale).roundToInt()
        currentFocusPointY = (photoInfoProvider.focusY / scale).roundToInt()
        blurLevel = (photoInfoProvider.blurLevel / scale).roundToInt()

        originImage = NativeImage(bitmap, false)
        effectImage = NativeImage(originImage!!, false)
    }

    private fun tryGenerateGainmapImage(photoInfoProvider: IPhotoInfoProvider, origin: Boolean) {
        // Gainmaps are built only when the gainmap API is supported and the photo is XDR. Both
        // callers have already cleared the gainmap fields through releaseImage, so otherwise they
        // stay null.
        if (!HDRUtils.supportGainmapApi() || !photoInfoProvider.isXDRPhoto) {
            return
        }
        val gainmap = if (origin) photoInfoProvider.gainmapData?.originGainmap else photoInfoProvider.gainmapData?.previewGainmap
        if (gainmap != null) {
            val bitmap = gainmap.gainmapContents
            // The origin and effect gainmaps are both built from the same gainmap bitmap.
            originGainmap = NativeImage(bitmap, true)
            effectGainmap = NativeImage(bitmap, true)
        }
    }

    fun generateYuvNativeImage(yuvData: YuvData, photoInfoProvider: IPhotoInfoProvider) {
        this.releaseImage()
        scale = photoInfoProvider.originBitmapWidth / yuvData.width.toFloat()
        currentFocusPointX = (photoInfoProvider.focusX / scale).roundToInt()
        currentFocusPointY = (photoInfoProvider.focusY / scale).roundToInt()
        blurLevel = (photoInfoProvider.blurLevel / scale).roundToInt()

        originImage = NativeImage(yuvData)
        effectImage = NativeImage(originImage!!, false)
        tryGenerateGainmapImage(photoInfoProvider, true)
    }

    private fun releaseImage() {
        if (originImage != null) {
            Log.d(TAG, "release origin image")
            originImage!!.release()
            originImage = null
        }
        if (effectImage != null) {
            Log.d(TAG, "release buffer image")
            effectImage!!.release()
            effectImage = null
        }
        if (originGainmap != null) {
            Log.d(TAG, "release originGainmap image")
            originGainmap!!.release()
            originGainmap = null
        }
        if (effectGainmap != null) {
            Log.d(TAG, "release effectGainmap image")
            effectGainmap!!.release()
            effectGainmap = null
        }
    }

    fun release() {
        releaseImage()
        // Depth data is released only here, so rebuilding the images keeps it.
        if (depthData != null) {
            Log.d(TAG, String.format("release depth data : %s", depthData))
            depthData!!.release()
            depthData = null
        }
    }

    companion object {
        private const val TAG = "DualPhotoNativeContext"
    }
}

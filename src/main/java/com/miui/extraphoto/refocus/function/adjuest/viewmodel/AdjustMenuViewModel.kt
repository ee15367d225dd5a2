/*
 * Drives a refocus adjust screen: it picks a native adjust processor by portrait type, re-renders
 * the blurred preview on a render thread whenever focus or index changes, and exports the final
 * JPEG. Preview requests go through processRefocus, which keeps only the latest post under the
 * "refocus" token and hands RefocusRunnable a new RefocusData built from the repository's; the
 * runnable writes the effect image into displayBitmap and posts it. doSave disables the slider,
 * drops pending previews and runs a SaveRunnable that reprocesses the decoded original YUV,
 * rotates, mirrors, watermarks and attaches gainmaps before writing through XStorage. Results
 * reach the UI only through LiveData, and init must run first because the processor is lateinit.
 */
package com.miui.extraphoto.refocus.function.adjuest.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Gainmap
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonSyntaxException
import com.miui.camerainfra.exif.ExifInterface
import com.miui.extraphoto.common.feature.watermark.CloudWatermarkContainer
import com.miui.extraphoto.common.feature.watermark.CloudWatermarkMaker
import com.miui.extraphoto.common.feature.watermark.GsonUtils
import com.miui.extraphoto.common.feature.watermark.WaterMarkManager
import com.miui.extraphoto.common.feature.watermark.WaterMarkPainter
import com.miui.extraphoto.common.feature.watermark.WatermarkAuxiliaryData
import com.miui.extraphoto.common.gles.utils.TextureUtils
import com.miui.extraphoto.common.hdr.HDRUtils
import com.miui.extraphoto.common.mvvm.BaseRepository
import com.miui.extraphoto.common.storage.Storage
import com.miui.extraphoto.common.utils.BitmapUtils
import com.miui.extraphoto.common.utils.IOUtils
import com.miui.extraphoto.common.utils.ImageUtils
import com.miui.extraphoto.common.utils.MathUtils
import com.miui.extraphoto.common.utils.MediaStoreUtils
import com.miui.extraphoto.common.utils.StaticContext
import com.miui.extraphoto.refocus.AbstractMenuViewModel
import com.miui.extraphoto.refocus.algorithm.DualPhotoJni
import com.miui.extraphoto.refocus.config.RefocusAccessUtils
import com.miui.extraphoto.refocus.function.adjuest.model.AdjustMenuRepository
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData
import com.miui.extraphoto.refocus.function.adjuest.processor.AbstractAdjustProcessor
import com.miui.extraphoto.refocus.function.adjuest.processor.ArcSoftAdjustProcessor
import com.miui.extraphoto.refocus.function.adjuest.processor.MegviiBokehAdjustProcessor
import com.miui.extraphoto.refocus.function.adjuest.processor.MegviiRefocusAdjustProcessor
import com.miui.extraphoto.refocus.function.adjuest.processor.MegviiSingleAdjustProcessor
import com.miui.extraphoto.refocus.function.adjuest.processor.MiAlgoPortraitJniProcessor
import com.miui.extraphoto.refocus.function.adjuest.processor.MiCameraAdjustProcessor
import com.miui.extraphoto.refocus.model.YuvData
import com.miui.extraphoto.refocus.utils.DualPhotoFileUtils
import com.miui.mediaeditor.bizlibs.storage.utils.EditorFileUtils
import com.miui.mediaeditor.storage.entrance.XResult
import com.miui.mediaeditor.storage.entrance.XStorage
import com.miui.mediaeditor.storage.utils.BaseMediaUtils
import com.miui.mediaeditor.storage.utils.BaseStorageUtils
import com.miui.mediaeditor.wcg.WcgUtils

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

import kotlin.math.roundToInt

/**
 * View model whose shared state is the repository's RefocusData, mutated on the calling thread,
 * and the native context, which the render thread reads and writes.
 */
class AdjustMenuViewModel : AbstractMenuViewModel() {
    /**
     * Casts the base repository on every access; this holds because createRepository below returns
     * an AdjustMenuRepository.
     */
    private val BaseRepository.refocusData get() = (this as AdjustMenuRepository).refocusData
    /**
     * Set to true once, at the end of init, after the processor and the initial focus are ready.
     */
    private val initFinishLiveData: MutableLiveData<Boolean?> =
        MutableLiveData<Boolean?>()
    /**
     * Carries mPhotoInfoProvider.displayBitmap after each successful preview conversion; the same
     * bitmap object is posted every time.
     */
    private val refreshDisplayLiveData: MutableLiveData<Bitmap?> =
        MutableLiveData<Bitmap?>()
    /**
     * Pair of success flag and saved display name; failures post an empty string or a short error
     * text instead of a name.
     */
    private val saveResultLiveData: MutableLiveData<Pair<Boolean?, String?>?> =
        MutableLiveData<Pair<Boolean?, String?>?>()
    /**
     * Read by RefocusRunnable, which skips rendering while the value is false; null, before
     * anything is posted, still lets rendering run.
     */
    private val slideViewEnableLiveData: MutableLiveData<Boolean?> =
        MutableLiveData<Boolean?>()
    /**
     * Set to false when the user first places a focus point.
     */
    val isEmptyLiveData: MutableLiveData<Boolean?> =
        MutableLiveData<Boolean?>()
    /**
     * Assigned only in init; any earlier access, including from onDestroy, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAbstractAdjustProcessor: AbstractAdjustProcessor
    /**
     * Becomes true on the first setFocusPoint and is never reset here; processRefocus copies it
     * into RefocusData.userTouch.
     */
    private var mIsUserTouch = false
    /**
     * Kept so onDestroy can remove a save that has been queued but has not started yet.
     */
    private var mSaveRunnable: SaveRunnable? = null

    /**
     * Chooses the processor from portraitType; both megvii types use the bokeh processor only when
     * the photo uses the same bokeh algorithm and the capture refocus library is enabled, and any
     * unknown type falls back to ArcSoft.
     */
    override fun init() {
        super.init()
        mAbstractAdjustProcessor = when (mPhotoInfoProvider.portraitType) {
            "mialgo_portrait" -> MiAlgoPortraitJniProcessor(
                mDualPhotoNativeContext, mPhotoInfoProvider
            )

            "megvii_single_portrait" -> MegviiSingleAdjustProcessor(
                mDualPhotoNativeContext, mPhotoInfoProvider
            )

            "megvii_portrait_google", "megvii_portrait" -> if (mPhotoInfoProvider.useSameBokehAlgo() && RefocusAccessUtils.useMegviiCapRefocusLibrary()) MegviiBokehAdjustProcessor(
                mDualPhotoNativeContext, mPhotoInfoProvider
            )
            else MegviiRefocusAdjustProcessor(
                mDualPhotoNativeContext, mPhotoInfoProvider
            )

            "mi_portrait" -> MiCameraAdjustProcessor(
                mDualPhotoNativeContext, mPhotoInfoProvider
            )

            else -> ArcSoftAdjustProcessor(mDualPhotoNativeContext, mPhotoInfoProvider)
        }

        // The processor fills the initial refocus data first; the focus point is then taken from
        // the native context's current focus.
        mAbstractAdjustProcessor.extractInitData(repository.refocusData)
        repository.refocusData.focusX = mDualPhotoNativeContext.currentFocusPointX
        repository.refocusData.focusY = mDualPhotoNativeContext.currentFocusPointY
        // setValue must run on the main thread, so init is expected to be called there.
        initFinishLiveData.setValue(true)
    }

    /**
     * Stores the new index in the shared data, then schedules a preview render with it.
     */
    fun processRefocusWithNewIndex(index: Int) {
        repository.refocusData.currentIndex = index
        processRefocus()
    }

    /**
     * Renders only when the processor reports that it holds data; otherwise the call does nothing.
     */
    fun processRefocusWithHasData() {
        if (mAbstractAdjustProcessor.isHasData) {
            processRefocus()
        }
    }

    /**
     * Resets the focus to the native context's current point before rendering, dropping any point
     * set by touch.
     */
    fun processRefocusWithInit() {
        repository.refocusData.focusX = mDualPhotoNativeContext.currentFocusPointX
        repository.refocusData.focusY = mDualPhotoNativeContext.currentFocusPointY
        processRefocus()
    }

    /**
     * Clears any refocus still queued under the same token, so rapid slider or touch changes leave
     * at most one pending render; if renderHandler is null nothing is posted.
     */
    fun processRefocus() {
        renderHandler?.removeCallbacksAndMessages("refocus")
        repository.refocusData.userTouch = mIsUserTouch
        // An uptime of 0 is already in the past, so the runnable runs as soon as the render thread
        // is free; it gets a new RefocusData built from the current one rather than the
        // repository's instance.
        renderHandler?.postAtTime(
            RefocusRunnable(RefocusData(repository.refocusData)), "refocus", 0
        )
    }


    /**
     * Delegates to the processor, which formats the current refocus data into a string.
     */
    fun generateStaticString(): String {
        return mAbstractAdjustProcessor.generateStaticString(repository.refocusData)
    }

    /**
     * Pending preview renders are dropped and the slider is disabled before the save is queued, so
     * RefocusRunnable returns early once the posted false value is delivered.
     */
    fun doSave() {
        val renderHandler = renderHandler
        renderHandler?.removeCallbacksAndMessages("refocus")
        enableSlideView(false)
        // Built from the current data at the moment of saving; later UI changes do not reach this
        // save.
        mSaveRunnable = SaveRunnable(RefocusData(repository.refocusData))
        runOnRenderThread(mSaveRunnable!!)
    }

    /**
     * Rounds and clamps the touch point into 0..processWidth and 0..processHeight inclusive; for
     * example x = -2.6 rounds to -3 and becomes 0, and x = 1080.7 with width 1080 rounds to 1081
     * and becomes 1080.
     */
    fun setFocusPoint(x: Float, y: Float) {
        mIsUserTouch = true
        val targetWidth = mPhotoInfoProvider.processWidth
        val targetHeight = mPhotoInfoProvider.processHeight
        var roundX = x.roundToInt()
        var roundY = y.roundToInt()
        if (roundX < 0) roundX = 0
        if (roundX > targetWidth) roundX = targetWidth
        if (roundY < 0) roundY = 0
        if (roundY > targetHeight) roundY = targetHeight
        repository.refocusData.focusX = roundX
        repository.refocusData.focusY = roundY
        processRefocus()
        isEmptyLiveData.setValue(false)
    }

    /**
     * Returns the repository's live instance, so changes made by the caller affect the next render
     * or save.
     */
    fun getRefocusData(): RefocusData {
        return repository.refocusData
    }

    fun getInitFinishLiveData(): MutableLiveData<Boolean?> {
        return initFinishLiveData
    }

    fun getRefreshDisplayLiveData(): MutableLiveData<Bitmap?> {
        return refreshDisplayLiveData
    }

    fun getSaveResultLiveData(): MutableLiveData<Pair<Boolean?, String?>?> {
        return saveResultLiveData
    }

    fun getSlideViewEnableLiveData(): MutableLiveData<Boolean?> {
        return slideViewEnableLiveData
    }

    /**
     * Must return AdjustMenuRepository, because the refocusData extension casts the repository to
     * that type.
     */
    override fun createRepository(): AdjustMenuRepository {
        return AdjustMenuRepository()
    }

    /**
     * Queues the processor release, removes a save that has not started, queues the native context
     * release, then calls quit; the two releases are queued in that order on the render thread.
     */
    fun onDestroy() {
        runOnRenderThread(DestroyRunnable(mAbstractAdjustProcessor))
        if (mSaveRunnable != null) {
            removeOnRenderThreadRunnable(mSaveRunnable!!)
        }
        runOnRenderThread {
            mDualPhotoNativeContext.release()
        }
        quit()
    }

    /**
     * Reads the auxiliary info of the original exif and, if it is valid, stores it in the watermark container.
     *
     * @param originExif exif of the original image
     * @param container container that receives the auxiliary data
     */
    private fun extractAuxiliaryData(
        originExif: ExifInterface,
        container: CloudWatermarkContainer
    ) {
        // With no "XiaomiAuxiliaryInfo" attribute the container is left without auxiliary data and
        // the watermark is built without it.
        val auxiliaryInfo = originExif.getAttribute("XiaomiAuxiliaryInfo")
        if (auxiliaryInfo == null) {
            Log.w(TAG, "photo does not contains auxiliary data")
            return
        }

        // A null parse result or a failed verify also leaves the container untouched; only
        // JsonSyntaxException is caught, so other exceptions reach the caller.
        try {
            val auxiliaryData =
                GsonUtils.fromJson<WatermarkAuxiliaryData>(auxiliaryInfo, WatermarkAuxiliaryData::class.java)
            if (auxiliaryData == null) {
                Log.w(
                    TAG,
                    "photo contains auxiliary data, but it is invalid, data = $auxiliaryInfo"
                )
                return
            }
            if (!auxiliaryData.verify()) {
                Log.w(TAG, "auxiliary data verify failed, data =$auxiliaryInfo")
                return
            }
            container.auxiliaryData = auxiliaryData
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "analyze auxiliary data failed, data =$auxiliaryInfo")
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Sets the MPF update flag only on SDK levels above UPSIDE_DOWN_CAKE; compressAndSaveJpeg
     * calls it only for wide-gamut bitmaps written with an ICC profile.
     */
    private fun dispatchMPF(exifInterface: ExifInterface) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            exifInterface.updateMPF = true
        }
    }


    /**
     * postValue is used because this runs on the render thread; the observer receives the pair
     * later on the main thread.
     */
    private fun setResult(success: Boolean, path: String) {
        saveResultLiveData.postValue(Pair(success, path))
    }

    /**
     * Posted asynchronously, so slideViewEnableLiveData.value changes only after the main thread
     * handles it and a render already running is not stopped.
     */
    fun enableSlideView(enable: Boolean) {
        slideViewEnableLiveData.postValue(enable)
    }

    /**
     * Merges only a Madrid watermark into the YUV pixels, using the first watermark item; other
     * watermark types are drawn onto the bitmap later in SaveRunnable.run, and a Madrid sub-type
     * that is neither one-side nor four-side leaves the YUV unchanged.
     */
    private fun addWaterMark(yuvData: YuvData) {
        val photoWaterMarkPainter = WaterMarkPainter(
            StaticContext.sGetAndroidContext().getResources(),
            yuvData.width,
            yuvData.height,
            yuvData.width,
            yuvData.height,
            0,
            mPhotoInfoProvider.waterMarkManager
        )
        // The painter is sized to the output YUV with offset 0, so the watermark bitmap it
        // produces matches the image that is merged here.
        if (!photoWaterMarkPainter.getWaterMarkItems()
                .isEmpty() && photoWaterMarkPainter.isMadridWaterMark
        ) {
            val waterMarkBitmap =
                photoWaterMarkPainter.getWaterMarkItems()[0].getWaterMarkBitmap()
            val subWatermarkType =
                photoWaterMarkPainter.getWaterMarkItems()[0].waterMarkPosition.subImage
            if (!waterMarkBitmap.isRecycled()) {
                if (WaterMarkManager.isOneSideMadridWaterMark(subWatermarkType.type)) {
                    // The last argument reports whether the watermark bitmap is wide gamut; a
                    // bitmap with no color space counts as not wide gamut.
                    DualPhotoJni.mergeMadridWaterMark(
                        yuvData,
                        waterMarkBitmap,
                        waterMarkBitmap.getWidth(),
                        waterMarkBitmap.getHeight(),
                        0,
                        if (waterMarkBitmap.getColorSpace() != null) waterMarkBitmap.getColorSpace()!!
                            .isWideGamut() else false
                    )
                    // Marks the YUV buffer for release; the flag is later passed to
                    // compressI420ToJpeg.
                    yuvData.needReleaseYuvPointer = 1
                    // Recycled after merging; drawWatermark skips recycled bitmaps, so it cannot
                    // be drawn a second time.
                    waterMarkBitmap.recycle()
                } else if (WaterMarkManager.isFourSideMadridWaterMark(subWatermarkType.type)) {
                    // The four-side merge also needs the watermark manager's original size and the
                    // sub-image padding to place the photo inside the frame.
                    DualPhotoJni.mergeFourSideMadridWaterMark(
                        yuvData,
                        waterMarkBitmap,
                        waterMarkBitmap.getWidth(),
                        waterMarkBitmap.getHeight(),
                        mPhotoInfoProvider.waterMarkManager.originWidth,
                        mPhotoInfoProvider.waterMarkManager.originHeight,
                        subWatermarkType.paddingX,
                        subWatermarkType.paddingY,
                        0
                    )
                    yuvData.needReleaseYuvPointer = 1
                    waterMarkBitmap.recycle()
                }
            } else {
                Log.e(TAG, "Madrid watermark bitmap is already recycled.")
            }
        }
    }


    /**
     * Renders one preview from a fixed RefocusData on the render thread and posts displayBitmap
     * when the native conversion succeeds.
     */
    private inner class RefocusRunnable(private val mRefocusData: RefocusData) : Runnable {
        override fun run() {
            val enableSlideView = slideViewEnableLiveData.value
            // Only an explicit false stops rendering; this is the state doSave sets while a save
            // is running.
            if (enableSlideView != null && !enableSlideView) {
                return
            }

            // Without an effect image there is nothing to render into, so the request is dropped
            // silently.
            val effectImage = mDualPhotoNativeContext.effectImage ?: return

            // When the processor reports refocus as off, the original image is copied into the
            // effect image instead of being blurred; for XDR photos the original gainmap is copied
            // too, but only when both gainmaps exist.
            if (mAbstractAdjustProcessor.isRefocusOff(mRefocusData)) {
                Log.d(TAG, "fNumber means close, return origin image")
                val originImage = mDualPhotoNativeContext.originImage
                if (originImage != null) {
                    DualPhotoJni.copyImage(originImage.pointer, effectImage.pointer)
                    if (mPhotoInfoProvider.isXDRPhoto && mDualPhotoNativeContext.originGainmap != null && mDualPhotoNativeContext.effectGainmap != null) {
                        DualPhotoJni.copySingleChannelImage(
                            mDualPhotoNativeContext.originGainmap!!.pointer,
                            mDualPhotoNativeContext.effectGainmap!!.pointer
                        )
                    }
                }
            } else {
                mAbstractAdjustProcessor.processRefocus(
                    effectImage,
                    mDualPhotoNativeContext.originImage,
                    mRefocusData
                )
            }
            // Converts the effect YUV into displayBitmap in place, applying the depth rotation,
            // mirroring and the movie flag; 0 means success.
            val result = DualPhotoJni.convertEffectYuvToBitmap(
                effectImage.pointer,
                effectImage.width,
                effectImage.height,
                mPhotoInfoProvider.depthDataDegree,
                mPhotoInfoProvider.isMirror,
                mPhotoInfoProvider.isMiMovie,
                mPhotoInfoProvider.displayBitmap
            )
            // The gainmap is updated even when the conversion failed; only the posting below
            // depends on the result.
            if (mPhotoInfoProvider.isXDRPhoto) {
                val effectGainmap = mDualPhotoNativeContext.effectGainmap
                if (effectGainmap != null) {
                    // The single-channel effect bitmap is created once, at the effect gainmap's
                    // size, and reused by later renders.
                    if (mPhotoInfoProvider.gainmapData.effectBitmap == null) {
                        val effectBitmap = Bitmap.createBitmap(
                            effectGainmap.width,
                            effectGainmap.height,
                            Bitmap.Config.ALPHA_8
                        )
                        mPhotoInfoProvider.gainmapData.effectBitmap = effectBitmap
                        // Fills the new ALPHA_8 bitmap with alpha 128 before the native code
                        // writes the gainmap values into it.
                        Canvas(effectBitmap).drawARGB(
                            128,
                            0,
                            0,
                            0
                        )
                    }
                    DualPhotoJni.convertToSingleChannelBitmap(
                        effectGainmap.pointer,
                        effectGainmap.width,
                        effectGainmap.height,
                        mPhotoInfoProvider.gainmapData.effectBitmap
                    )
                    // The preview gainmap receives a rotated copy so it lines up with
                    // displayBitmap, which was rotated by the same degree.
                    if (mPhotoInfoProvider.gainmapData.previewGainmap != null) {
                        mPhotoInfoProvider.gainmapData.previewGainmap!!.setGainmapContents(
                            ImageUtils.generateBitmapWithDegree(
                                mPhotoInfoProvider.gainmapData.effectBitmap,
                                mPhotoInfoProvider.depthDataDegree
                            )
                        )
                    }

                    mPhotoInfoProvider.displayBitmap
                        .setGainmap(mPhotoInfoProvider.gainmapData.previewGainmap)
                }
            }
            // A failed conversion is only logged; the UI keeps showing the last posted bitmap.
            if (result == 0) {
                refreshDisplayLiveData.postValue(mPhotoInfoProvider.displayBitmap)
            } else {
                Log.e(TAG, "convertEffectYuvToBitmap failed. result = $result")
            }
        }
    }

    /**
     * Releases the processor captured when onDestroy ran, on the render thread where it is used.
     */
    private inner class DestroyRunnable(private val mAbstractAdjustProcessor: AbstractAdjustProcessor) :
        Runnable {
        override fun run() {
            mAbstractAdjustProcessor.release()
        }
    }

    /**
     * Exports the refocused image as a new JPEG; every failure path posts a false result and
     * returns before the media scan.
     */
    private inner class SaveRunnable(private val mRefocusData: RefocusData) : Runnable {
        /**
         * Builds a cloud watermark container from the original EXIF, its auxiliary data and its
         * cloud data, and returns the bitmap that CloudWatermarkMaker creates from the input.
         */
        private fun addCloudWatermark(handledBitmap: Bitmap): Bitmap {
            val container = CloudWatermarkContainer()
            extractAuxiliaryData(mPhotoInfoProvider.originalExif, container)
            CloudWatermarkMaker.initializeWatermarkItem(
                container,
                mPhotoInfoProvider.originalExif,
                mPhotoInfoProvider.originalExif.getCloudData()
            )
            return CloudWatermarkMaker.createWaterBitmap(
                handledBitmap,
                container,
                mPhotoInfoProvider.originalExif
            )
        }

        /**
         * Draws every non-recycled watermark item into its own rectangle on the bitmap; both
         * arguments are dereferenced with !!, so null input throws.
         */
        private fun drawWatermark(photoWaterMarkPainter: WaterMarkPainter?, bitmap: Bitmap?) {
            if (!photoWaterMarkPainter!!.getWaterMarkItems().isEmpty()) {
                val canvas = Canvas(bitmap!!)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                for (item in photoWaterMarkPainter.getWaterMarkItems()) {
                    val waterMarkBitmap = item.waterMarkBitmap
                    if (waterMarkBitmap != null && !waterMarkBitmap.isRecycled()) {
                        val position = item.waterMarkRect
                        val src =
                            Rect(0, 0, waterMarkBitmap.width, waterMarkBitmap.height)
                        canvas.drawBitmap(waterMarkBitmap, src, position, paint)
                    }
                }
            }
        }

        override fun run() {
            val startTime = System.currentTimeMillis()
            // The new file goes into the same relative folder as the source photo, with a
            // generated jpg name.
            val displayName = EditorFileUtils.safeGenerateImagePath(
                BaseStorageUtils.getRelativeFolder(mPhotoInfoProvider.sourcePath), "jpg", false
            )
            // The media entry is created before any image work; if that fails, the save ends at
            // once with an empty path.
            val result: XResult = XStorage.insert(displayName, TAG)
            Log.d(TAG, "run: xResult=$result")
            if (!result.isSuccess) {
                setResult(false, "")
                return
            }
            val dest = Storage(displayName, result.uri)

            // Opened inside the try below; the finally block closes it on every path, including
            // the branches that already closed it.
            var outStream: BufferedOutputStream? = null
            // The processor is prepared for export before the original YUV is decoded and turned
            // into native images.
            mAbstractAdjustProcessor.prepareForExport(mRefocusData)
            val options = BitmapFactory.Options()
            options.inMutable = true
            // Full-size original pixels are decoded here; a null result or a missing effect image
            // ends the save.
            val yuvData = mPhotoInfoProvider.decodeOriginYuv()
            if (yuvData == null || mDualPhotoNativeContext.effectImage == null) {
                setResult(false, "")
                return
            }

            // Builds the native images from the decoded YUV, replacing the preview-sized data used
            // by RefocusRunnable.
            mDualPhotoNativeContext.generateYuvNativeImage(yuvData, mPhotoInfoProvider)

            // Same refocus-off rule as the preview, but the processing goes through
            // processRefocusOnSave.
            if (mAbstractAdjustProcessor.isRefocusOff(mRefocusData)) {
                Log.d(TAG, "fNumber means close, return origin image")
                if (mDualPhotoNativeContext.originImage != null && mDualPhotoNativeContext.effectImage != null) {
                    DualPhotoJni.copyImage(
                        mDualPhotoNativeContext.originImage!!.pointer,
                        mDualPhotoNativeContext.effectImage!!.pointer
                    )
                    if (mPhotoInfoProvider.isXDRPhoto && mDualPhotoNativeContext.originGainmap != null && mDualPhotoNativeContext.effectGainmap != null) {
                        Log.d(TAG, "copy single channel image, when refocus close")
                        DualPhotoJni.copySingleChannelImage(
                            mDualPhotoNativeContext.originGainmap!!.pointer,
                            mDualPhotoNativeContext.effectGainmap!!.pointer
                        )
                    }
                }
            } else {
                mAbstractAdjustProcessor.processRefocusOnSave(
                    mDualPhotoNativeContext.effectImage,
                    mDualPhotoNativeContext.originImage,
                    mRefocusData
                )
            }
            // The depth degree is normalised with 360 as the modulus before it is passed to the
            // native rotation.
            val rotateDegree = MathUtils.positiveModule(mPhotoInfoProvider.depthDataDegree, 360)
            // An empty holder that the native rotate call fills with the I420 pointer, width and
            // height.
            val outYuvData = YuvData(-1L, -1, -1)
            DualPhotoJni.nv21RotateAndToI420YuvNativeImage(
                outYuvData,
                mDualPhotoNativeContext.effectImage!!.pointer,
                mDualPhotoNativeContext.effectImage!!.width,
                mDualPhotoNativeContext.effectImage!!.height,
                rotateDegree
            )
            // Mirroring is done after rotation, so the axis comes from the effect image degree.
            if (mPhotoInfoProvider.isMirror) {
                val isVerticalOrientation =
                    TextureUtils.isVerticalOrientation(mPhotoInfoProvider.effectImageDegree)
                DualPhotoJni.mirrorYuv(
                    outYuvData.yuvDataPointer,
                    outYuvData.width,
                    outYuvData.height,
                    isVerticalOrientation
                )
            }

            // height before the black border is filled in
            val yuvHeight: Int = outYuvData.height
            // Only MiMovie photos get the black border, which can change outYuvData.height.
            if (mPhotoInfoProvider.isMiMovie) {
                DualPhotoJni.fillBlackBorderForYuvData(outYuvData)
            }

            // When a cloud watermark is forced, nothing is merged into the YUV; the cloud
            // watermark is applied to the bitmap instead.
            val forceUseCloudWatermark = mPhotoInfoProvider.forceUseCloudWatermark()
            // without a forced cloud watermark the regular watermark is merged into the yuv data
            if (!forceUseCloudWatermark) {
                addWaterMark(outYuvData)
            }

            var isSaveSuccess = false
            try {
                outStream = BufferedOutputStream(
                    XStorage.openOutputStreamSafely(dest.getUri(), true)
                )
                // The new EXIF copies the original, drops the thumbnail, and sets Orientation to 1
                // because the pixels are already rotated.
                val outputExif = ExifInterface()
                outputExif.copyAttributes(mPhotoInfoProvider.originalExif)
                outputExif.setMimeType(4)
                outputExif.setThumbnailBytes(null)
                outputExif.setAttribute("Orientation", "1")
                // Width and height come from outYuvData after rotation, border filling and Madrid
                // merging.
                outputExif.setAttribute(
                    "ImageWidth", outYuvData.width.toString()
                )
                outputExif.setAttribute(
                    "ImageLength", outYuvData.height.toString()
                )
                outputExif.setXiaomiMakerNote(mPhotoInfoProvider.originalExif.getXiaomiMakerNote())
                // Setting these attributes to null clears the comment, focus, depth map and XMP
                // entries copied from the original.
                outputExif.setAttribute("XiaomiComment", null)
                outputExif.setAttribute("UserComment", null)
                outputExif.setAttribute("focusPoint", null)
                outputExif.setAttribute("depthMapVersion", null)
                outputExif.setAttribute("Xmp", null)
                var iccArrayBuffer: ByteArray? = null
                // colorSpace is dereferenced with !!, so a missing color space throws and is
                // reported as a failure by the catch below; the ICC profile is loaded only for
                // wide-gamut output.
                if (mPhotoInfoProvider.colorSpace!!.isWideGamut) {
                    iccArrayBuffer =
                        WcgUtils.getIccByteArray(StaticContext.sGetAndroidContext().getResources())
                }
                // The loop runs once; break jumps to the isSaveSuccess check with the failure
                // result already posted.
                do {
                    // Mutable bitmap at output size, using displayBitmap's config and the photo's
                    // color space.
                    var writeBitmap = Bitmap.createBitmap(
                        outYuvData.width,
                        outYuvData.height,
                        BitmapUtils.getConfig(mPhotoInfoProvider.displayBitmap),
                        true,
                        mPhotoInfoProvider.colorSpace
                    )
                    // Converted before choosing a branch, so a conversion error fails the save
                    // even on the branch that compresses the YUV directly.
                    if (DualPhotoJni.convertI420ToBitmap(
                            outYuvData.width, outYuvData.height,
                            outYuvData.yuvDataPointer, writeBitmap
                        ) != 0
                    ) {
                        setResult(false, "")
                        break
                    }
                    // Painter at the final output size; its items decide which of the branches
                    // below is taken.
                    val photoWaterMarkPainter = WaterMarkPainter(
                        StaticContext.sGetAndroidContext().getResources(),
                        outYuvData.width,
                        outYuvData.height,
                        outYuvData.width,
                        outYuvData.height,
                        0,
                        mPhotoInfoProvider.waterMarkManager
                    )
                    // XDR photo: export the jpeg with a single channel gainmap
                    if (HDRUtils.supportGainmapApi() && mPhotoInfoProvider.isXDRPhoto) {
                        val effectGainmap = mDualPhotoNativeContext.effectGainmap
                        if (effectGainmap != null) {
                            // The native code writes the effect gainmap into the original
                            // gainmap's contents, which are then rotated to match the output
                            // pixels.
                            DualPhotoJni.convertToSingleChannelBitmap(
                                effectGainmap.pointer,
                                effectGainmap.width,
                                effectGainmap.height,
                                mPhotoInfoProvider.gainmapData.originGainmap!!.gainmapContents
                            )
                            val gainmap = ImageUtils.generateBitmapWithDegree(
                                mPhotoInfoProvider.gainmapData.originGainmap?.gainmapContents,
                                mPhotoInfoProvider.depthDataDegree
                            )
                            // With a forced cloud watermark the rotated gainmap is wrapped in a
                            // new Gainmap carrying the original parameters, attached, and the
                            // bitmap is passed to addCloudWatermark.
                            if (forceUseCloudWatermark) {
                                val newGainmap = Gainmap(gainmap)
                                HDRUtils.copyGainmapParams(
                                    mPhotoInfoProvider.gainmapData.originGainmap,
                                    newGainmap
                                )
                                writeBitmap.gainmap = newGainmap
                                writeBitmap = addCloudWatermark(writeBitmap)
                            } else if (!photoWaterMarkPainter.getWaterMarkItems()
                                    .isEmpty() && photoWaterMarkPainter.isMadridWaterMark
                            ) {
                                // Madrid watermark need process differently
                                val subWatermarkType =
                                    photoWaterMarkPainter.getWaterMarkItems()[0].waterMarkPosition.subImage
                                // A one-side Madrid watermark was merged into the YUV, so the
                                // gainmap is extended with transparent space to cover the added
                                // area; scale is the height before border filling divided by the
                                // final height.
                                if (WaterMarkManager.isOneSideMadridWaterMark(subWatermarkType.type)) {
                                    // For example, a height of 3000 before the border and 4000
                                    // after gives scale 0.75, so a 750-pixel-high gainmap becomes
                                    // 1000 pixels high with the original drawn at the top.
                                    val scale = yuvHeight.toFloat() / outYuvData.height
                                    val madridBitmap = Bitmap.createBitmap(
                                        gainmap.width, (gainmap.height / scale).toInt(),
                                        BitmapUtils.getConfig(gainmap)
                                    )
                                    with(Canvas(madridBitmap)) {
                                        drawColor(Color.TRANSPARENT)
                                        drawBitmap(gainmap, 0f, 0f, Paint())
                                    }
                                    val newGainmap = Gainmap(madridBitmap)
                                    HDRUtils.copyGainmapParams(
                                        mPhotoInfoProvider.gainmapData.originGainmap,
                                        newGainmap
                                    )
                                    writeBitmap.gainmap = newGainmap
                                } else if (WaterMarkManager.isFourSideMadridWaterMark(subWatermarkType.type)) {
                                    // For a four-side frame, scale is the original gainmap width
                                    // over the rotated gainmap's width, and the watermark size and
                                    // padding are divided by it.
                                    val scale =
                                        mPhotoInfoProvider.gainmapData.originWidth.toFloat() / gainmap.width
                                    // For example, originWidth 4000 and gainmap width 1000 give
                                    // scale 4, so a 4400 by 5600 frame becomes a 1100 by 1400
                                    // bitmap and a padding of 200 becomes 50.
                                    val madridBitmap = Bitmap.createBitmap(
                                        (mPhotoInfoProvider.waterMarkManager
                                            .originWidth / scale).toInt(),
                                        (mPhotoInfoProvider.waterMarkManager
                                            .originHeight / scale).toInt(),
                                        BitmapUtils.getConfig(gainmap)
                                    )
                                    with(Canvas(madridBitmap)) {
                                        drawColor(Color.TRANSPARENT)
                                        drawBitmap(
                                            gainmap, subWatermarkType.paddingX / scale,
                                            subWatermarkType.paddingY / scale, Paint()
                                        )
                                    }
                                    val newGainmap = Gainmap(madridBitmap)
                                    HDRUtils.copyGainmapParams(
                                        mPhotoInfoProvider.gainmapData.originGainmap,
                                        newGainmap
                                    )
                                    writeBitmap.gainmap = newGainmap
                                }
                            } else {
                                // Non-Madrid or no watermark: watermark items are drawn onto the
                                // pixels, and the original Gainmap object gets the rotated
                                // contents and is attached.
                                drawWatermark(photoWaterMarkPainter, writeBitmap)
                                if (mPhotoInfoProvider.gainmapData.originGainmap != null) {
                                    mPhotoInfoProvider.gainmapData.originGainmap!!.setGainmapContents(
                                        gainmap
                                    )
                                }
                                writeBitmap.gainmap = mPhotoInfoProvider.gainmapData.originGainmap
                            }
                        }
                        // Writes straight into outStream; the returned buffer is not used here,
                        // and a null effect gainmap reaches this point with no gainmap and no
                        // watermark drawn.
                        compressAndSaveJpeg(writeBitmap, iccArrayBuffer, outputExif, outStream)
                    } else if (forceUseCloudWatermark) {
                        // Non-XDR path with a forced cloud watermark; the pixels go through a
                        // bitmap JPEG encode instead of the direct YUV compression.
                        writeBitmap = addCloudWatermark(writeBitmap)
                        // Do the bitmap compress/exif procedure
                        if (writeSaveBitmapToFile(
                                writeBitmap, iccArrayBuffer, outputExif, outStream
                            ) != 0
                        ) {
                            setResult(false, "addCloudWatermark, save error... ")
                            break
                        }
                    } else if (!photoWaterMarkPainter.getWaterMarkItems()
                            .isEmpty() && !photoWaterMarkPainter.isMadridWaterMark
                    ) {
                        // draw non-Madrid watermark
                        drawWatermark(photoWaterMarkPainter, writeBitmap)
                        // Do the bitmap compress/exif procedure
                        if (writeSaveBitmapToFile(
                                writeBitmap, iccArrayBuffer, outputExif, outStream
                            ) != 0
                        ) {
                            setResult(false, "drawWatermark, save error... ")
                            break
                        }
                    } else {
                        // Madrid or no watermark: compress the yuv data directly
                        val dst: ByteBuffer? = DualPhotoJni.compressI420ToJpeg(
                            outYuvData.yuvDataPointer, outYuvData.width, outYuvData.height,
                            100, outYuvData.needReleaseYuvPointer
                        )
                        if (dst == null) {
                            setResult(false, "")
                            break
                        }

                        val jpegBytes = dst.array()
                        // Adds the EXIF and the optional ICC profile to the JPEG bytes; null means
                        // this step failed.
                        val jpegOut = DualPhotoFileUtils.writeExif2Buffer(
                            jpegBytes,
                            outputExif, iccArrayBuffer
                        )
                        if (jpegOut == null) {
                            setResult(false, "")
                            break
                        }
                        outStream.write(jpegOut)
                        outStream.close()
                    }
                    isSaveSuccess = true
                } while (false)
                if (!isSaveSuccess) {
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, "writeBitmap: FileNotFoundException")
                e.printStackTrace()
                setResult(false, "")
                return
            } finally {
                IOUtils.close(TAG, outStream)
            }

            // Reached only after a successful write: the file is scanned and upserted into
            // MediaStore before the success result is posted.
            Log.w(TAG, "save use : " + (System.currentTimeMillis() - startTime))
            BaseMediaUtils.triggerScanFile(displayName)
            MediaStoreUtils.upsert(StaticContext.sGetAndroidContext(), displayName)
            setResult(true, displayName)
        }

        /**
         * Encodes the bitmap at quality 100 into memory, then writes it with the EXIF to
         * outStream; wide-gamut bitmaps also carry the ICC profile and the MPF flag. It returns
         * the buffer holding the encoded JPEG as it was before the EXIF step.
         */
        @Throws(IOException::class)
        private fun compressAndSaveJpeg(
            bitmap: Bitmap, icc: ByteArray?,
            exif: ExifInterface, outStream: OutputStream
        ): ByteArrayOutputStream {
            var jpeg: ByteArrayInputStream
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            jpeg = ByteArrayInputStream(baos.toByteArray())
            if (bitmap.colorSpace != null && bitmap.colorSpace!!.isWideGamut) {
                if (icc != null) {
                    exif.setIccData(icc)
                    dispatchMPF(exif)
                    exif.saveJpegAttributes(jpeg, outStream)
                }
            } else {
                exif.saveJpegAttributes(jpeg, outStream)
            }
            return baos
        }

        /**
         * Encodes through compressAndSaveJpeg into a separate in-memory stream, then adds the EXIF
         * and ICC to the returned JPEG bytes with writeExif2Buffer. It returns -1 when that yields
         * null, and 0 after writing and closing outStream.
         */
        @Throws(IOException::class)
        private fun writeSaveBitmapToFile(
            writeBitmap: Bitmap, icc: ByteArray?, exif: ExifInterface,
            outStream: BufferedOutputStream
        ): Int {
            val byteArrayOutputStream = compressAndSaveJpeg(writeBitmap, icc, exif, ByteArrayOutputStream())
            val jpegBytes = byteArrayOutputStream.toByteArray()
            val jpegOut = DualPhotoFileUtils.writeExif2Buffer(jpegBytes, exif, icc)
            if (jpegOut == null) {
                return -1
            }
            outStream.write(jpegOut)
            outStream.close()
            return 0
        }

    }

    companion object {
        /**
         * Used as the log tag and as the tag passed to XStorage.insert.
         */
        private const val TAG = "AdjustMenuViewModel"
    }
}

/*
 * Pulls metadata, depth data and bitmaps out of a dual (portrait/refocus) photo and serves them
 * through IPhotoInfoProvider getters. Callers must call initDataSource first, then subscribe to
 * getExtractPhotoObservable. The observable reopens the source stream for each step: effect EXIF,
 * depth XMP, bokeh caps, then a sampled display bitmap, which it emits early. Last, it splits the
 * whole file's bytes into the origin JPEG and depth regions, which fills the shared fields that
 * most getters and decodeOriginYuv read; releaseInitData later drops the process bitmap and depth
 * buffer.
 */
package com.miui.extraphoto.refocus.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Gainmap
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.miui.camerainfra.exif.ExifInterface
import com.miui.extraphoto.common.feature.watermark.WaterMarkManager
import com.miui.extraphoto.common.gles.utils.TextureUtils
import com.miui.extraphoto.common.hdr.HDRUtils
import com.miui.extraphoto.common.storage.Storage
import com.miui.extraphoto.common.utils.BitmapUtils
import com.miui.extraphoto.common.utils.FileUtils
import com.miui.extraphoto.common.utils.IOUtils
import com.miui.extraphoto.common.utils.ImageUtils
import com.miui.extraphoto.common.utils.MathUtils
import com.miui.extraphoto.common.utils.StaticContext
import com.miui.extraphoto.refocus.IPhotoInfoProvider
import com.miui.extraphoto.refocus.algorithm.DualPhotoJni
import com.miui.extraphoto.refocus.config.RefocusAccessUtils
import com.miui.extraphoto.refocus.exception.ExtractException
import com.miui.extraphoto.refocus.utils.DualPhotoFormatUtils

import io.reactivex.Observable

import java.io.ByteArrayInputStream
import java.util.Arrays

import kotlin.math.abs

/**
 * Holds all extraction results as mutable fields, so the getters give real values only after the
 * observable has run its origin-decode stage.
 */
class PhotoInfoProvider : IPhotoInfoProvider {
    private val mEffectPhotoMetaData = EffectPhotoMetaData()
    private val mOriginPhotoMetaData = OriginPhotoMetaData()
    private val mDepthPhotoMetaData = DepthPhotoMetaData()
    private val mCapsConfigInfo = CapsConfigInfo()
    private val mGainmapData = GainmapData()
    private var mOriginColorSpace: ColorSpace? = null//原图的Color Space

    /**
     * lateinit: any access before initDataSource throws UninitializedPropertyAccessException.
     */
    private lateinit var mSource: Storage
    /**
     * Set only during extraction; index 0 is read as the origin JPEG start offset and index 1 as
     * its exclusive end. decodeOriginYuv reads index 0, so calling it before extraction throws,
     * and only SecurityException is caught there.
     */
    private lateinit var mDataSeparation: IntArray

    private var mProcessBitmap: Bitmap? = null
    private var mDisplayBitmap: Bitmap? = null
    /**
     * Size of mProcessBitmap, the scaled copy of the rotated origin image.
     */
    private var mProcessedWidth = 0
    private var mProcessedHeight = 0
    /**
     * Size of the origin bitmap after both rotations in the extraction, before scaling; fixFocusXY
     * uses it as the centre fallback.
     */
    private var mOriginProcessBitmapWidth = 0
    private var mOriginProcessBitmapHeight = 0

    private var mDepth: ByteArray? = null
    /**
     * -1 marks an unset focus until extraction copies it from the depth metadata.
     */
    private var mFocusX = -1
    private var mFocusY = -1

    /**
     * Size limit passed to ImageUtils.getScaleBitmapByMaxSize when building mProcessBitmap.
     */
    private val MAX_PROCESS_SIZE = 1280
    /**
     * Depth metadata versions above this are rejected by isPhotoSupport.
     */
    private val MAX_SUPPORT_VERSION= 4
    /**
     * useSameBokehAlgo needs a depth version of at least this.
     */
    private val SUPPORT_SAME_EFFECT_VERSION = 4

    /**
     * Rejects the photo when the depth version is over 4 (for example 5), or when the portrait
     * type is "mi_portrait" with a profile other than 0 or 1 (for example profile 2); every other
     * case is supported.
     */
    override fun isPhotoSupport(): Boolean {
        if (mDepthPhotoMetaData.mVersionCode > MAX_SUPPORT_VERSION) {
            Log.d(TAG, String.format("methods is isPhotoSupport , version is %d", mDepthPhotoMetaData.mVersionCode))
            return false
        }
        if (!TextUtils.isEmpty(getPortraitType()) && getPortraitType() == "mi_portrait"
                && getProfile() != 0 && getProfile() != 1) {
            Log.d(TAG, String.format("methods is isPhotoSupport , PortraitType is %s , getProfile is %d", getPortraitType(), getProfile()))
            return false
        }
        return true
    }

    /**
     * If either coordinate is negative, both are reset to the centre of the rotated origin image,
     * e.g. 3000x4000 gives (1500, 2000). It must run after mOriginProcessBitmapWidth/Height are
     * set.
     */
    private fun fixFocusXY() {
        if (mFocusX < 0 || mFocusY < 0) {
            mFocusX = mOriginProcessBitmapWidth / 2
            mFocusY = mOriginProcessBitmapHeight / 2
            Log.e(TAG, "fix focusX, focusY")
        }
    }

    override fun getProfile(): Int {
        return mDepthPhotoMetaData.profile
    }

    /**
     * Falls back to sRGB until extraction has recorded the decoded origin bitmap's color space.
     */
    override fun getColorSpace(): ColorSpace {
        return mOriginColorSpace ?: ColorSpace.get(ColorSpace.Named.SRGB)
    }

    override fun getOriginBitmapWidth(): Int {
        return mOriginProcessBitmapWidth
    }

    override fun getOriginBitmapHeight(): Int {
        return mOriginProcessBitmapHeight
    }

    override fun getProcessWidth(): Int {
        return mProcessedWidth
    }

    override fun getProcessHeight(): Int {
        return mProcessedHeight
    }

    override fun getDepthDataOrientation(): Int {
        return ImageUtils.getPhotoOrientationByDegree(getDepthDataDegree())
    }

    override fun getISO(): Int {
        return mDepthPhotoMetaData.mISO
    }

    override fun getOriginImageDegree(): Int {
        return mOriginPhotoMetaData.mOriginDegree
    }

    override fun getEffectImageDegree(): Int {
        return mEffectPhotoMetaData.mEffectDegree
    }

    /**
     * A stored degree of -1 means the depth map has no orientation of its own, so it inherits the
     * origin image degree.
     */
    override fun getDepthDataDegree(): Int {
        val depthDataDegree = mDepthPhotoMetaData.depthDataDegree
        if (depthDataDegree == -1) {
            return mOriginPhotoMetaData.mOriginDegree
        }
        return mDepthPhotoMetaData.depthDataDegree
    }

    override fun isMiMovie(): Boolean {
        return mDepthPhotoMetaData.mIsMiMovie
    }

    override fun getFocusX(): Int {
        return mFocusX
    }

    override fun getFocusY(): Int {
        return mFocusY
    }

    override fun getBlurLevel(): Int {
        return mDepthPhotoMetaData.blurLevelInt
    }

    override fun getBokehMappingVersion(): Int {
        Log.d(TAG, "mBokehMappingVersion is " + mDepthPhotoMetaData.mBokehMappingVersion)
        return mDepthPhotoMetaData.mBokehMappingVersion
    }

    override fun getShineLevel(): Int {
        return mDepthPhotoMetaData.shineLevel
    }

    override fun getShineThreshold(): Int {
        return mDepthPhotoMetaData.shineThreshold
    }

    override fun getFilterId(): Int {
        return mDepthPhotoMetaData.filterId
    }

    override fun isMirror(): Boolean {
        return mEffectPhotoMetaData.mirror
    }

    override fun getWaterMarkManager(): WaterMarkManager {
        return mEffectPhotoMetaData.waterMarkManager
    }

    /**
     * A null type reads as "portrait". The extraction compares the raw field, so null there takes
     * the non-"mi_portrait" scaling branch.
     */
    override fun getPortraitType(): String {
        return mDepthPhotoMetaData.portraitType ?: "portrait"
    }

    /**
     * True only when the recorded product name equals this device's Build.PRODUCT, the depth
     * version is at least 4, and one of the three bokeh library flags is on.
     */
    override fun useSameBokehAlgo(): Boolean {
        val name = mDepthPhotoMetaData.mProductName
        var res = false
        if (name != null) {
            Log.d(TAG, "name = $name , versionCode = ${mDepthPhotoMetaData.mVersionCode}")
            if (name == Build.PRODUCT
                    && mDepthPhotoMetaData.mVersionCode >= SUPPORT_SAME_EFFECT_VERSION
                    && (RefocusAccessUtils.useCameraLibrary() || RefocusAccessUtils.useAncSingleBokehLibrary()
                            || RefocusAccessUtils.useMegviiCapRefocusLibrary())) {
                res = true
            }
        }
        Log.d(TAG, "mDepthPhotoMetaData.mVersionCode ${mDepthPhotoMetaData.mVersionCode}, useSameBokehAlgo $res")
        return res
    }

    override fun getOriginalExif(): ExifInterface {
        return mEffectPhotoMetaData.mSupportExif
    }

    override fun getProcessBitmap(): Bitmap? {
        return mProcessBitmap
    }

    override fun getDisplayBitmap(): Bitmap? {
        return mDisplayBitmap
    }

    /**
     * Natively decodes only the origin JPEG region of the file into YUV, rotated by (origin degree
     * − depth degree) mod 360. For example, origin 0 with depth 90 gives 270. Returns null if the
     * descriptor is unusable, the native call fails, or a SecurityException is thrown. With a null
     * Uri it returns the placeholder data unchanged.
     */
    override fun decodeOriginYuv(): YuvData? {
        try {
            // The -1 fields are placeholders that the native decoder fills.
            val yuvData = YuvData(-1, -1, -1)
            mSource.getUri()?.let {
                val originPhotoOffset = mDataSeparation[0]
                val originPhotoSize = mDepthPhotoMetaData.mOriginPhotoDataLength
                val degree = MathUtils.positiveModule(mOriginPhotoMetaData.mOriginDegree - getDepthDataDegree(), 360)
                val descriptor = StaticContext.sGetAndroidContext().contentResolver.openFileDescriptor(it, "r")
                // use closes the descriptor on every path, including the early null returns inside
                // the block.
                descriptor.use {
                    val fd = FileUtils.getNativeFdFromParcelFileDescriptor(descriptor)
                    if (fd == -1) {
                        return null
                    }
                    // Any non-zero native result counts as a decode failure.
                    if (DualPhotoJni.decodeJpeg2Yuv(fd, yuvData, originPhotoOffset, originPhotoSize, degree) != 0L) {
                        return null
                    }
                }
            }
            return yuvData
        } catch (e: SecurityException) {
            Log.e(TAG, "cannot open file", e)
        }
        return null
    }

    override fun getDepthData(): ByteArray? {
        return mDepth
    }

    override fun getSourcePath(): String {
        return mSource.getPath()
    }

    override fun getAfCode(): Int {
        return mDepthPhotoMetaData.mAfCode
    }

    override fun getTOF(): Int {
        return mDepthPhotoMetaData.mTOF
    }

    fun initDataSource(storage: Storage) {
        this.mSource = storage
    }

    override fun getDepthWidth(): Int {
        return mDepthPhotoMetaData.depthWidth
    }

    override fun getDepthHeight(): Int {
        return mDepthPhotoMetaData.depthHeight
    }

    /**
     * Needs both platform gainmap support and a gainmap captured from the origin bitmap during
     * extraction.
     */
    override fun isXDRPhoto(): Boolean {
        return HDRUtils.supportGainmapApi() && mGainmapData.originGainmap != null
    }

    override fun getGainmapData(): GainmapData? {
        return mGainmapData
    }

    override fun bokehLensMode() : Int {
        Log.d(TAG, "lensMode = " + mDepthPhotoMetaData.mBokehLensMode)
        return mDepthPhotoMetaData.mBokehLensMode
    }

    /**
     * Priority: apertures from the camera bokeh caps, then those from depth metadata, else an
     * empty array.
     */
    override fun getApertures(): FloatArray {
        if(mCapsConfigInfo.currentApertures.isNotEmpty()) {
            return mCapsConfigInfo.currentApertures
        }

        if (mDepthPhotoMetaData.mApertures != null) {
            return mDepthPhotoMetaData.mApertures
        }

        return FloatArray(0)
    }

    override fun forceUseCloudWatermark(): Boolean {
        return getWaterMarkManager().hasOriginImage()
    }

    /**
     * Recycles only the process bitmap and drops the depth buffer. The display bitmap and gainmap
     * copies stay in place.
     */
    fun releaseInitData() {
        mProcessBitmap?.recycle()
        this.mDepth = null
    }

    /**
     * 以异步方式读取原图，并返回截取下的展示图
     *
     * @return an Observable that emits the display Bitmap
     */
    fun getExtractPhotoObservable(): Observable<Bitmap> {
        // Each step opens a fresh input stream because the previous one is consumed. A null stream
        // silently skips that step. Exceptions thrown inside create reach the subscriber as
        // onError.
        return Observable.create { emitter ->
            //1、读取EffectImage的元数据
            mSource.getInputStream()?.use { inStream ->
                mEffectPhotoMetaData.extractEffectImageExifData(inStream)
            }

            // An EXIF width of 0 means the EXIF lacked dimensions, so they are read from the image
            // itself.
            if (mEffectPhotoMetaData.exifWidth == 0) {
                mSource.getInputStream()?.use {
                    mEffectPhotoMetaData.extractWidthHeight(it)
                }
            }

            // Depth XMP parsing also feeds the watermark manager. A null encrypted depth XML ends
            // extraction with an error, since refocus cannot work without it.
            mSource.getInputStream()?.use { inStream ->
                mDepthPhotoMetaData.extractDepthData(inStream)
                //处理水印
                getWaterMarkManager().initWaterMarkPositionXml(mDepthPhotoMetaData.mEncryptedDepthMapXml)
                if (mDepthPhotoMetaData.mEncryptedDepthMapXml == null) {
                    emitter.tryOnError(ExtractException("XMP depth map is null, photo not supported"))
                    return@create
                }
            }

            mSource.getInputStream()?.use { inStream ->
                mCapsConfigInfo.extractMiCamBokehData(inStream)
            }

            // Sample info is computed on its own stream so that the decode below starts from a
            // fresh stream.
            val inSampleInfo = mSource.getInputStream()?.use { inStream ->
                ImageUtils.computeInSampleInfo(inStream) }

            //缓存到当前的图片
            val displayBitmap = mSource.getInputStream()?.use { inputSteam ->
                inSampleInfo?.let { sampleInfo ->
                    val options = BitmapFactory.Options()
                    // A sample size of 4, for example, decodes a 4000x3000 image as 1000x750.
                    options.inSampleSize = sampleInfo.inSampleSize
                    val bitmap = BitmapFactory.decodeStream(inputSteam, null, options)
                    val displayBitmap = ImageUtils.generateBitmapWithOrientation(
                        bitmap,
                        mEffectPhotoMetaData.mEffectImageOrientation
                    )
                    displayBitmap
                }
            }

            // The display bitmap is emitted before the costly origin decode so the UI can show it
            // early. A null from the watermark sweep throws at !!, which turns into onError.
            displayBitmap?.let {
                mSource.getInputStream()?.use { stream ->
                    val bitmap = mEffectPhotoMetaData.waterMarkManager.sweepWaterMarkWithOriginOrientation(
                        displayBitmap, stream, mEffectPhotoMetaData.mEffectImageOrientation)!!
                    Log.d(TAG, String.format("display image width:%d,height:%d", bitmap.width, bitmap.height))
                    emitter.onNext(bitmap)
                }
            }


            // The lambda does not return here, so the later steps still run, but emitter calls
            // after a terminal event have no effect.
            if(displayBitmap == null) {
                emitter.tryOnError(ExtractException("extract display bitmap error."))
            }

            //2、读取原始文件
            mSource.getInputStream()?.use { inputStream ->
                val data = IOUtils.readInputStreamBytes(TAG, inputStream)
                // A null or empty read ends extraction with an error.
                if (data == null || data.isEmpty()) {
                    emitter.tryOnError(ExtractException("extract file failed!, uri is $mSource"))
                    return@create
                }
                //3、读取原图完整的exif
                mEffectPhotoMetaData.extractDataFromOriginFile(data)

                //计算原图jpeg数据区和深度图数据区信息
                mDataSeparation = DualPhotoFormatUtils.getDataSeparation(data, mDepthPhotoMetaData)
                // The region is used only if there are two entries, the start is positive and the
                // end is past the start. For example, [1024, 500000] yields a 498976-byte stream
                // starting at offset 1024.
                var jpegStream = if(mDataSeparation.size == 2 && mDataSeparation[0] > 0 && mDataSeparation[1] > mDataSeparation[0])
                    ByteArrayInputStream(data, mDataSeparation[0], mDataSeparation[1] - mDataSeparation[0]) else null

                // A bad separation skips the origin decode, so control falls through to the final
                // error.
                if (jpegStream == null) {
                    Log.d(TAG, "mDataSeparation :" + Arrays.toString(mDataSeparation))
                } else {
                    jpegStream.use { stream ->
                        //原图的元数据
                        mOriginPhotoMetaData.extractOriginImageExifData(stream)
                    }
                    //读取深度图
                    mDepth = DualPhotoFormatUtils.getDeepData(data, mDataSeparation)
                    //缓存原图
                    val decodeBitmap = DualPhotoFormatUtils.decodeOriginBitmap(data, mDataSeparation, null)
                    if (decodeBitmap == null) {
                        Log.d(TAG, "decodeOriginBitmap failed")
                        emitter.tryOnError(ExtractException("decodeOriginBitmap failed!, uri is $mSource"))
                        return@create
                    }
                    // First rotation: by the origin image degree, taken from the origin JPEG's own
                    // EXIF.
                    var originBitmap = ImageUtils.generateBitmapWithOrientation(decodeBitmap, mOriginPhotoMetaData.mOriginDegree)
                    // Gainmap dimensions are recorded after this first rotation only.
                    val hasGainmap = HDRUtils.supportGainmapApi() && originBitmap.hasGainmap()
                    if (hasGainmap) {
                        mGainmapData.originWidth = originBitmap.width
                        mGainmapData.originHeight = originBitmap.height
                        mGainmapData.originGainmap = originBitmap.gainmap
                    }
                    mOriginColorSpace = originBitmap.colorSpace
                    // When the depth degree differs from the origin orientation, the bitmap is
                    // rotated by (−depth degree) mod 360, e.g. 90 gives 270. The gainmap contents
                    // get the same rotation so they stay aligned with the pixels.
                    if (getDepthDataDegree() != mOriginPhotoMetaData.mOriginImageOrientation) {
                        val degree = MathUtils.positiveModule(-getDepthDataDegree(), 360)
                        originBitmap = ImageUtils.generateBitmapWithDegree(originBitmap, degree)
                        if (hasGainmap) {
                            val originGainmap = mGainmapData.originGainmap
                            originGainmap?.let { gainmap ->
                                gainmap.setGainmapContents(ImageUtils.generateBitmapWithDegree(mGainmapData.originGainmap?.gainmapContents, degree))
                            }
                        }

                    }
                    // Sizes are taken after both rotations, and fixFocusXY depends on them.
                    mOriginProcessBitmapWidth = originBitmap.width
                    mOriginProcessBitmapHeight = originBitmap.height
                    mFocusX = mDepthPhotoMetaData.focusX
                    mFocusY = mDepthPhotoMetaData.focusY
                    fixFocusXY()
                    // The three Xiaomi/Megvii portrait types pass an extra true flag to the
                    // scaler; all other types use the default call.
                    val processBitmap:Bitmap? =
                        if(mDepthPhotoMetaData.portraitType != "mi_portrait" &&
                            mDepthPhotoMetaData.portraitType != "megvii_single_portrait"  &&
                            mDepthPhotoMetaData.portraitType != "megvii_portrait") {
                            ImageUtils.getScaleBitmapByMaxSize(originBitmap, MAX_PROCESS_SIZE)
                        }else {
                            ImageUtils.getScaleBitmapByMaxSize(originBitmap, MAX_PROCESS_SIZE, true)
                        }
                    mProcessBitmap = processBitmap

                    //保证拿到这个方法回调的时候图片已经准备好了
                    processBitmap?.let {
                        // mProcessedWidth/Height always describe mProcessBitmap.
                        mProcessedWidth = it.width
                        mProcessedHeight = it.height
                        Log.d(TAG, String.format("photo info[origin width:%d,height:%d,process width:%d,process height:%d]",
                            getOriginBitmapWidth(), getOriginBitmapHeight(), mProcessedWidth, mProcessedHeight))
                        // For a vertical depth degree the display bitmap is a blank one with width
                        // and height swapped (a 1280x960 process bitmap gives 960x1280). Otherwise
                        // it is a mutable copy of the process bitmap.
                        mDisplayBitmap = if (TextureUtils.isVerticalDegree(abs(getDepthDataDegree()))) {
                            Bitmap.createBitmap(
                                getProcessHeight(),
                                getProcessWidth(),
                                BitmapUtils.getConfig(it),
                                true,
                                getColorSpace()
                            )
                        } else {
                            it.copy(BitmapUtils.getConfig(it), true)
                        }
                        // The preview gainmap copies the process bitmap's gainmap contents and
                        // parameters, so it matches the scaled size rather than the origin size.
                        if(HDRUtils.supportGainmapApi() && it.hasGainmap()) {
                            val previewGainmap = it.gainmap
                            previewGainmap?.let {
                                val contentsCopy = it.gainmapContents.copy(BitmapUtils.getConfig(it.gainmapContents), true)
                                mGainmapData.previewWidth = contentsCopy.width
                                mGainmapData.previewHeight = contentsCopy.height
                                mGainmapData.previewGainmap = Gainmap(contentsCopy)
                                HDRUtils.copyGainmapParams(it, mGainmapData.previewGainmap)
                            }
                        }
                        // Completion happens only when a process bitmap was produced, after every
                        // field above is set.
                        emitter.onComplete()
                    }
                }
            }

            // Every path that did not return early ends here. After onComplete this call does
            // nothing; otherwise (bad separation, null process bitmap, or a null stream) it
            // reports the failure.
            emitter.tryOnError(ExtractException("extract file failed!, uri is $mSource"))
        }
    }

    companion object {
        private const val TAG = "PhotoInfoProvider"
    }
}

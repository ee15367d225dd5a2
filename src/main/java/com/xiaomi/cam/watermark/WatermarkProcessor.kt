/*
 * Renders a watermark for a photo by walking a parsed layout tree and turning each enabled layout,
 * text or image view into a pendant, then snapping the tree into a bitmap. createWaterBitmap calls
 * createPendant, which copies config and device strings plus the source rotation into instance
 * fields. processView then recurses: layouts become groups whose children are processed with the
 * inherited background name, texts become paint-based pendants, and images are loaded and sized by
 * loadAndScaleImage. Later steps read those fields, so createPendant must run before any
 * processing, and each call overwrites the previous call's values. An exception anywhere in the
 * chain is caught at the top, and the source bitmap comes back unchanged.
 */
package com.xiaomi.cam.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.util.Size

import com.xiaomi.camera.util.SystemProperties
import com.xiaomi.json.WatermarkConfig
import com.xiaomi.json.parser.constants.ParserType
import com.xiaomi.json.parser.constants.PictureType
import com.xiaomi.json.parser.data.builder.FontData
import com.xiaomi.json.parser.data.wmimp.WmRes
import com.xiaomi.json.parser.data.wmimp.res.WmBackground
import com.xiaomi.json.parser.data.wmimp.res.WmCustomizeSettings
import com.xiaomi.json.parser.data.wmimp.res.WmTimeSelects
import com.xiaomi.json.parser.data.wmimp.view.WmDynamicImageView
import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wmimp.view.WmLayout
import com.xiaomi.json.parser.data.wmimp.view.WmTextView
import com.xiaomi.json.parser.data.wminterface.IWmView
import com.xiaomi.json.parser.utils.MapStringToValue
import com.xiaomi.pendant.Pendant
import com.xiaomi.pendant.PendantBitmap
import com.xiaomi.pendant.PendantGroup
import com.xiaomi.pendant.PendantGroupHorizontal
import com.xiaomi.pendant.PendantGroupOverlap
import com.xiaomi.pendant.PendantGroupVertical
import com.xiaomi.pendant.PendantTextHorizontalByFontMetrics
import com.xiaomi.pendant.PendantTileBitmap
import com.xiaomi.pendant.RotatePendantGroup
import com.xiaomi.pendant.RoundRectPendant
import com.xiaomi.util.Log

import java.text.Format
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Holds per-call state in mutable fields, so one instance carries the values of the most recent
 * createWaterBitmap call.
 */
class WatermarkProcessor {

    companion object {
        private const val TAG = "WatermarkProcessor"
    }

    /**
     * Watermark description used only as a log prefix; it is assigned first in createWaterBitmap
     * so later logs can name the watermark.
     */
    private lateinit var mWmDec: String

    /**
     * Compared case-insensitively with "in" in the fill branch of loadAndScaleImage to pick the
     * "_shadow" variant of an asset logo.
     */
    private lateinit var mPosition: String
    /**
     * Both device strings go into image file names in the fill branch; the name also picks the
     * asset-loaded logo path.
     */
    private lateinit var mDeviceLogo: String
    private lateinit var mDeviceName: String
    /**
     * Prefixes for the file names built in the two foreground-suffixed branches of
     * loadAndScaleImage that read these fields.
     */
    private lateinit var mLeicaLensStr: String
    private lateinit var mLeicaLooksStr: String
    /**
     * True when the region system property equals "cn" ignoring case; only the fill branch reads
     * it.
     */
    private var mIsCNDevice = false
    /**
     * Source rotation in degrees. A value where rotation % 180 != 0 (90 or 270) swaps width and
     * height in updateLayoutSize and processImageView, and blur backgrounds are rotated by it.
     */
    private var mSrcBitmapRotate = 0

    /**
     * Builds the pendant tree, wraps it in a counter-rotating group and snaps it into a bitmap in
     * the source's color space, limited to layerGroup. Any exception is logged, and srcBitmap
     * itself is returned, so the caller gets the unmodified photo on failure.
     */
    fun createWaterBitmap(
        context: Context,
        srcBitmap: Bitmap,
        pictureType: PictureType,
        srcBitmapRotate: Int,
        watermarkConfig: WatermarkConfig,
        folderPath: String,
        shadow: Boolean,
        shadowMode: PorterDuff.Mode?,
        layerGroup: String,
        userConfig: WmUserConfig?
    ): Bitmap {
        try {
            // Set before anything else can throw, so the catch block's log can name the watermark.
            mWmDec = watermarkConfig.watermarkMeta.wmDescription
            val wm = watermarkConfig.getLayoutConfig().wmLayout
            val view = createPendant(
                context,
                srcBitmap,
                pictureType,
                srcBitmapRotate,
                watermarkConfig,
                folderPath,
                wm,
                shadow,
                shadowMode,
                userConfig
            )
            // Counter-rotation: a source rotated 90 gives a group rotated 270, and a source
            // rotated 0 gives 360. The blur backgrounds rotated by mSrcBitmapRotate in
            // processLayout therefore add up to a full turn.
            val rotateGroup =
                (RotatePendantGroup(360 - srcBitmapRotate).with(-1, -1) as PendantGroup).add(view)

            Log.d(TAG, " createWaterBitmap start with layer $layerGroup")
            // For any named layer other than "background", the group with id "all_content" gets a
            // transparent background if it exists. An empty layerGroup or "background" keeps the
            // configured background.
            if (layerGroup.isNotEmpty() && layerGroup != "background") {
                rotateGroup.findPendant("all_content")?.withBackground(Color.TRANSPARENT)
            }
            return rotateGroup.snap(colorSpace = srcBitmap.colorSpace, layerGroup = layerGroup)
        } catch (e: Exception) {
            Log.e(TAG, "$mWmDec createWaterBitmap Exception: " + e.message)
            return srcBitmap
        }
    }

    /**
     * Copies config values into the shared fields that later steps read, then processes the root
     * layout with no parent and an empty background name. If the root comes back null because it
     * is disabled, the cast to Pendant throws, and createWaterBitmap returns the source.
     */
    private fun createPendant(
        context: Context,
        srcBitmap: Bitmap,
        type: PictureType,
        srcBitmapRotate: Int,
        config: WatermarkConfig,
        localWatermarkFolder: String,
        wm: WmLayout,
        shadow: Boolean,
        shadowMode: PorterDuff.Mode?,
        userConfig: WmUserConfig?
    ): Pendant {
        val wmRes = config.wmRes
        mPosition = config.getWatermarkPosition()
        mDeviceLogo = config.deviceLogo
        mDeviceName = config.deviceName
        mLeicaLensStr = config.mLeicaLensStr
        mLeicaLooksStr = config.mLeicaLooksStr
        val isLeicaPhone = config.getModelInfo()
        // The region string decides mIsCNDevice.
        val miuiRegion = SystemProperties.get("ro.miui.build.region", "cn")
        mIsCNDevice = "cn".equals(miuiRegion, true)
        mSrcBitmapRotate = srcBitmapRotate

        // This ratio scales every design value below: margins, direct sizes, font sizes, shadow
        // offsets and chart spacing.
        val ratio = com.xiaomi.pendant.utils.MakerUtil.getRatio(srcBitmap.width, srcBitmap.height)
        return processView(
            context,
            srcBitmap,
            type,
            wmRes,
            wm,
            localWatermarkFolder,
            ratio,
            parent = null,
            backgroundName = "",
            shadow,
            shadowMode,
            userConfig
        ) as Pendant
    }

    /**
     * Dispatches on the view's runtime type, tags each result with that view's layerGroup, and
     * adds it to parent when one is given. Disabled views give null. Any type other than layout,
     * text or image throws IllegalArgumentException, which ends the whole render.
     */
    private fun processView(
        context: Context,
        srcBitmap: Bitmap,
        type: PictureType,
        wmRes: WmRes,
        wmView: IWmView,
        localWatermarkFolder: String,
        ratio: Float,
        parent: PendantGroup?,
        backgroundName: String,
        shadow: Boolean,
        shadowMode: PorterDuff.Mode?,
        userConfig: WmUserConfig?
    ): Pendant? {
        val pendant = when (wmView) {
            is WmLayout -> {
                processLayout(
                    context,
                    srcBitmap,
                    type,
                    wmRes,
                    wmView,
                    localWatermarkFolder,
                    ratio,
                    backgroundName,
                    shadow,
                    shadowMode,
                    userConfig
                )?.also { it.withLayerGroup(wmView.layerGroup) }
            }

            is WmTextView -> {
                processTextView(
                    context,
                    wmView,
                    wmRes,
                    ratio,
                    backgroundName,
                    localWatermarkFolder
                )?.also { it.withLayerGroup(wmView.layerGroup) }
            }

            is WmImageView -> {
                processImageView(
                    context,
                    wmView,
                    srcBitmap,
                    type,
                    wmRes,
                    localWatermarkFolder,
                    ratio,
                    backgroundName,
                    shadow,
                    shadowMode,
                    userConfig
                )?.also { it.withLayerGroup(wmView.layerGroup) }
            }

            else -> {
                throw IllegalArgumentException("Unknown wmView type: ${wmView::class.simpleName}")
            }
        }
        // Children are attached here rather than in processLayout; the root call passes a null
        // parent, so the root is only returned.
        parent?.add(pendant)
        return pendant
    }

    private fun processLayout(
        context: Context,
        srcBitmap: Bitmap,
        type: PictureType,
        wmRes: WmRes,
        wmView: WmLayout,
        localWatermarkFolder: String,
        ratio: Float,
        backgroundName: String,
        shadow: Boolean,
        shadowMode: PorterDuff.Mode?,
        userConfig: WmUserConfig?
    ): Pendant? {
        val viewId = wmView.id
        if (!wmView.enabled) {
            Log.d(TAG, "$mWmDec $viewId is not enabled")
            return null
        }
        // Unrotated source size; updateLayoutSize decides which side a relative size refers to.
        val baseSize = Size(srcBitmap.width, srcBitmap.height)
        // Only "overlap", "horizontal" and "vertical" use wmView.degree; any other orientation
        // string gives a plain PendantGroup.
        val pendantGroup = when (wmView.orientation) {
            "overlap" -> PendantGroupOverlap(wmView.degree, viewId)
            "horizontal" -> PendantGroupHorizontal(wmView.degree, viewId)
            "vertical" -> PendantGroupVertical(wmView.degree, viewId)
            else -> PendantGroup(viewId)
        }
        // Gravity uses only the first element of the pair, and margins are design units scaled by
        // ratio, e.g. marginLeft 20 at ratio 1.5 gives 30.
        pendantGroup.with(
            updateLayoutSize(wmView.width, baseSize, ratio),
            updateLayoutSize(wmView.height, baseSize, ratio),
            wmView.gravity.first.toInt(),
            (wmView.marginLeft * ratio).toInt(),
            (wmView.marginTop * ratio).toInt()
        )

        val alpha = wmView.supportAlpha
        var targetBackgroundName = backgroundName
        // "@foreground=N" takes the Nth (0-based) foreground color of the inherited background,
        // e.g. N=1 with foreground ["#FFFFFF", "#000000"] gives black. If no ancestor named a
        // background, find returns null and the !! throws.
        if (wmView.backgroundRef.startsWith("@foreground")) {
            val background =
                wmRes.wmBackground.datas.find { it.name == backgroundName }!!
            val colorFromTextView = Color.parseColor(
                background.foreground[
                    wmView.backgroundRef.split(
                        "="
                    )[1].toInt()
                ]
            )
            pendantGroup.withBackground(
                if (alpha) AlphaUtil.updateAlpha(
                    colorFromTextView,
                    wmView.alphaRatio
                ) else colorFromTextView
            )
        } else if (wmView.backgroundRef.startsWith("#")) {
            // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise.
            val color = Color.parseColor(wmView.backgroundRef)
            pendantGroup.withBackground(
                if (alpha) AlphaUtil.updateAlpha(
                    color,
                    wmView.alphaRatio
                ) else color
            )
        } else if (wmView.backgroundRef.split("=").size >= 2) {
            val background = wmView.backgroundRef.split("=")[1]
            if (backgroundName.isEmpty()) {
                targetBackgroundName = background
            }
            val bgRef =
                wmRes.wmBackground.datas.find { it.name == background }!!
            val bgValue = bgRef.getValue()
            val algo = bgValue.algoName
            // Without an algorithm the background is the configured color plus an optional image
            // from the folder, with a shader built from the entry's tile mode.
            if (algo == null) {
                val bgBitmap: Bitmap? = if (bgValue.bgImg != null) {
                    com.xiaomi.json.parser.utils.FileUtil.loadBitmapFromPath("$localWatermarkFolder/${bgValue.bgImg}")
                } else {
                    null
                }
                val shader = MakerUtil.getBitmapShader(bgValue.shaderTileMode, bgBitmap, viewId)
                pendantGroup.withBackground(bgValue.bgColor, bgBitmap, null, shader)
            } else {
                Log.d(TAG, "$mWmDec processLayout algo: $algo")
                when {
                    algo.startsWith("light_blur") -> {
                        // Both blur branches blur the full source and differ only in the level
                        // argument (1 here, 2 for dark). The blurred image is rotated by
                        // mSrcBitmapRotate to cancel the group's counter-rotation.
                        val bgBitmap = AlgoUtil.blurBitmap(srcBitmap, 1)
                        val bitmap = rotateBitmap(bgBitmap, mSrcBitmapRotate)
                        pendantGroup.withBackground(Color.TRANSPARENT, bitmap, null)
                    }

                    algo.startsWith("dark_blur") -> {
                        val bgBitmap = AlgoUtil.blurBitmap(srcBitmap, 2)
                        val bitmap = rotateBitmap(bgBitmap, mSrcBitmapRotate)
                        pendantGroup.withBackground(Color.TRANSPARENT, bitmap, null)
                    }

                    algo.startsWith("gradient_color") -> {
                        // Gradient parameters are parsed from the algorithm string itself. The
                        // bitmap is a fixed 720x720 and is written to "<folder>/<background>.png"
                        // before it is used.
                        val config = AlgoUtil.parseGradientColorParams(algo)
                        val bitmap =
                            AlgoUtil.genGradientColorBitmap(Size(720, 720), config)
                        FileUtil.saveBitmapToPNG(bitmap, "$localWatermarkFolder/$background.png")
                        pendantGroup.withBackground(Color.TRANSPARENT, bitmap, null)
                    }

                    algo.startsWith("noise_blur") -> {
                        if (bgValue.bgImg != null) {
                            val pngPath = "$localWatermarkFolder/${bgValue.bgImg}"
                            val bgBitmap = com.xiaomi.json.parser.utils.FileUtil.loadBitmapFromPath(pngPath)
                            if (bgBitmap != null) {
                                // The tile size is one tenth of the source, e.g. 4000x3000 gives
                                // 400x300 tiles. The tile pendant is added as a child before the
                                // layout's own children, so it comes first in the group.
                                val noiseBlurPendant =
                                    PendantTileBitmap(
                                        bgBitmap,
                                        srcBitmap.width / 10,
                                        srcBitmap.height / 10
                                    ).with(-2, -2)
                                pendantGroup.add(noiseBlurPendant)
                            } else {
                                Log.d(TAG, "$mWmDec processLayout: $algo bgBitmap is null")
                            }
                        }
                    }

                    else -> {
                        // An unknown algorithm leaves the group with no background at all.
                        Log.d(TAG, "$mWmDec processLayout: $algo is not supported")
                    }
                }
            }
        }

        // Results are discarded here because processView attaches each non-null child to
        // pendantGroup itself.
        wmView.childViews.forEach {
            processView(
                context,
                srcBitmap,
                type,
                wmRes,
                it,
                localWatermarkFolder,
                ratio,
                pendantGroup,
                targetBackgroundName,
                shadow,
                shadowMode,
                userConfig
            )
        }
        return pendantGroup
    }

    /**
     * Builds a text pendant from the referenced font and the inherited background. It is a rounded
     * rectangle around the text when rectParams exist and the text is non-empty, otherwise plain
     * text placed by font metrics.
     */
    private fun processTextView(
        context: Context,
        wmView: WmTextView,
        wmRes: WmRes,
        ratio: Float,
        backgroundName: String,
        localWatermarkFolder: String
    ): Pendant? {
        if (!wmView.enabled) {
            Log.d(TAG, "$mWmDec ${wmView.id} is not enabled")
            return null
        }
        // A fontRef with no entry throws IllegalStateException via error().
        val fontData: FontData =
            wmRes.wmFontsGroup.fontsMap[wmView.fontRef] ?: error("Font data not found")
        // The safe cast gives null when the name is absent or the entry is not a Background; null
        // also means rectangle colors cannot resolve foreground refs.
        val wmBg =
            wmRes.wmBackground.datas.find { it.name == backgroundName } as? WmBackground.Background
        val font = MapStringToValue.getFont(context, fontData, wmBg, localWatermarkFolder)
        // Font size multiplies by view scale and ratio, e.g. 30 * (1.2 * 1.5) = 54.
        font.textSize = font.textSize * (wmView.scale * ratio)
        // Truncates, e.g. 255 * 0.5 = 127.5 becomes 127.
        font.alpha = (font.alpha * wmView.alphaRatio).toInt()
        // The shadow array is read as radius, dx, dy and color string, with the first three scaled
        // by ratio. The shadow is set only when the radius is positive and the color is not 0
        // (fully transparent black). Its alpha is scaled by the text alpha, e.g. 200 * 127 / 255 =
        // 99.
        val shadowRadius = fontData.shadow[0].toFloat() * ratio
        val shadowColor = Color.parseColor(fontData.shadow[3])
        if (shadowRadius > 0 && shadowColor != 0) {
            font.setShadowLayer(
                shadowRadius,
                fontData.shadow[1].toFloat() * ratio,
                fontData.shadow[2].toFloat() * ratio,
                Color.argb(
                    Color.alpha(shadowColor) * font.alpha / 255,
                    Color.red(shadowColor),
                    Color.green(shadowColor),
                    Color.blue(shadowColor)
                )
            )
        }
        val rectParams = wmView.rectParams
        if (rectParams != null && wmView.text.isNotEmpty()) {
            // A non-empty ref not starting with "#" resolves as an index into the background's
            // foreground list when a background exists. An empty ref gives transparent, and
            // anything else goes to Color.parseColor.
            val rectLineColor =
                if (rectParams.rectLineColorRef.isNotEmpty() && !rectParams.rectLineColorRef.startsWith(
                        "#"
                    ) && wmBg != null
                ) {
                    Color.parseColor(wmBg.foreground[(rectParams.rectLineColorRef.split("="))[1].toInt()])
                } else if (rectParams.rectLineColorRef.isEmpty()) {
                    Color.TRANSPARENT
                } else {
                    Color.parseColor(rectParams.rectLineColorRef)
                }
            val rectFillColor =
                if (rectParams.rectFillColorStr.startsWith("@foreground") && wmBg != null) {
                    wmBg.foreground?.get(rectParams.rectFillColorStr.split("=")[1].toInt())
                        ?.let { Color.parseColor(it) }
                        ?: rectParams.rectFillColor
                } else {
                    rectParams.rectFillColor
                }
            // Both colors get the view's alphaRatio only when supportAlpha is set.
            val fColor = if (wmView.supportAlpha) {
                AlphaUtil.updateAlpha(rectLineColor, wmView.alphaRatio)
            } else rectLineColor
            val fillColor = if (wmView.supportAlpha) {
                AlphaUtil.updateAlpha(rectFillColor, wmView.alphaRatio)
            } else rectFillColor

            val rectTextPendant = RoundRectPendant(
                context,
                wmView.text,
                rectTextPaint = font,
                rectTextWidthGap = rectParams.rectTextWidthGap,
                rectTextHeightGap = rectParams.rectTextHeightGap,
                strokeWidth = rectParams.rectLineWidth,
                rectRadius = rectParams.rectRadius,
                ratio = ratio,
                strokeColor = fColor,
                fillColor = fillColor
            )
            // Positive rectangle sizes are scaled by ratio and view scale, e.g. 100 * 1.5 * 1.2 =
            // 180. Zero or negative values pass through unscaled.
            rectTextPendant.with(
                if (rectParams.rectWidth.first > 0) (rectParams.rectWidth.first * ratio * wmView.scale).toInt() else rectParams.rectWidth.first.toInt(),
                if (rectParams.rectHeight.first > 0) (rectParams.rectHeight.first * ratio * wmView.scale).toInt() else rectParams.rectHeight.first.toInt(),
                wmView.layoutGravity.first.toInt(),
                (wmView.marginLeft * ratio).toInt(),
                (wmView.marginTop * ratio).toInt()
            )
            rectTextPendant.withBackground(wmView.background)
            return rectTextPendant
        } else {
            val pendantText =
                PendantTextHorizontalByFontMetrics(wmView.text, font)
            // No width or height is given here, so the text pendant keeps whatever size with()
            // defaults to.
            pendantText.with(
                gravity = wmView.layoutGravity.first.toInt(),
                leftOffset = (wmView.marginLeft * ratio).toInt(),
                topOffset = (wmView.marginTop * ratio).toInt()
            )
            pendantText.withBackground(wmView.background)
            return pendantText
        }
    }

    /**
     * Returns a new filtered bitmap; for 90 or 270 degrees its width and height are swapped
     * relative to the original.
     */
    private fun rotateBitmap(original: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(
            original, 0, 0, original.width, original.height, matrix, true
        )
    }

    /**
     * Turns a design size into pixels. REF_DIRECT scales by ratio, REF_WIDTH and REF_HEIGHT take a
     * fraction of the source side, and those three results are bumped to an even number by adding
     * it % 2, e.g. 67 * 1.0 gives 68 and 67 * 1.5 = 100 stays 100. A negative odd value moves away
     * from zero (-3 becomes -4). Any other type is truncated without scaling.
     */
    private fun updateLayoutSize(r: Pair<Number, ParserType>, base: Size, ratio: Float) =
        when (r.second) {
            ParserType.REF_DIRECT -> {
                ((r.first.toDouble() * ratio).toInt().let {
                    it + it % 2
                })
            }

            // When the source is rotated 90 or 270, "width" means the source height, e.g. 0.25 of
            // a 3000x4000 source rotated 90 gives 1000.
            ParserType.REF_WIDTH -> ((r.first.toDouble() * if (mSrcBitmapRotate % 180 != 0) base.height else base.width).toInt()).let {
                it + it % 2
            }

            ParserType.REF_HEIGHT -> ((r.first.toDouble() * if (mSrcBitmapRotate % 180 != 0) base.width else base.height).toInt()).let {
                it + it % 2
            }

            else -> r.first.toInt()
        }

    /**
     * Only for a live-photo picture with a dynamic image view does this return a same-size
     * transparent copy; every other case returns the input unchanged. wmRes and backgroundName do
     * not affect the result.
     */
    private fun processForLivephoto(
        bitmap: Bitmap,
        wmImage: WmImageView,
        type: PictureType,
        wmRes: WmRes,
        backgroundName: String
    ) : Bitmap {
        var bitmap = bitmap
        if (type === PictureType.TYPE_LIVE_PHOTO && wmImage is WmDynamicImageView) {
            Log.d(TAG, "$mWmDec ${wmImage.id} hasDynamicView")
            // The bitmap passed in may be the source photo, so it is left untouched and only a
            // mutable copy is cleared. Callers must use only the returned bitmap from this point on.
            bitmap = bitmap.copy(bitmap.config!!, true)
            bitmap.eraseColor(Color.TRANSPARENT)
        }
        return bitmap
    }

    /**
     * Builds a bitmap pendant for an image view, or null when it is disabled or nothing loads. A
     * view with an empty imagePath is "geometric": it draws the source photo, keeps the source
     * rotation and is the only kind that gets shadow settings. A view with a file path has its
     * positive sizes scaled by ratio and is drawn unrotated.
     */
    private fun processImageView(
        context: Context,
        wmView: WmImageView,
        srcBitmap: Bitmap,
        type: PictureType,
        wmRes: WmRes,
        localWatermarkFolder: String,
        ratio: Float,
        backgroundName: String,
        shadow: Boolean,
        shadowMode: PorterDuff.Mode?,
        userConfig: WmUserConfig?
    ): Pendant? {
        if (!wmView.enabled) {
            Log.d(TAG, "$mWmDec ${wmView.id} is not enabled")
            return null
        }
        var rotation = mSrcBitmapRotate
        // The size already includes getImgSize display sizing and the view's own scale from
        // loadAndScaleImage.
        val (size, wmBitmap) = loadAndScaleImage(
            context, wmView, srcBitmap, type,
            wmRes, localWatermarkFolder, backgroundName,
            ratio, userConfig
        )
        if (wmBitmap == null) {
            Log.d(TAG, "$mWmDec ${wmView.id} loadAndScaleImage bitmap is null")
            return null
        }
        val shader =
            MakerUtil.getBitmapShader(wmView.shaderTileMode, wmBitmap, wmView.id)

        val geometric = wmView.imagePath.isEmpty()
        var reSizeW = size.width
        var reSizeH = size.height
        // Only positive sizes are scaled; zero or negative values pass through as they are.
        if (!geometric) {
            reSizeW =
                if (reSizeW > 0) {
                    (reSizeW * ratio).toInt()
                } else {
                    reSizeW
                }
            reSizeH =
                if (reSizeH > 0 ) {
                    (reSizeH * ratio).toInt()
                } else {
                    reSizeH
                }
            rotation = 0
        }
        var w: Int
        var h: Int
        // For a rotated geometric view the box is swapped, e.g. a 4000x3000 source rotated 90
        // gives w 3000 and h 4000.
        if (rotation % 180 != 0) {
            w = reSizeH
            h = reSizeW
        } else {
            w = reSizeW
            h = reSizeH
        }
        val geometricShadow = geometric && shadow
        val shMode = if (geometric) shadowMode else null
        // The live-photo step runs after the shader was built from wmBitmap, so the shader keeps
        // the original bitmap even when the pendant gets a cleared copy.
        val processBitmap = processForLivephoto(wmBitmap, wmView, type, wmRes, backgroundName)
        val pendant =
            PendantBitmap(
                processBitmap,
                rotation,
                wmView.id,
                wmView.alphaRatio,
                shader,
                geometricShadow,
                shMode
            ).with(
                w,
                h,
                wmView.layoutGravity.first.toInt(),
                (wmView.marginLeft * ratio).toInt(),
                (wmView.marginTop * ratio).toInt()
            )
        pendant.withBackground(wmView.background)
        return pendant
    }

    /**
     * 加载并缩放图片
     */
    private fun loadAndScaleImage(
        context: Context,
        wmImage: WmImageView,
        srcBitmap: Bitmap,
        type: PictureType,
        wmRes: WmRes,
        localWatermarkFolder: String,
        backgroundName: String,
        ratio: Float,
        userConfig: WmUserConfig?
    ): Pair<Size, Bitmap?> {
        // The imagePath string is parsed into a map whose "pathType" picks how the file name is
        // built. Each branch yields a bitmap or null, and the result is sized by getImgSize
        // against the display size, giving 0x0 when nothing loaded. An empty imagePath returns the
        // source bitmap and its size. The view's scale is applied to the size last.
        val (initSize, initBitmap) =
            if (wmImage.imagePath.isNotEmpty()) {
                val thumbnailPathMap = FileUtil.parsePathToMap(wmImage.imagePath)
                Log.d(
                    TAG,
                    "$mWmDec loadAndScaleImage viewId: ${wmImage.id}  imagePath: ${wmImage.imagePath} pathMap: $thumbnailPathMap"
                )

                val bitmap =
                    when (thumbnailPathMap["pathType"]) {
                        "direct" -> {
                            // The "path" entry is used as a file name relative to the watermark
                            // folder.
                            val path = "$localWatermarkFolder/${thumbnailPathMap["path"]}"
                            Log.d(TAG, "$mWmDec direct view.id: ${wmImage.id} path:$path")
                            com.xiaomi.json.parser.utils.FileUtil.loadBitmapFromPath(path)
                        }

                        "select" -> {
                            // Three sub-forms: a date-based choice, a user-setting choice, or a
                            // file suffixed by the inherited foreground color.
                            val pathStr =
                                if (thumbnailPathMap["time_selects"] != null) {//时间选择
                                    val time_selects = thumbnailPathMap["time_selects"] as String
                                    // Only logs; with no time data the date is null, so no option
                                    // matches and the default image is used.
                                    if (userConfig?.getTimeData() == null) {
                                        Log.d(TAG, "getTimeData == null")
                                    }
                                    // The segment after the first underscore is a 1-based index,
                                    // e.g. a value "ts_2" picks timeSelects[1].
                                    val selectItem: WmTimeSelects.SelectItem =
                                        wmRes.wmTimeSelects.timeSelects[time_selects.split("_")[1].toInt() - 1]
                                    val options = selectItem.options
                                    // The picture date becomes text like "2020.01.31", and an
                                    // option matches when its times list contains that exact
                                    // string.
                                    val format: Format = SimpleDateFormat("yyyy.MM.dd", Locale.CHINA)
                                    val date = userConfig?.getTimeData()?.let { format.format(it) }
                                    val defaultImg = selectItem.default
                                    var path = ""
                                    // There is no break, so when several options match, the last
                                    // one wins.
                                    for (option in options) {
                                        val times = option.times
                                        val img = option.img
                                        if (date != null && times.contains(date)) {
                                            path = "$localWatermarkFolder/$img"
                                        }
                                    }
                                    if (path.isEmpty()) {
                                        path = "$localWatermarkFolder/$defaultImg"
                                    }
                                    Log.d(TAG, "loadAndScaleImage -> time_selects -> path: $path")
                                    path
                                } else if (thumbnailPathMap["customize_settings"] != null) {// 配置选择
                                    val customizeSettings =
                                        thumbnailPathMap["customize_settings"] as String
                                    // Only logs; the userConfig!! below then throws, and
                                    // createWaterBitmap catches it.
                                    if (userConfig == null) {
                                        Log.d(TAG, "userConfig == null")
                                    }
                                    // Setting and option indices are 1-based numbers after the
                                    // first underscore, while "sub_options" is a 0-based index.
                                    // For example, path "frame" with sub-option "blue" gives
                                    // "<folder>/frame_blue.webp".
                                    val settingItem: WmCustomizeSettings.SettingItem =
                                        wmRes.wmCustomizeSettings.settings[customizeSettings.split("_")[1].toInt() - 1]
                                    val optionItem: WmCustomizeSettings.OptionItem =
                                        settingItem.options[userConfig!!.getPatterningOptionMenu(customizeSettings)
                                            .split("_")[1].toInt() - 1]
                                    val subOption =
                                        optionItem.subOptions[thumbnailPathMap["sub_options"]!!.toInt()]
                                    val path =
                                        "$localWatermarkFolder/${thumbnailPathMap["path"]}_${subOption}.webp"
                                    Log.d(TAG, "loadAndScaleImage ->  customize_settings -> path: $path")
                                    path
                                } else {//前景色选择
                                    // Appends the inherited background's foreground entry at the
                                    // 0-based "foreground" index, e.g. "<folder>/logo_white.webp";
                                    // with no inherited background the !! throws.
                                    val bgRef =
                                        wmRes.wmBackground.datas.find { it.name == backgroundName }!!
                                    val path = "$localWatermarkFolder/${thumbnailPathMap["path"]}" +
                                            "_${bgRef.foreground[thumbnailPathMap["foreground"]!!.toInt()]}" +
                                            ".webp"
                                    Log.d(TAG, "loadAndScaleImage ->  path: $path")
                                    path
                                }
                            com.xiaomi.json.parser.utils.FileUtil.loadBitmapFromPath(pathStr)
                        }

                        "colorChartBuild" -> {
                            // Thumbnails get a default chart from the counts and sizes alone,
                            // while full renders build the chart from srcBitmap in the configured
                            // order. Unknown chart types give null.
                            when (thumbnailPathMap["type"]) {
                                "circle" -> {//圈圈
                                    // "num" is required, and !! throws if it is absent. Space and
                                    // radius are scaled by ratio and rounded up, with a missing or
                                    // non-numeric value counting as 0.
                                    val num = thumbnailPathMap["num"]!!.toInt()
                                    val space =
                                        ceil((thumbnailPathMap["space"]?.toIntOrNull()
                                            ?: 0) * ratio).toInt()
                                    val radius =
                                        ceil((thumbnailPathMap["radius"]?.toIntOrNull()
                                            ?: 0) * ratio).toInt()
                                    if (type === PictureType.TYPE_THUMBNAIL) {//缩略图构建默认
                                        ColorChart.createDefaultColorCircle(num, radius, space)
                                    } else {//正式构建
                                        ColorChart.createCircle(
                                            srcBitmap, num, radius, space,
                                            MapStringToValue.getColorChartOrder(thumbnailPathMap["order"])
                                        )
                                    }
                                }

                                "rect" -> {//矩形
                                    val num = thumbnailPathMap["num"]!!.toInt()
                                    val space =
                                        ceil((thumbnailPathMap["space"]?.toIntOrNull()
                                            ?: 0) * ratio).toInt()
                                    // A tileWidth of 0 splits the source width evenly after
                                    // spacing, e.g. width 4000, num 5, space 20 gives (4000 - 80)
                                    // / 5 = 784. The key must exist, because the !! throws
                                    // otherwise.
                                    val width = if (thumbnailPathMap["tileWidth"]!!.toInt() != 0) {
                                        ceil((thumbnailPathMap["tileWidth"]?.toIntOrNull()
                                            ?: 0) * ratio).toInt()
                                    } else {
                                        (srcBitmap.width - (num - 1) * space) / num
                                    }
                                    // Same rule on the source height, e.g. height 3000, num 5,
                                    // space 20 gives (3000 - 80) / 5 = 584.
                                    val height = if (thumbnailPathMap["tileHeight"]!!.toInt() != 0) {
                                        ceil((thumbnailPathMap["tileHeight"]?.toIntOrNull()
                                            ?: 0) * ratio).toInt()
                                    } else {
                                        (srcBitmap.height - (num - 1) * space) / num
                                    }
                                    val orientation =
                                        MapStringToValue.getColorChartOrientation(thumbnailPathMap["orientation"])
                                    if (type === PictureType.TYPE_THUMBNAIL) {
                                        ColorChart.createDefaultColorRect(
                                            num,
                                            width,
                                            height,
                                            space,
                                            orientation
                                        )
                                    } else {
                                        ColorChart.createRect(
                                            srcBitmap,
                                            num,
                                            width,
                                            height,
                                            space,
                                            MapStringToValue.getColorChartOrder(thumbnailPathMap["order"]),
                                            orientation
                                        )
                                    }
                                }

                                else -> {
                                    Log.d(
                                        TAG,
                                        "$mWmDec loadAndScaleImage colorChartBuild type error"
                                    )
                                    null
                                }
                            }
                        }

                        "leica_looks" -> {
                            // Builds "<folder>/<looks prefix>_<foreground>.webp" from the
                            // inherited background's foreground entry at the 0-based "foreground"
                            // index.
                            val bgRef =
                                wmRes.wmBackground.datas.find { it.name == backgroundName }!!
                            val pathStr = "$localWatermarkFolder/" +
                                    "${mLeicaLooksStr}_${bgRef.foreground[thumbnailPathMap["foreground"]!!.toInt()]}" +
                                    ".webp"
                            com.xiaomi.json.parser.utils.FileUtil.loadBitmapFromPath(pathStr)
                        }

                        "fill" -> {
                            val bgRef =
                                wmRes.wmBackground.datas.find { it.name == backgroundName }!!
                            // On a "cn" region, one specific device-logo value on a background
                            // named white or black uses the literal "red" suffix. Every other case
                            // uses the foreground entry at the "foreground" index.
                            val foregroundPathStr = if (mIsCNDevice)  {
                                if (mDeviceLogo.equals("redmi", true) &&
                                    ("white".equals(bgRef.name, true)||"black".equals(bgRef.name, true))){//红米在白色和黑色选红色
                                    "red"
                                } else {
                                    bgRef.foreground[thumbnailPathMap["foreground"]!!.toInt()]
                                }
                            }  else {
                                bgRef.foreground[thumbnailPathMap["foreground"]!!.toInt()]
                            }
                            // For the two device names compared here, a view with id "logo" loads
                            // from app assets under the device name with spaces turned into
                            // underscores, adding "_shadow" when the position is "in". All other
                            // views and devices load "<folder>/<logo>_<suffix>.webp" from the
                            // watermark folder.
                            if ("leitzphone powered by xiaomi".equals(
                                    mDeviceName,
                                    true
                                ) || "17 ultra by leica".equals(mDeviceName, true)
                            ) {
                                if ("logo".equals(wmImage.id, true)) {
                                    var pathStr =
                                        if (mPosition.equals("in", true)) {
                                            "cloud_watermark_material/${mDeviceName.replace(" ", "_")}/$mDeviceLogo" + "_$foregroundPathStr" + "_shadow" + ".webp"
                                        } else {
                                            "cloud_watermark_material/${mDeviceName.replace(" ", "_")}/$mDeviceLogo" + "_$foregroundPathStr" + ".webp"
                                        }
                                    Log.d(TAG, "$mWmDec special devices view.id: ${wmImage.id} path:$pathStr")
                                    com.xiaomi.json.parser.utils.FileUtil.loadBitmapFromAssets(context, pathStr)
                                } else {
                                    val pathStr = "$localWatermarkFolder/$mDeviceLogo" + "_$foregroundPathStr" + ".webp"
                                    Log.d(TAG, "$mWmDec view.id: ${wmImage.id} path:$pathStr")
                                    com.xiaomi.json.parser.utils.FileUtil.loadBitmapFromPath(pathStr)
                                }
                            } else {
                                val pathStr = "$localWatermarkFolder/$mDeviceLogo" + "_$foregroundPathStr" + ".webp"
                                Log.d(TAG, "$mWmDec view.id: ${wmImage.id} path:$pathStr")
                                com.xiaomi.json.parser.utils.FileUtil.loadBitmapFromPath(pathStr)
                            }
                        }

                        "leica_lens" -> {
                            // Same pattern as the looks branch, with the lens prefix:
                            // "<folder>/<lens prefix>_<foreground>.webp".
                            val bgRef =
                                wmRes.wmBackground.datas.find { it.name == backgroundName }!!
                            val pathStr = "$localWatermarkFolder/" +
                                    "${mLeicaLensStr}_${bgRef.foreground[thumbnailPathMap["foreground"]!!.toInt()]}" +
                                    ".webp"
                            com.xiaomi.json.parser.utils.FileUtil.loadBitmapFromPath(pathStr)
                        }

                        else -> {
                            // An unknown pathType yields null, so processImageView drops the view.
                            Log.d(TAG, "$mWmDec loadAndScaleImage pathType error")
                            null
                        }
                    }

                val size =
                    bitmap?.let {
                        // Only the first elements of the display width and height pairs are used.
                        MapStringToValue.getImgSize(
                            Size(it.width, it.height),
                            wmImage.displayWidth.first.toInt(),
                            wmImage.displayHeight.first.toInt()
                        )
                    } ?: run {
                        Log.d(TAG, "$mWmDec loadAndScaleImage bitmap is null. mDeviceLogo:$mDeviceLogo")
                        Size(0, 0)
                    }
                Pair(size, bitmap)
            } else {
                // A geometric view uses the full source bitmap and its pixel size.
                Pair(Size(srcBitmap.width, srcBitmap.height), srcBitmap)
            }
        // The scale applies only when it differs from 1 by more than 0.01. It changes the size and
        // not the bitmap, and truncates, e.g. 500x200 at scale 1.5 gives 750x300.
        return if (abs(wmImage.scale - 1.0) > 0.01f) {
            val resizedSize = initSize.width * wmImage.scale
            val resizedHeight = initSize.height * wmImage.scale
            Pair(Size(resizedSize.toInt(), resizedHeight.toInt()), initBitmap)
        } else {
            Pair(initSize, initBitmap)
        }
    }

}

/*
 * Converts string values from parsed JSON into drawing values: dimension strings into a number
 * tagged with how it is measured, font descriptions into a configured TextPaint, and option names
 * into color-chart enums. It also scales image sizes to keep aspect ratio and formats aperture
 * numbers. getFont relies on getTypeface to pick a resource, file or system font before building
 * the paint.
 */
package com.xiaomi.json.parser.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.Size
import androidx.core.content.res.ResourcesCompat
import com.xiaomi.cam.watermark.ColorExtractor
import com.xiaomi.camera.util.SystemProperties
import com.xiaomi.json.parser.constants.ParserType
import com.xiaomi.json.parser.data.builder.FontData
import com.xiaomi.json.parser.data.wmimp.res.WmBackground
import com.xiaomi.pendant.R
import com.xiaomi.pendant.utils.MakerUtil
import com.xiaomi.pendant.utils.TypefaceUtil
import java.io.File
import java.util.Locale

abstract class MapStringToValue {
    companion object {
        /**
         * Checked in the order direct, width, height: a bare number or one with a dp, px or sp
         * suffix is direct, while a trailing w or h, optionally after %, marks a share of width or
         * height.
         */
        private val REF_DIRECT_PATTERN = Regex(
            "^(\\d+\\.?\\d*)(dp|px|sp)?$", RegexOption.IGNORE_CASE
        )
        private val REF_WIDTH_PATTERN = Regex(
            "^(\\d+\\.?\\d*)%?[wW]$", RegexOption.IGNORE_CASE
        )
        private val REF_HEIGHT_PATTERN = Regex(
            "^(\\d+\\.?\\d*)%?[hH]$", RegexOption.IGNORE_CASE
        )

        /**
         * Bit flags for position tokens, so tokens combine with OR; center is 48, the OR of
         * center_vertical and center_horizontal. The size keywords take negative values.
         */
        private val gravityMap = mapOf(
            "top" to 1,
            "bottom" to 2,
            "left" to 4,
            "right" to 8,
            "center_vertical" to 16,
            "center_horizontal" to 32,
            "center" to 48,
            "wrap_content" to -1,
            "match_parent" to -2,
            "fit_content" to -3
        )

        /**
         * Each '|'-separated token is trimmed, looked up and OR-ed, e.g. "top|right" gives 1 or 8
         * = 9; an unknown token contributes -999.
         */
        private fun gravity(input: String): Int =
            input.lowercase().split("|")               // "top|right" -> ["top", "right"]
                .map { it.trim() }
                .map { gravityMap[it] ?: -999 }
                .reduce { acc, v -> acc or v }

        /**
         * Examples: "12dp" and "12" give (12.0, REF_DIRECT) after the unit letters are stripped;
         * "50%w" and "50w" give (0.5, REF_WIDTH) by dividing by 100; anything else, such as
         * "center", is read as gravity, giving (48.0, REF_GRAVITY).
         */
        fun dimensionParser(input: String): Pair<Double, ParserType> {
            return when {
                REF_DIRECT_PATTERN.matches(input.trim()) -> {
                    Pair(
                        input.trim().replace(Regex("[a-zA-Z]+$"), "").toDouble(),
                        ParserType.REF_DIRECT
                    )
                }

                REF_WIDTH_PATTERN.matches(input.trim()) -> {
                    Pair(
                        input.trim().replace(Regex("[^0-9.]"), "").toDouble() / 100,
                        ParserType.REF_WIDTH
                    )
                }

                REF_HEIGHT_PATTERN.matches(input.trim()) -> {
                    Pair(
                        input.trim().replace(Regex("[^0-9.]"), "").toDouble() / 100,
                        ParserType.REF_HEIGHT
                    )
                }

                else -> {
                    Pair(gravity(input).toDouble(), ParserType.REF_GRAVITY)
                }
            }
        }

        fun getFont(
            context: Context,
            fontData: FontData,
            background: WmBackground.Background?,
            dir: String?
        ): TextPaint {
            val typeface: Typeface = getTypeface(context, fontData, dir)

            val size = fontData.size.toFloat()
            // With a background given, a colorRef not starting with '#' is a reference whose text
            // after the first '=' indexes background.foreground, e.g. one ending in "=2" picks
            // foreground[2]; otherwise colorRef is parsed directly.
            val color = if (!fontData.colorRef.startsWith("#") && background != null) {
                Color.parseColor(
                    background.foreground[fontData.colorRef.split("=")[1].toInt()]
                )
            } else {
                Color.parseColor(fontData.colorRef)
            }
            val textAlign = when (fontData.textAlign) {
                "left" -> Paint.Align.LEFT
                "right" -> Paint.Align.RIGHT
                "center" -> Paint.Align.CENTER
                else -> Paint.Align.LEFT
            }
            val letterSpacing = fontData.letterSpacing.toFloat()

            return MakerUtil.getTextPaint(
                typeface,
                size,
                color,
                textAlign,
                letterSpacing
            )
        }

        private fun getTypeface(context: Context, data: FontData, dir: String?): Typeface {
            val variation = data.variation
            // The weight is the last space-separated token of variation, e.g. "wght 700" gives
            // 700, or null when that token is not an integer.
            val weight = variation.split(" ").last().toIntOrNull()
            val font = if (data.typeface == "oxanium") {
                when (weight) {
                    400 -> ResourcesCompat.getFont(context, R.font.oxanium_regular)
                    700 -> ResourcesCompat.getFont(context, R.font.oxanium_bold)
                    else -> ResourcesCompat.getFont(context, R.font.oxanium_medium)
                }
            } else if (data.typeface == "lg1056") {
                if (weight == 300) {
                    ResourcesCompat.getFont(context, R.font.lg1056_light)
                } else {
                    ResourcesCompat.getFont(context, R.font.lg1056_regular)
                }
            } else if (data.typeface == "turbo") {
                ResourcesCompat.getFont(context, R.font.miturbovf_regular)
            } else if (data.typeface.startsWith("@file=")) {
                // A typeface of the form "@file=name" loads name from dir; if that file is absent
                // the system font path is used instead, and only that fallback applies variation.
                val filePath = "$dir/${data.typeface.split("=")[1]}"
                if (File(filePath).exists()) {
                    TypefaceUtil.createByBuilder(filePath, family = "sans-serif")
                } else {
                    val miSans = SystemProperties.get("ro.miui.ui.font.mi_font_path", "system/fonts/MiSansVF.ttf")
                    TypefaceUtil.createByBuilder(miSans, variation, family = "sans-serif")
                }
            } else {
                val miSans = SystemProperties.get("ro.miui.ui.font.mi_font_path", "system/fonts/MiSansVF.ttf")
                TypefaceUtil.createByBuilder(miSans, variation, family = "sans-serif")
            }
            // A null from any branch fails here with a NullPointerException rather than reaching
            // the paint.
            return font!!
        }

        /**
         * A zero side is derived from the other to keep imgSize's aspect ratio, with integer
         * division: for a 400x200 image, height 100 and width 0 give 400*100/200 = 200, so
         * 200x100. Two positive sides are used as given; any other combination is returned
         * unchanged.
         */
        fun getImgSize(imgSize: Size, width: Int, height: Int): Size {
            if (width > 0 && height > 0) {
                return Size(width, height)
            } else if (height > 0 && width == 0) {
                return Size(imgSize.width * height / imgSize.height, height)
            } else if (width > 0 && height == 0) {
                return Size(width, imgSize.height * width / imgSize.width)
            } else {
                return Size(width, height)
            }
        }

        fun getColorChartOrder(order: String?): ColorExtractor.ORDER {
            return when (order) {
                "descend" -> ColorExtractor.ORDER.DESCEND
                "concave" -> ColorExtractor.ORDER.CONCAVE
                "convex" -> ColorExtractor.ORDER.CONVEX
                else -> ColorExtractor.ORDER.ASCEND
            }
        }

        fun getColorChartOrientation(orientation: String?): ColorExtractor.ORIENTATION {
            return if (orientation == "vertical") {
                ColorExtractor.ORIENTATION.VERTICAL
            } else {
                ColorExtractor.ORIENTATION.HORIZONTAL
            }
        }

        /**
         * Whole values get one decimal, so 2.0 becomes "2.0"; others are formatted to two decimals
         * and trailing zeros dropped, so 1.8 becomes "1.80" then "1.8" while 2.25 stays.
         * Locale.CHINA fixes '.' as the decimal separator.
         */
        fun formatAperture(aper: Float): String {
            if (aper % 1 == 0f) return "${aper.toInt()}.0"
            else {
                val str = String.format(Locale.CHINA, "%.2f", aper)
                return when {
                    str.endsWith("00") -> str.dropLast(2)
                    str.endsWith("0") -> str.dropLast(1)
                    else -> str
                }
            }
        }
    }
}

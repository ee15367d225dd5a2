/*
 * Shared helpers for watermark text: a configured text paint, a scale factor measured against a
 * 1080-pixel short side, and a parser that splits a device name into series, version number,
 * version name and highlight colour. The parser picks its styling by comparing logoName, ignoring
 * case, with the logo constants. It falls back to the unsplit brand as the series when the logo is
 * absent or unknown.
 */
package com.xiaomi.pendant.utils

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import com.xiaomi.pendant.bean.FilmWatermarkProductBean
import java.util.Locale

abstract class MakerUtil {

    companion object {
        /**
         * Matched against logoName ignoring case; any other logo gets the plain-brand fallback.
         */
        val LOGO_READMI = "Redmi"
        val LOGO_POCO = "POCO"
        val LOGO_XIAOMI = "XIAOMI"
        private val BG_COLOR_BLACK = Color.parseColor("#0C0D0D") // 黑色背景色
        fun getTextPaint(
            typeface: Typeface,
            textSize: Float,
            color: Int,
            textAlign: Paint.Align,
            letterSpacing: Float
        ): TextPaint {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            paint.setTextSize(textSize)
            paint.color = color
            paint.typeface = typeface
            paint.style = Paint.Style.FILL
            paint.textAlign = textAlign
            paint.letterSpacing = letterSpacing
            return paint
        }

        fun getRatio(
            width: Int,
            height: Int
        ): Float {
            // Scales against the shorter side: a 3000x4000 image gives 3000/1080 ≈ 2.78, and a
            // 1080-wide side gives 1.
            return width.coerceAtMost(height) * 1f / 1080
        }

        fun getFormatProductName(
            logoName: String?,
            brand: String,
            isMixedText: Boolean,
            highlightColor: String
        ): FilmWatermarkProductBean {
            // Uppercasing applies only to the parsed pieces; the early-return paths below still
            // use brand unchanged.
            val deviceName2 = if (isMixedText) brand.uppercase(Locale.ROOT) else brand
            val filmWatermarkProductBean = FilmWatermarkProductBean("", "", "", "")
            // With an empty or missing logo, the whole brand becomes the series and the other
            // fields stay empty.
            if (logoName == null || logoName.isEmpty()) {
                filmWatermarkProductBean.series = brand
                return filmWatermarkProductBean
            }

            // Splits on single spaces, so doubled spaces produce empty parts that can never match
            // the version pattern.
            val deviceNameParts = deviceName2.split(" ")
            
            // 尝试找到包含数字的部分
            var versionIndex = -1
            var versionPart: String? = null
            // Keeps only the first part made of digits, optionally with letters around them, e.g.
            // K70, 13 or 12T; versionIndex stays -1 if no part matches.
            for (i in deviceNameParts.indices) {
                val part = deviceNameParts[i]
                // 使用正则表达式检查是否包含数字
                if (part.matches(Regex("^[A-Za-z]*\\d+[A-Za-z]*$"))) {
                    versionIndex = i
                    versionPart = part
                    break
                }
            }
            
            // Only the first or second word counts as a version; a later number, as in Redmi Note
            // 13, falls through to the final else.
            val hasVersion = versionIndex == 0 || versionIndex == 1
            // Words after the version; when versionIndex is -1 this is the whole name.
            val mixSettedName = deviceNameParts.subList(versionIndex + 1, deviceNameParts.size)
                .joinToString(" ")
            // The first word is prefixed to the series at the end, unless the version itself is
            // the first word.
            val mixSettedSeries =
                if (versionIndex != 0) deviceNameParts.first() else ""

            // The version begins with letters, e.g. K70.
            if (hasVersion && versionPart != null && versionPart.matches(Regex("^[A-Za-z]+\\d+[A-Za-z]*$"))) {
                when {
                    LOGO_READMI.equals(logoName, true) -> {
                        // 数字位置前的部分为系列名称，数字及之后的部分为版本号
                        var index = -1
                        for (i in versionPart.indices) {
                            if (versionPart[i].isDigit()) {
                                index = i
                                break
                            }
                        }
                        // Example: brand Redmi K70 Pro gives series K, versionNumber "70 " and
                        // versionName Pro, and after the prefix step the series is Redmi K.
                        val startVersionHex = versionPart.subSequence(0, index.coerceAtLeast(0))
                        val highlightVersion = versionPart.subSequence(index, versionPart.length)
                        filmWatermarkProductBean.series = startVersionHex.toString()
                        filmWatermarkProductBean.versionNumber = "$highlightVersion "
                        filmWatermarkProductBean.versionName = mixSettedName
                        filmWatermarkProductBean.versionNumberColor = highlightColor
                    }

                    // POCO keeps the whole part, letters included, as versionNumber, leaves the
                    // series empty and sets no highlight colour.
                    LOGO_POCO.equals(logoName, true) -> {
                        filmWatermarkProductBean.versionNumber = "$versionPart "
                        filmWatermarkProductBean.versionName = mixSettedName

                    }

                    else -> {
                        // 小米原水印: 没有适配水印logo标记的logo默认原水印样式
                        filmWatermarkProductBean.series = brand
                        return filmWatermarkProductBean
                    }
                }
            } else if (hasVersion && versionPart != null && versionPart.matches(Regex("^\\d+[A-Za-z]*$"))) {  // 有版本号, 只有数字或字母在最后
                // The version begins with a digit, e.g. 13, so there is no letter prefix to move
                // into the series.
                when {
                    LOGO_READMI.equals(logoName, true) -> {
                        filmWatermarkProductBean.versionNumber = "$versionPart "
                        filmWatermarkProductBean.versionNumberColor = highlightColor
                        filmWatermarkProductBean.versionName = mixSettedName

                    }

                    LOGO_POCO.equals(logoName, true) -> {
                        filmWatermarkProductBean.versionNumber = "$versionPart "
                        filmWatermarkProductBean.versionName = mixSettedName

                    }

                    else -> {
                        // 小米原水印: 没有适配水印logo标记的logo默认原水印样式
                        filmWatermarkProductBean.series = brand
                        return filmWatermarkProductBean
                    }
                }

            } else if (hasVersion) {
                // 小米原水印: 没有适配水印logo标记的logo默认原水印样式
                filmWatermarkProductBean.series = brand
                return filmWatermarkProductBean
            } else {
                // With no usable version, everything after the first word becomes versionName,
                // e.g. Redmi Note 13 Pro gives Note 13 Pro.
                when {
                    LOGO_READMI.equals(logoName, true) -> {
                        filmWatermarkProductBean.versionName = deviceNameParts.subList(1, deviceNameParts.size).joinToString(" ")
                    }

                    LOGO_POCO.equals(logoName, true) -> {
                        filmWatermarkProductBean.versionName = deviceNameParts.subList(1, deviceNameParts.size).joinToString(" ")
                    }

                    else -> {
                        // 没有适配水印logo标记的逻辑，默认原水印样式
                        filmWatermarkProductBean.series = brand
                        return filmWatermarkProductBean
                    }
                }
            }

            // Prepends the first word with a space; when the series was empty this leaves a
            // trailing space, e.g. Redmi Note 13 Pro yields series "Redmi ".
            if (mixSettedSeries.isNotEmpty()) {
                filmWatermarkProductBean.series = "$mixSettedSeries ${filmWatermarkProductBean.series ?: ""}"
            }

            return filmWatermarkProductBean
        }
    }
}

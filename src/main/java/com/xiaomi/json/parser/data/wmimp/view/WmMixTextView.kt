/*
 * Renders one of several kinds of watermark text (time, exif, location or custom) chosen by a mix
 * type read from the configured text. parseConfig splits that text into ";"-separated @key=value
 * parameters that set the type, formats, width limits and line counts, and then fills in the
 * current time. Callers then push data through setTimeData, setExifData, the location setters or
 * setCustomText. The time and exif setters do nothing unless the mix type matches, and location
 * values only reach the text for location types. The location and custom setters measure text with
 * the font looked up by fontRef, keeping it within the limit times 1080. appendJson writes the
 * time or exif template back as a single parameter.
 */
package com.xiaomi.json.parser.data.wmimp.view

import android.content.Context

import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.json.parser.data.builder.FontData
import com.xiaomi.json.parser.data.wmimp.res.WmBackground
import com.xiaomi.json.parser.utils.MapStringToValue
import com.xiaomi.json.parser.utils.StringUtils
import com.xiaomi.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.PrimitiveIterator
import java.util.TimeZone

import org.json.JSONObject

class WmMixTextView : WmTextView() {
    /**
     * Selects which setters may change the text, matched against "time", "exif",
     * "location_latlng", "location_address" and "custom_text"; the default "off" matches none of
     * them.
     */
    private var mMixTextType = "off"
    private var mTimeFormat = "yyyy.MM.dd HH:mm"
    private var mExifFormat = "@{focal}mm  f/@{aperture}  @{speed}s  ISO@{iso}"
    private var mLocationType = "location_latlng"
    private var mLocationLatlng = "12°34′56″N 123°45′6″E"
    private var mLocationAddress = "示例省示例市示例区示例路"
    /**
     * Both limits are fractions multiplied by 1080 to get a pixel width, so 0.4 gives 432 and 0.8
     * gives 864.
     */
    private var mCustomLimit = 0.4f // default limit is 0.4
    private var mLocationLimit = 0.8f // default limit is 0.8
    private var locationMaxLines = 1
    private var customMaxLines = 1

    var textViewType: String
        get() = mMixTextType
        set(type) {
            mMixTextType = type
        }

    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        // Parameters must be parsed first, because setTimeData returns early unless the mix type
        // is already "time".
        initTextParams(text, wmTranslator)
        setTimeData(System.currentTimeMillis(), true)
    }

    private fun initTextParams(text: String, wmTranslator: WmTranslator) {
        // Only the piece between the first and second "=" is kept, so "@time=HH:mm" gives "HH:mm"
        // but a value containing another "=" is cut there, and an empty value is stored as empty.
        // Numeric parameters go through toFloat or toInt, which throw on non-numeric text, and
        // unknown keys are ignored.
        val textParams = text.split(";")
        for (param in textParams) {
            if (param.startsWith("@mix=")) {
                val value = param.split("=").getOrNull(1)
                if (value != null) {
                    mMixTextType = value
                }
            } else if (param.startsWith("@time=")) {
                val value = param.split("=").getOrNull(1)
                if (value != null) {
                    // Only the time format goes through the translator; the exif format is stored
                    // as given.
                    mTimeFormat = wmTranslator.translate(value)
                }
            } else if (param.startsWith("@exif=")) {
                val value = param.split("=").getOrNull(1)
                if (value != null) {
                    mExifFormat = value
                }
            } else if (param.startsWith("@custom=")) {
                val value = param.split("=").getOrNull(1)
                if (value != null) {
                    mCustomLimit = value.toFloat()
                }
            } else if (param.startsWith("@locationLimit=")) {
                val value = param.split("=").getOrNull(1)
                if (value != null) {
                    mLocationLimit = value.toFloat()
                }
            } else if (param.startsWith("@locationMaxLines=")) {
                val value = param.split("=").getOrNull(1)
                if (value != null) {
                    locationMaxLines = value.toInt()
                }
            } else if (param.startsWith("@customMaxLines=")) {
                val value = param.split("=").getOrNull(1)
                if (value != null) {
                    customMaxLines = value.toInt()
                }
            }
        }
    }

    fun setTimeData(timestamp: Long, useLocal: Boolean) {
        if (textViewType != "time") return
        val timeText = if (useLocal) {
            // Both branches format with Locale.CHINA; useLocal keeps the default time zone,
            // otherwise the output is in UTC.
            SimpleDateFormat(mTimeFormat, Locale.CHINA).format(Date(timestamp))
        } else {
            SimpleDateFormat(mTimeFormat, Locale.CHINA).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(timestamp))
        }
        text = timeText
    }

    fun setExifData(focal: Int, aperture: Float, speed: String, iso: Int) {
        if (textViewType != "exif") return
        var exifText = mExifFormat
        Log.d(
            TAG,
            "updateMixTextExifString start: $exifText (focal:$focal aperture:$aperture speed:$speed iso:$iso)"
        )
        // A placeholder is required only if the format contains it, and a present placeholder with
        // an invalid value (non-positive number or empty speed) blanks the whole text. For
        // example, the default format with focal 0 yields "", while a format without @{focal}
        // ignores focal.
        if (exifText.contains("@{focal}")) {
            if (focal <= 0) {
                text = ""
                return
            }
            exifText = exifText.replace("@{focal}", focal.toString())
        }
        if (exifText.contains("@{aperture}")) {
            // The negated comparison also treats NaN as invalid.
            if (!(aperture > 0)) {
                text = ""
                return
            }
            exifText = exifText.replace("@{aperture}", MapStringToValue.formatAperture(aperture))
        }
        if (exifText.contains("@{speed}")) {
            if (speed.isEmpty()) {
                text = ""
                return
            }
            exifText = exifText.replace("@{speed}", speed)
        }
        if (exifText.contains("@{iso}")) {
            if (iso <= 0) {
                text = ""
                return
            }
            exifText = exifText.replace("@{iso}", iso.toString())
        }
        text = exifText
        Log.d(TAG, "updateMixTextExifString end: $exifText")
    }

    fun setLocationData(
        locationLatlng: String,
        locationAddress: String,
        context: Context,
        fontsMap: Map<String, FontData>,
        background: WmBackground.Background?,
        mPhotoMode: String?
    ) {
        mLocationLatlng = locationLatlng
        // The address is wrapped and truncated before it is stored, while the lat/lng string is
        // stored as given.
        mLocationAddress = updateLocationText(context, locationAddress, fontsMap, background, mPhotoMode)
        updateLocationString()
    }

    fun setLocationAddress(
        locationAddress: String,
        context: Context,
        fontsMap: Map<String, FontData>,
        background: WmBackground.Background?,
        mPhotoMode: String?
    ) {
        mLocationAddress = updateLocationText(context, locationAddress, fontsMap, background, mPhotoMode)
        updateLocationString()
    }

    fun setLocationType(type: String) {
        Log.d(TAG, "setLocationType:$type")
        mLocationType = type
        updateLocationString()
    }

    private fun updateLocationText(
        context: Context,
        value: String,
        fontMaps: Map<String, FontData>,
        background: WmBackground.Background?,
        mWmCurrentFontStyle: String?
    ): String {
        // A non-positive limit, an empty value or a fontRef missing from the map returns the
        // address unchanged.
        if (mLocationLimit <= 0 || value.isEmpty()) return value
        val type = fontMaps[fontRef]
        if (type != null) {
            val paint = MapStringToValue.getFont(context, type, background, mWmCurrentFontStyle)
            val maxWidth = (mLocationLimit * 1080)
            // 创建用于存储每行内容的列表
            val lines = ArrayList<StringBuilder>(locationMaxLines).apply {
                repeat(locationMaxLines) {
                    add(StringBuilder())
                }
            }
            var currentLineIndex = 0
            var currentLineWidth = 0f
            val ellipsisWidth = paint.measureText("...")

            // 遍历字符串，按可见宽度拆分
            val codePoints: PrimitiveIterator.OfInt = value.codePoints().iterator()
            while (codePoints.hasNext()) {
                val codePoint = codePoints.nextInt()
                val charStr = String(Character.toChars(codePoint))
                val charWidth = paint.measureText(charStr)
                // Text is added one code point at a time, so surrogate pairs are never split; an
                // overflowing character starts the next line, or on the last allowed line the text
                // is cut.
                if (currentLineWidth + charWidth > maxWidth) {
                    if (currentLineIndex >= locationMaxLines - 1) {
                        // 当前行达到限制，添加省略号并结束
                        while (
                            paint.measureText(lines[currentLineIndex].toString()) + ellipsisWidth > maxWidth
                            && lines[currentLineIndex].isNotEmpty()
                        ) {
                            val lastChar =
                                lines[currentLineIndex].codePointBefore(lines[currentLineIndex].length)
                            val charLength = Character.charCount(lastChar)
                            lines[currentLineIndex].delete(
                                lines[currentLineIndex].length - charLength,
                                lines[currentLineIndex].length
                            )
                        }
                        lines[currentLineIndex].append("...")
                        break
                    } else {
                        // 移动到下一行
                        currentLineIndex++
                        currentLineWidth = 0f
                    }
                }
                // After a move to a new line, the character that overflowed becomes its first
                // character.
                lines[currentLineIndex].append(charStr)
                currentLineWidth += charWidth
            }

            // 保留开头连续有内容的行，遇到空行即停止
            val nonEmptyLines = mutableListOf<StringBuilder>()
            // Lines the text never reached stay empty, so this keeps only the filled lines before
            // joining them with "\n".
            for (line in lines) {
                if (line.isEmpty()) break
                nonEmptyLines.add(line)
            }

            // 返回换行后的字符串
            return nonEmptyLines.joinToString("\n") { it.toString() }
        }
        return value
    }

    private fun updateLocationString() {
        // Only location views react; the shown string follows mLocationType rather than the view's
        // own type, and any other mLocationType leaves the text as it was.
        if (textViewType == "location_latlng" || textViewType == "location_address") {
            Log.d(TAG, "updateLocationString mLocationType：$mLocationType")
            if (mLocationType == "location_latlng") {
                text = mLocationLatlng
            } else if (mLocationType == "location_address") {
                text = mLocationAddress
            }
        }
    }

    fun setCustomText(
        context: Context,
        text: String,
        fontsMap: Map<String, FontData>,
        background: WmBackground.Background?,
        mPhotoMode: String?
    ): Boolean {
        Log.d(TAG, "setCustomText: $text")
        return updateCustomText(context, text, fontsMap, background, mPhotoMode)
    }

    /**
     * Sets the custom text only if its measured width fits within the custom limit.
     * Returns false when the string is too long.
     */
    private fun updateCustomText(
        context: Context,
        value: String,
        fontMaps: Map<String, FontData>,
        background: WmBackground.Background?,
        mWmCurrentFontStyle: String?
    ): Boolean {
        // fontRef must be present in the map, or the non-null assertion throws.
        val type = fontMaps[fontRef]!!
        val paint = MapStringToValue.getFont(context, type, background, mWmCurrentFontStyle)
        val width = paint.measureText(value)
        Log.d(TAG, "updateText: $width")
        // With the default 0.4 the limit is 432, so a value measuring 500 returns false and leaves
        // the current text in place. Unlike the other setters, this path does not check the mix
        // type.
        if (width > mCustomLimit * 1080) {
            return false
        }
        text = value
        return true
    }

    override fun appendJson(jsonObject: JSONObject) {
        super.appendJson(jsonObject)
        // Time and exif views store their templates as @time= or @exif= parameters so a later
        // parseConfig recovers them. Custom text is saved through StringUtils.reverseRTLSegments,
        // and other types keep what the superclass wrote.
        when (textViewType) {
            "time" -> jsonObject.put("text", "@time=$mTimeFormat")
            "exif" -> jsonObject.put("text", "@exif=$mExifFormat")
            "custom_text" -> jsonObject.put("text", StringUtils.reverseRTLSegments(text))
        }
    }

    companion object {
        private const val TAG = "WmMixTextView"
    }
}

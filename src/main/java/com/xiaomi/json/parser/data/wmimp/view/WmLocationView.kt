/*
 * Specialises the text view to show either coordinates or an address, chosen by a location type.
 * parseConfig first lets the parent read the text, then pulls ';'-separated directives out of that
 * text (width limit, type, maximum lines and an @LOC flag), and finally replaces the displayed
 * text from the stored location strings. setLocationData and setLocationAddress store new values
 * and fit the address to the configured width using the font from fontsMap. setLocationType
 * switches which stored value is shown, and every setter ends in updateLocationString.
 */
package com.xiaomi.json.parser.data.wmimp.view

import android.content.Context
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.json.parser.data.builder.FontData
import com.xiaomi.json.parser.data.wmimp.res.WmBackground
import com.xiaomi.json.parser.utils.MapStringToValue
import org.json.JSONObject

/**
 * 插入地理位置分别为 经纬度 和 详细地址
 */
class WmLocationView : WmTextView() {

    private var loc = false

    companion object

    private fun initTextParams(text: String): Triple<Float, String, Int> {
        val str = text.split(';')

        val _locationLimit = str.firstOrNull {
            it.startsWith("@locationLimit=")
        }?.split("=")?.get(1)?.toFloat() ?: 0.8f

        val defaultType = "location_latlng"
        val _locationType = str.firstOrNull {
            it.startsWith("@location=")
        }?.split("=")?.get(1) ?: defaultType

        val _locationMaxLines = str.firstOrNull {
            it.startsWith("@locationMaxLines=")
        }?.split("=")?.get(1)?.toInt() ?: 1

        loc = str.firstOrNull { it.startsWith("@LOC") } != null

        return Triple(_locationLimit, _locationType, _locationMaxLines)
    }

    private var locationLatlng = ""
    private var locationAddress = ""
    /**
     * Stays -1 until parseConfig, so updateText truncates nothing before the configuration is
     * read.
     */
    private var locationLimit: Float = -1f

    private var locationMaxLines: Int = -1

    private var locationType = "location_latlng"

    fun setLocationType(type: String) {
        locationType = type
        // The shown text switches at once, but the address is not re-fitted, because fitting
        // happens only when an address is set.
        updateLocationString()
    }

    fun getLocationType() = locationType

    /**
     * Keeps the type read from the configuration; unlike locationType, setLocationType does not
     * change it.
     */
    var companionLocationType = "location_latlng"
        private set

    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)

        // The directives live in the text read by the parent, so they must be extracted here
        // before updateLocationString overwrites text.
        val (v, type, maxLines) = initTextParams(text)
        locationLimit = v
        locationType = type
        companionLocationType = type
        locationMaxLines = maxLines
        updateLocationString()
    }

    fun setLocationData(locationLatlng: String, locationAddress: String, context: Context, fontsMap: Map<String, FontData>, background: WmBackground.Background?, bgColor: String?) {
        this.locationLatlng = locationLatlng
        // Only the address is fitted to width; the coordinates are stored as given.
        this.locationAddress = updateText(context, locationAddress, fontsMap, background, bgColor)
        updateLocationString()
    }

    fun setLocationAddress(locationAddress: String, context: Context, fontsMap: Map<String, FontData>, background: WmBackground.Background?, bgColor: String?) {

        this.locationAddress = updateText(context, locationAddress, fontsMap, background, bgColor)
        updateLocationString()
    }

    private fun updateText(context: Context, text: String, fontsMap: Map<String, FontData>, background: WmBackground.Background?, bgColor: String?): String {
        // A non-positive limit, an empty text or a font missing from fontsMap all return the text
        // untouched.
        if (locationLimit <= 0) {
            return text
        }

        if (text.isEmpty()) {
            return text
        }

        val fontData = fontsMap[fontRef]
        if (fontData != null) {

            val paint = MapStringToValue.getFont(context, fontData, background, bgColor)

            // Example: the default limit of 0.8 gives a maximum line width of 864.
            val baseWidth = 1080f //基于1080p
            val maxWidth: Float = locationLimit * baseWidth
            //按行截取文本
            val lines = ArrayList<StringBuilder>(locationMaxLines)
            var row = 0
            (0 until locationMaxLines).forEach { _ -> lines.add(StringBuilder()) }

            val ellipseWidth: Float = paint.measureText("...")

            var widthCount = 0f
            // Walking by code point keeps surrogate pairs together, and the trimming loop removes
            // whole code points for the same reason.
            text.codePoints().iterator().apply {
                while (hasNext()) {
                    val codePoint = nextInt()
                    val str = String(Character.toChars(codePoint))
                    val charWidth = paint.measureText(str)
                    // When the next character would overflow, it starts a new line; on the last
                    // allowed line it instead trims characters from the end until the line plus
                    // "..." fits, appends the ellipsis and stops reading, so with one allowed line
                    // the first overflow ends the text.
                    if (widthCount + charWidth > maxWidth) {
                        if (row >= (locationMaxLines - 1)) {
                            while (paint.measureText(lines[row].toString()) + ellipseWidth > maxWidth && lines[row].isNotEmpty()) {
                                val codePointBefore = Character.codePointBefore(lines[row], lines[row].length)
                                val len = Character.charCount(codePointBefore)
                                lines[row].delete(lines[row].length - len, lines[row].length)
                            }
                            lines[row].append("...")
                            break
                        }
                        row++
                        widthCount = 0f
                    }
                    lines[row].append(str)
                    widthCount += charWidth
                }
            }
            // 只保留第一个空行之前的行
            val validLines = ArrayList<StringBuilder>()
            for (line in lines) {
                if (line.isNotEmpty()) {
                    validLines.add(line)
                } else {
                    break
                }
            }
            return validLines.joinToString("\n") { it.toString() }
        }
        return text
    }

    private fun updateLocationString() {
        // Any other locationType leaves text unchanged.
        when (locationType) {
            "location_latlng", "location_latlng_switch" -> {
                if (loc) {
                    //经纬度，首个空格换行，其余空格去掉
                    text = locationLatlng
                    // Example: "39.9 N 116.4 E" becomes "39.9" and "N116.4E" on two lines.
                    text = text.replaceFirst(" ", "\n").replace(" ", "")
                } else {
                    //经纬度
                    text = locationLatlng
                }
            }

            "location_address", "location_address_list", "location_address_switch" -> {
                //地址
                text = locationAddress
            }
        }
    }
}

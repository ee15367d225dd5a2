/*
 * Text view that fills an "@exif=" template with focal length, aperture, shutter speed and ISO.
 * parseConfig takes the template from the configured text and fills it with default values.
 * setExifData stores new values and refills the template. appendJson writes the template back, not
 * the filled text.
 */
package com.xiaomi.json.parser.data.wmimp.view

import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.json.parser.utils.MapStringToValue
import com.xiaomi.util.Log
import org.json.JSONObject

class WmExifView : WmTextView() {

    companion object

    private var focal: Int = 35
    private var aperture: Float = 1.8f
    private var speed: String = "1/60"
    private var iso: Int = 200
    private lateinit var exifFormat: String

    override fun appendJson(jsonObject: JSONObject) {
        super.appendJson(jsonObject)
        jsonObject.put("text", "@exif=$exifFormat")
    }

    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        exifFormat = getExifFormat(text)
        updateExifString(35, 1.8f, "1/60", 200)
    }

    private fun getExifFormat(text: String): String {
        // format : "@exif=@{focal}-@{aperture}"
        val startIndex = text.indexOf("=") + 1
        return text.substring(startIndex)
    }

    fun setExifData(focal: Int, aperture: Float, speed: String, iso: Int) {
        this.focal = focal
        this.aperture = aperture
        this.speed = speed
        this.iso = iso
        updateExifString(focal, aperture, speed, iso)
    }

    private fun updateExifString(
        focal: Int,
        aperture: Float,
        speed: String,
        iso: Int
    ) {
        // For example, the template "@{focal}mm ISO@{iso}" with focal 24 and iso 100 becomes "24mm
        // ISO100". A placeholder whose value is missing blanks the whole text and stops. Values
        // for placeholders that are absent from the template are never checked.
        var exifString = exifFormat
        Log.d("WmExifView", "updateExifString start: $exifString (focal:$focal aperture:$aperture speed:$speed iso:$iso)")
        if (exifString.contains("@{focal}")) {
            if (focal <= 0) {
                text = ""
                return
            }
            exifString = exifString.replace("@{focal}", "$focal")
        }
        if (exifString.contains("@{aperture}")) {
            // Written as a negated comparison, so a NaN aperture is also treated as missing.
            if (!(aperture > 0f)) {
                text = ""
                return
            }
            exifString = exifString.replace(
                "@{aperture}",
                MapStringToValue.formatAperture(aperture)
            )
        }
        if (exifString.contains("@{speed}")) {
            if (speed.isEmpty()) {
                text = ""
                return
            }
            exifString = exifString.replace("@{speed}", "$speed")
        }
        if (exifString.contains("@{iso}")) {
            if (iso <= 0) {
                text = ""
                return
            }
            exifString = exifString.replace("@{iso}", "$iso")
        }
        text = "$exifString"

        Log.d("WmExifView", "updateExifString end: $exifString")
    }
}

/*
 * Groups the watermark resource sections and routes each part of a resource JSON object to its
 * parser, passing one WmTranslator to those that take it. parseConfig requires a fonts object, and
 * the other sections are parsed only when present. saveMiviLayout writes back only fonts and
 * background.
 */
package com.xiaomi.json.parser.data.wmimp

import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.json.parser.data.wmimp.res.WmBackground
import com.xiaomi.json.parser.data.wmimp.res.WmCustomizeSettings
import com.xiaomi.json.parser.data.wmimp.res.WmDynamicImages
import com.xiaomi.json.parser.data.wmimp.res.WmFontGroup
import com.xiaomi.json.parser.data.wmimp.res.WmOrientation
import com.xiaomi.json.parser.data.wmimp.res.WmPreGreeting
import com.xiaomi.json.parser.data.wmimp.res.WmTimeSelects
import org.json.JSONException
import org.json.JSONObject

class WmRes {
    val wmBackground = WmBackground()
    val wmFontsGroup = WmFontGroup()
    /**
     * Orientation and pre-greeting are parsed but neither exposed nor saved.
     */
    private val wmOrientation = WmOrientation()
    private val wmPreGreeting = WmPreGreeting()
    val wmDynamicImages = WmDynamicImages()
    val wmCustomizeSettings = WmCustomizeSettings()
    val wmTimeSelects = WmTimeSelects()

    @Throws(JSONException::class)
    fun parseConfig(resJson: JSONObject, wmTranslator: WmTranslator) {
        // Runs unconditionally, so a missing pre_greeting array is passed to WmPreGreeting as
        // null.
        wmPreGreeting.parseConfig(resJson.optJSONArray("pre_greeting"), wmTranslator)

        // getJSONObject throws JSONException when fonts is missing, which stops the sections after
        // it from being parsed.
        val jsonObject = resJson.getJSONObject("fonts")
        wmFontsGroup.parseConfig(jsonObject)

        resJson.optJSONArray("background")?.also {
            wmBackground.parseConfig(it, wmTranslator)
        }

        resJson.optJSONObject("orientation")?.also {
            wmOrientation.parseConfig(it, wmTranslator)
        }

        resJson.optJSONArray("dynamic_images")?.also {
            wmDynamicImages.parseConfig(it, wmTranslator)
        }

        resJson.optJSONArray("customize_settings")?.also {
            wmCustomizeSettings.parseConfig(it, wmTranslator)
        }

        resJson.optJSONArray("time_selects")?.also {
            wmTimeSelects.parseConfig(it)
        }
    }

    @Throws(JSONException::class)
    fun saveMiviLayout(miviJson: JSONObject) {
        // A new object collects the fonts and background output and is then stored under wmRes,
        // replacing any earlier wmRes value in miviJson.
        val wmResJson = JSONObject()
        wmFontsGroup.saveMiviLayout(wmResJson)
        wmBackground.saveMiviLayout(wmResJson)
        miviJson.put("wmRes", wmResJson)
    }

}

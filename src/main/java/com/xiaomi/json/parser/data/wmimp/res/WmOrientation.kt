/*
 * Fills orientations from the orientation object, keyed by name; each value is read as a string
 * and passed through the translator, and a later parse overwrites entries with the same name.
 */
package com.xiaomi.json.parser.data.wmimp.res

import com.xiaomi.cam.watermark.WmTranslator
import org.json.JSONObject

/**
 * "orientation": { name: description }, the descriptions translated.
 */
class WmOrientation {
    val orientations = mutableMapOf<String, String>()

    fun parseConfig(jsonObject: JSONObject, translator: WmTranslator) {
        jsonObject.keys().forEach { orientations[it] = translator.translate(jsonObject.optString(it)) }
    }
}

/*
 * Turns the template's fonts object into one FontData per font name in fontsMap, and keeps the raw
 * object so that saveMiviLayout writes it back under "fonts" exactly as it was read. If
 * parseConfig has not run, that write is an empty object.
 */
package com.xiaomi.json.parser.data.wmimp.res

import com.xiaomi.json.parser.data.builder.FontData
import org.json.JSONArray
import org.json.JSONObject

/**
 * "fonts": { name: { size, color, typeface, variation, text_align, letter_spacing,
 * shadow: [radius, dx, dy, color] } }, looked up by a text view's font_ref.
 */
class WmFontGroup {
    private var fontsJson = JSONObject()
    val fontsMap = mutableMapOf<String, FontData>()

    fun parseConfig(jsonObject: JSONObject) {
        fontsJson = jsonObject
        jsonObject.keys().forEach { name ->
            val font = jsonObject.getJSONObject(name)
            // A font without a shadow array gets a four-item default with a fully transparent
            // colour, so the shadow list passed to FontData is never missing.
            val shadow = font.optJSONArray("shadow") ?: JSONArray(listOf("0", "0", "0", "#00000000"))
            fontsMap[name] = FontData.Builder()
                .size(font.optDouble("size", 0.0))
                .colorRef(font.optString("color", "#FFFFFFFF"))
                .typeface(font.optString("typeface"))
                .variation(font.optString("variation"))
                .textAlign(font.optString("text_align"))
                .letterSpacing(font.optDouble("letter_spacing", 0.0))
                .shadow((0 until shadow.length()).map { shadow.getString(it) })
                .build()
        }
    }

    fun saveMiviLayout(resJson: JSONObject) {
        resJson.put("fonts", fontsJson)
    }
}

package com.xiaomi.json.parser.data.wmimp.res

import com.xiaomi.cam.watermark.WmTranslator
import org.json.JSONArray

/**
 * "pre_greeting": the greeting texts offered for the greeting view, translated.
 */
class WmPreGreeting {
    val greetings = arrayListOf<String>()

    fun parseConfig(jsonArray: JSONArray?, translator: WmTranslator) {
        if (jsonArray == null) return
        for (i in 0 until jsonArray.length()) {
            greetings.add(translator.translate(jsonArray.optString(i)))
        }
    }
}

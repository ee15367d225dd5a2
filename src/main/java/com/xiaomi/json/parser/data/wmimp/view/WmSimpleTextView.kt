/*
 * Shows static text: the part after the first "=" of the configured text, or all of it if there is
 * none, is translated and set.
 */
package com.xiaomi.json.parser.data.wmimp.view

import com.xiaomi.cam.watermark.WmTranslator

import org.json.JSONObject

class WmSimpleTextView : WmTextView() {
    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        updateText(wmTranslator.translate(getRawText(text)))
    }

    private fun getRawText(text: String): String {
        return text.substring(text.indexOf("=") + 1)
    }

    fun updateText(value: String) {
        text = value
    }
}

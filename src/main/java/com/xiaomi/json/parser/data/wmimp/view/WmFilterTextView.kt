/*
 * Text view whose configured text is a filter-name template, kept unchanged in originalText. Each
 * call to setFilterName rebuilds the text from that template, so repeated calls never stack
 * replacements.
 */
package com.xiaomi.json.parser.data.wmimp.view

import com.xiaomi.cam.watermark.WmTranslator
import org.json.JSONObject

class WmFilterTextView : WmTextView() {

    companion object

    private var originalText = ""

    /**
     * 设置文本中的过滤器名称
     * @param filterName 过滤器名称
     */
    fun setFilterName(filterName: String) {
        // For example, "@filter=${uppercase_name}" with "Vivid" becomes "VIVID".
        val newText: String = this.originalText
            .replace("@filter=", "")
            .replace("\${name}", filterName)
            .replace("\${uppercase_name}", filterName.uppercase())
            .replace("\${lowercase_name}", filterName.lowercase())
        text = newText
    }

    override fun appendJson(jsonObject: JSONObject) {
        super.appendJson(jsonObject)
        jsonObject.put("text", text)
    }

    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        originalText = text
    }
}

/*
 * Text view whose configured text holds ';'-separated directives: a width limit, a default text
 * and a max line count. They are read once the base text is parsed. setCustomText accepts new text
 * only when a limit is set and the text, measured in the view's font, fits within it; otherwise it
 * returns false and leaves the text unchanged. Without a positive limit, any text is accepted.
 */
package com.xiaomi.json.parser.data.wmimp.view

import android.content.Context
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.json.parser.data.builder.FontData
import com.xiaomi.json.parser.data.wmimp.res.WmBackground
import com.xiaomi.json.parser.utils.MapStringToValue
import com.xiaomi.json.parser.utils.StringUtils
import com.xiaomi.util.Log
import org.json.JSONObject

class WmCustomTextView : WmTextView() {

    companion object

    private var textLimit = -1f
    private var customMaxLines = 1
    private var defaultText = ""

    override fun appendJson(jsonObject: JSONObject) {
        super.appendJson(jsonObject)
        // The current text is passed through StringUtils.reverseRTLSegments before it is written,
        // so the output can differ from the text property.
        jsonObject.put("text", StringUtils.reverseRTLSegments(text))
    }

    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        // This runs after the base parse so that text already holds the configured directive
        // string.
        val (parsedLimit, parsedDefaultText, parsedMaxLines) = initTextParams(text)
        textLimit = parsedLimit
        defaultText = parsedDefaultText
        customMaxLines = parsedMaxLines
    }

    fun getConfigCustomText(): String {
        return defaultText
    }

    fun setCustomText(
        context: Context,
        text: String,
        fontsMap: Map<String, FontData>,
        bgConfig: WmBackground.Background?,
        configId: String?
    ): Boolean {
        Log.d("WmCustomTextView", "setCustomText: $text")
        return updateText(context,text, fontsMap,bgConfig, configId)
    }

    private fun updateText(
        context: Context,
        text: String,
        fontsMap: Map<String, FontData>,
        bgConfig: WmBackground.Background?,
        configId: String?
    ): Boolean {
        Log.d("WmCustomTextView", "updateText: $text")
        // A missing "@custom=" directive yields a limit of 0, which also lands here, so no width
        // check is done.
        if (textLimit <= 0) {
            this.text = text
            return true
        }
        // fontsMap must contain an entry for fontRef; otherwise the !! throws
        // NullPointerException.
        val font =
            MapStringToValue.getFont(context,fontsMap[fontRef]!!, bgConfig, configId)
        val bounds = font.measureText(text)
        Log.d("WmCustomTextView", "updateText: $bounds")
        // The limit is a fraction of a 1080 px reference width
        if (bounds > textLimit * 1080) {
            return false
        }
        this.text = text
        return true
    }

    private fun initTextParams(text: String): Triple<Float, String, Int> {
        // For example, "@custom=0.5;@defaultText=Hi;@customMaxLines=2" gives (0.5, "Hi", 2). A
        // missing directive gives 0, "" or 1, and a value that is not numeric throws.
        val textParts = text.split(';')

        val textLimit = textParts.find { it.startsWith("@custom=") }
            ?.split("=")
            ?.get(1)
            ?.toFloat() ?: 0f

        val configText = textParts.find { it.startsWith("@defaultText=") }
            ?.split("=")
            ?.get(1)
            .orEmpty()

        val maxLines = textParts.find { it.startsWith("@customMaxLines=") }
            ?.split("=")
            ?.get(1)
            ?.toInt() ?: 1

        return Triple(textLimit, configText, maxLines)
    }

}

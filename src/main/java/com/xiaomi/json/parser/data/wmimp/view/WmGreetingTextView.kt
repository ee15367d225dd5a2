/*
 * Holds greeting text whose configured text is a ';'-separated parameter string. parseConfig reads
 * a width limit, a default text and a line count from it. setCustomText then accepts or rejects
 * new text by measuring it against that limit, and appendJson writes the accepted text back out.
 */
package com.xiaomi.json.parser.data.wmimp.view

import android.content.Context
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.json.parser.data.builder.FontData
import com.xiaomi.json.parser.data.wmimp.res.WmBackground
import com.xiaomi.json.parser.utils.MapStringToValue
import com.xiaomi.json.parser.utils.StringUtils
import com.xiaomi.util.Log
import org.json.JSONException
import org.json.JSONObject

class WmGreetingTextView : WmTextView() {

    companion object {
        private const val TAG = "WmGreetingTextView"
    }

    // 文本长度限制，单位屏幕宽度
    private var textLimit = -1f
    private var customMaxLines = 1;

    // 自定义文本
    var configCustomText = ""
        private set

    @Throws(JSONException::class)
    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        // The superclass fills text first, so the parameters come from it here; text keeps the raw
        // parameter string until setCustomText replaces it.
        val pair = initTextParams(this.text)
        textLimit = pair.first
        configCustomText = pair.second
        customMaxLines = pair.third
    }

    /**
     * Returns false and leaves text unchanged when the new text is too wide. When a limit is set,
     * fontsMap must contain this view's fontRef, because the lookup uses !!.
     */
    fun setCustomText(context: Context, text: String, fontsMap: Map<String, FontData>, background: WmBackground.Background?, fontStyle: String?): Boolean {
        Log.d(TAG, "setCustomText: $text")
        return updateText(context, text, fontsMap, background, fontStyle)
    }

    // 1080 计算宽度使用
    private fun updateText(context: Context, newText: String, fontsMap: Map<String, FontData>, background: WmBackground.Background?, fontStyle: String?): Boolean {
        Log.d(TAG, "updateText: $newText")
        // Without a positive limit, any text is accepted without measuring. The initial -1 and the
        // parsed fallback of 0 both count as no limit.
        if (textLimit <= 0) {
            this.text = newText;
            return true
        }
        val font = MapStringToValue.getFont(context, fontsMap[this.fontRef]!!, background, fontStyle)
        val width = font.measureText(newText)
        Log.d(TAG, "updateText: $width")
        // For example, textLimit 0.8 allows 0.8 * 1080 = 864 px, so text measuring 900 px is
        // rejected.
        if (width > textLimit * 1080) return false;
        this.text = newText;
        return true
    }

    private fun initTextParams(text: String): Triple<Float, String, Int> {
        val params = text.split(";")
        val greetingTextLimit =
            params.firstOrNull { it.startsWith("@greeting=") }?.split("=")?.get(1)?.toFloat()
                ?: 0F
        val defaultText =
            params.firstOrNull { it.startsWith("@defaultText=") }?.split("=")?.get(1)
                ?: ""
        val customMaxLines =
            params.firstOrNull() { it.startsWith("@greetingMaxLines=") }?.split("=")?.get(1)
                ?.toInt() ?: 1

        return Triple(greetingTextLimit, defaultText, customMaxLines)
    }

    @Throws(JSONException::class)
    override fun appendJson(jsonObject: JSONObject) {
        super.appendJson(jsonObject)
        // put replaces any 'text' entry already in the object, so the output carries the current
        // text after StringUtils.reverseRTLSegments.
        jsonObject.put("text",StringUtils.reverseRTLSegments(this.text))
    }
}

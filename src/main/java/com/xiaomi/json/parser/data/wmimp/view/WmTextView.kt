/*
 * Holds one text item of a watermark layout, read from a JSON object and written back to one.
 * parseConfig lets the base class read first, then reads gravity, font reference, text, the scale
 * flag and an optional nested rect_params object. The raw strings are kept beside the parsed
 * values so appendJson can write them back unchanged. saveMiviLayout adds the item to a layout
 * array only when it is enabled. RectParams reads and writes the box drawn around the text in the
 * same way.
 */
package com.xiaomi.json.parser.data.wmimp.view

import android.graphics.Color
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.cam.watermark.WmUserConfig
import com.xiaomi.json.parser.constants.ParserType
import com.xiaomi.json.parser.data.wmimp.WmRes
import com.xiaomi.json.parser.utils.MapStringToValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * @description Watermark text view
 */
open class WmTextView: WmBaseView() {
    /**
     * Set only by parseConfig, so calling appendJson before parseConfig throws an
     * uninitialized-property error.
     */
    protected lateinit var layoutGravityStr: String
    var layoutGravity: Pair<Double, ParserType> = Pair(0.0, ParserType.REF_DIRECT)
        private set

    open var text = ""
        protected set

    var fontRef = ""
        private set

    var scale = 1.0f
    var supportScale = false
        private set

    /**
     * Null when the item has no rect_params object, and then appendJson writes no rect_params key.
     */
    var rectParams: RectParams?= null
        private set

    /**
     * parse each item
     */
    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        // getString throws JSONException when layout_gravity, font_ref or text is missing, so
        // those three keys are required; support_scale defaults to false.
        layoutGravityStr = jsonObject.getString("layout_gravity")
        layoutGravity = MapStringToValue.dimensionParser(layoutGravityStr)
        fontRef = jsonObject.getString("font_ref")
        text = jsonObject.getString("text")
        supportScale = jsonObject.optBoolean("support_scale", false)

        rectParams = jsonObject.optJSONObject("rect_params")?.let {
            RectParams().apply { parseConfig(it) }
        }
    }

    /**
     * super runs first so these keys replace any keys of the same name it wrote; WmTimeView relies
     * on the same order to replace text.
     */
    override fun appendJson(jsonObject: JSONObject) {
        super.appendJson(jsonObject)
        jsonObject.put("layout_gravity", layoutGravityStr)
        jsonObject.put("text", text)
        jsonObject.put("font_ref", fontRef)
        jsonObject.put("scale", scale)
        rectParams?.saveRectParams(jsonObject)
    }

    /**
     * save view content to json
     */
    override fun saveMiviLayout(viewList: JSONArray, res: WmRes, userConfig: WmUserConfig) {
        // Disabled items are left out of the array altogether.
        if (!enabled) {
            return
        }
        val obj = JSONObject()
        appendJson(obj)
        viewList.put(obj)
    }

    class RectParams {
        var rectWidth: Pair<Double, ParserType> = Pair(0.0, ParserType.REF_DIRECT)
            private set
        var rectHeight: Pair<Double, ParserType> = Pair(0.0, ParserType.REF_DIRECT)
            private set
        var rectRadius: FloatArray = FloatArray(8)
            private set
        private lateinit var rectRadiusArray: JSONArray
        var rectTextWidthGap = 0
            private set
        var rectTextHeightGap = 0
            private set
        var rectLineWidth = 0
            private set
        var rectFillColor = 0
            private set
        lateinit var rectFillColorStr: String
        lateinit var rectLineColorRef: String
        private lateinit var rectHeightStr: String
        private lateinit var rectWidthStr: String

        fun parseConfig(jsonObject: JSONObject) {
            rectTextWidthGap = jsonObject.optDouble("rect_text_width_gap", 0.0).toInt()
            rectTextHeightGap = jsonObject.optDouble("rect_text_height_gap", 0.0).toInt()
            rectLineWidth = jsonObject.optDouble("rect_line_width", 0.0).toInt()
            // rect_radius is required: a missing array makes the non-null assertion throw. The raw
            // array is kept so saveRectParams writes it back as given.
            rectRadiusArray = jsonObject.optJSONArray("rect_radius")!!
            // radius values are only taken when all 8 corner values are given
            rectRadius = if (rectRadiusArray.length() == 8) {
                // Example: [4,4,4,4,0,0,0,0] gives 4.0f for the first four corners; a four-element
                // array gives all zeros.
                FloatArray(8) { rectRadiusArray.getDouble(it).toFloat() }
            } else {
                FloatArray(8) { 0.0f }
            }
            rectLineColorRef = jsonObject.optString("rect_line_color")
            rectFillColorStr = jsonObject.optString("rect_fill_color")
            // Only strings starting with # are parsed as colors; a missing key gives 0, and a
            // malformed # string makes Color.parseColor throw.
            rectFillColor = if (rectFillColorStr.startsWith("#")) {
                Color.parseColor(rectFillColorStr)
            } else {
                0
            }

            rectWidthStr = jsonObject.optString("rect_width")
            rectWidth = MapStringToValue.dimensionParser(rectWidthStr)

            rectHeightStr = jsonObject.optString("rect_height")
            rectHeight = MapStringToValue.dimensionParser(rectHeightStr)
        }

        /**
         * Writes the raw strings rather than the parsed values, so the saved keys match the input;
         * parseConfig must run first because the lateinit fields are otherwise unset.
         */
        fun saveRectParams(jsonObject: JSONObject) {
            val obj = JSONObject()
            obj.put("rect_text_width_gap", rectTextWidthGap)
            obj.put("rect_text_height_gap", rectTextHeightGap)
            obj.put("rect_line_width", rectLineWidth)
            obj.put("rect_radius", rectRadiusArray)
            obj.put("rect_line_color", rectLineColorRef)
            obj.put("rect_fill_color", rectFillColorStr)
            obj.put("rect_width", rectWidthStr)
            obj.put("rect_height", rectHeightStr)
            jsonObject.put("rect_params", obj)
        }
    }
}

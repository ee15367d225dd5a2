/*
 * Parses an image element's path, gravity, display size, scale support and tile mode from JSON.
 * The parsed path is kept as a template whose @{cvLens}, @{leicaLens} and @{leicaLooks}
 * placeholders the setters fill into imagePath. appendJson writes the current values back.
 * saveMiviLayout adds a copy to a view list after replaceDirectPath turns the path into a direct
 * one, using time selections or customize settings from WmRes and WmUserConfig. parseConfig must
 * run before the other methods, since the template and the string fields are lateinit.
 */
package com.xiaomi.json.parser.data.wmimp.view

import com.android.camera.log.DumpTrace
import com.xiaomi.cam.watermark.FileUtil
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.cam.watermark.WmUserConfig
import com.xiaomi.json.parser.constants.ParserType
import com.xiaomi.json.parser.data.wmimp.WmRes
import com.xiaomi.json.parser.data.wmimp.res.WmCustomizeSettings
import com.xiaomi.json.parser.data.wmimp.res.WmTimeSelects
import com.xiaomi.json.parser.utils.MapStringToValue
import com.xiaomi.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

open class WmImageView : WmBaseView() {

    companion object {
        private const val TAG = "WmImageView"
    }

    /**
     * The current path, with any placeholder substituted. This is what appendJson writes, while
     * imagePathDefault keeps the template.
     */
    lateinit var imagePath: String

    /**
     * The path exactly as parsed. The setters, setImageToDefault and replaceDirectPath all read
     * it, and reading it before parseConfig throws.
     */
    private lateinit var imagePathDefault: String

    private lateinit var layoutGravityStr: String
    lateinit var layoutGravity: Pair<Double, ParserType>
        private set
    private lateinit var displayHeightStr: String
    lateinit var displayHeight: Pair<Double, ParserType>
        private set
    private lateinit var displayWidthStr: String
    lateinit var displayWidth: Pair<Double, ParserType>
        private set
    /**
     * A value is kept only when supportScale is true. supportScale stays false until parseConfig
     * reads support_scale, so a scale assigned before parsing stays 1.0.
     */
    var scale = 1.0f

        set(value) {
            if (supportScale) {
                field = value
            }
        }
    var supportScale: Boolean = false
        private set

    var shaderTileMode: String? = null
        private set

    /**
     * Each value is updated only when the template contains its placeholder. parseConfig reapplies
     * these, so a first parse uses these defaults and a re-parse keeps earlier choices.
     */
    private var cvLens = "Thambar"
    private var leicaLens = "summilux"
    private var leicaLooks = "standard"

    init {
        // Gives the lateinit pairs a value so that reading them before parseConfig does not throw.
        layoutGravity = Pair(0.0, ParserType.REF_DIRECT)
        displayHeight = Pair(0.0, ParserType.REF_DIRECT)
        displayWidth = Pair(0.0, ParserType.REF_DIRECT)
    }

    @Throws(JSONException::class)
    override fun parseConfig(
        jsonObject: JSONObject,
        wmTranslator: WmTranslator
    ) {
        super.parseConfig(jsonObject, wmTranslator)
        imagePath = jsonObject.getString("path")
        imagePathDefault = imagePath
        layoutGravityStr = jsonObject.getString("layout_gravity")
        layoutGravity = MapStringToValue.dimensionParser(layoutGravityStr)
        // Missing display sizes default to 'wrap_content' before being parsed.
        displayHeightStr = jsonObject.optString("display_height", "wrap_content")
        displayHeight = MapStringToValue.dimensionParser(displayHeightStr)
        displayWidthStr = jsonObject.optString("display_width", "wrap_content")
        displayWidth = MapStringToValue.dimensionParser(displayWidthStr)
        supportScale = jsonObject.optBoolean("support_scale", false)
        // An absent key yields an empty string, which appendJson leaves out.
        shaderTileMode = jsonObject.optString("shader_tile_mode")

        // Must follow the assignment of imagePathDefault; applies the stored lens and looks values
        // to the freshly parsed template.
        setCvLens(cvLens)
        setLeicaLens(leicaLens)
        setLeicaLooks(leicaLooks)
    }

    /**
     * Drops every placeholder substitution, so imagePath may again contain raw placeholders.
     */
    fun setImageToDefault() {
        imagePath = imagePathDefault
    }

    fun getImagePathDefault(): String {
        return imagePathDefault
    }

    open fun setCvLens(cvLens: String) {
        // Rebuilding from imagePathDefault rather than imagePath lets repeated calls swap values:
        // with 'lens_@{cvLens}.png', 'A' then 'B' gives 'lens_B.png'.
        if (imagePathDefault.contains("@{cvLens}")) {
            this.cvLens = cvLens
            imagePath = imagePathDefault
            imagePath = imagePath.replace("@{cvLens}", cvLens)
        }
    }

    fun setLeicaLens(leicaLens: String) {
        if (imagePathDefault.contains("@{leicaLens}")) {
            this.leicaLens = leicaLens
            imagePath = imagePathDefault
            imagePath = imagePath.replace("@{leicaLens}", leicaLens)
        }
    }

    fun setLeicaLooks(leicaLooks: String) {
        if (imagePathDefault.contains("@{leicaLooks}")) {
            this.leicaLooks = leicaLooks
            imagePath = imagePathDefault
            imagePath = imagePath.replace("@{leicaLooks}", leicaLooks)
        }
    }

    @Throws(JSONException::class)
    override fun appendJson(jsonObject: JSONObject) {
        super.appendJson(jsonObject)
        jsonObject.put("layout_gravity", layoutGravityStr)
        jsonObject.put("display_width", displayWidthStr)
        jsonObject.put("display_height", displayHeightStr)
        jsonObject.put("path", imagePath)
        jsonObject.put("scale", scale)
        if (!shaderTileMode.isNullOrEmpty()) {
            jsonObject.put("shader_tile_mode", shaderTileMode)
        }
    }

    @Throws(JSONException::class)
    override fun saveMiviLayout(
        viewList: JSONArray,
        res: WmRes,
        userConfig: WmUserConfig
    ) {
        // Disabled views add nothing to viewList.
        if (!enabled) {
            return
        }
        val obj = JSONObject()
        appendJson(obj)
        // Runs after appendJson, so the resolved direct path overwrites the 'path' written there.
        replaceDirectPath(obj, res, userConfig)
        viewList.put(obj)
    }

    @Throws(JSONException::class)
    private fun replaceDirectPath(
        obj: JSONObject,
        res: WmRes,
        config: WmUserConfig
    ) {
        // 保存为直接路径的时候把路径替换掉
        if (imagePathDefault.isNotEmpty()) {
            // pathParse
            val pathMap = FileUtil.parsePathToMap(imagePathDefault)
            // Only the first matching branch applies. A template that parses to neither key keeps
            // the path appendJson wrote.
            if (pathMap["time_selects"] != null) {
                // parse wmData 拿option
                val timeSelect = (pathMap["time_selects"] as String)
                if (config.getTimeData() == null) {
                    Log.d(TAG, "getTimeData == null")
                }
                val timeSelects = res.wmTimeSelects.timeSelects
                // The segment after the first '_' is a one-based index, so 'x_2' selects
                // timeSelects[1]. A missing or non-numeric segment throws.
                val times = timeSelect.split("_")[1]
                val selItem = timeSelects[times.toInt() - 1] as WmTimeSelects.SelectItem
                val options = selItem.options
                val format = SimpleDateFormat("yyyy.MM.dd", Locale.CHINA)
                // This is null when no time data is set, so no option matches and selItem.default
                // is used.
                val birthday = config.getTimeData()?.let { format.format(it) }
                var curPath = selItem.default
                var replacePath = ""
                for (option in options as MutableList<WmTimeSelects.OptionItem>) {
                    val opTimes = option.times
                    val img = option.img
                    // The loop has no break, so when several options list the date, the last one
                    // wins.
                    if (birthday != null && opTimes.contains(birthday)) replacePath = img
                }
                if (replacePath.isNotEmpty()) curPath = replacePath
                Log.d(
                    TAG,
                    "replaceDirectPath-> time_selects -> path: $curPath" + ",dump:" + DumpTrace.getCallers(
                        20
                    )
                )
                obj.put("path", "pathType=direct;path=$curPath")
            } else if (pathMap["customize_settings"] != null) {
                val customSet = (pathMap["customize_settings"] as String)
                val customSettings = res.wmCustomizeSettings.settings
                // Uses the same one-based index scheme as time_selects.
                val times = customSet.split("_")[1].toInt()
                val item = customSettings.get(times - 1) as WmCustomizeSettings.SettingItem
                val options = item.options

                // The user's chosen option has the same '_'-separated one-based form; for example,
                // 'o_3' picks options[2].
                val option = config.getPatterningOptionMenu(customSet)

                val chooseOption = options.get(option.split("_")[1].toInt() - 1) as WmCustomizeSettings.OptionItem
                val getSubOptions = chooseOption.subOptions

                val subOptions = (pathMap["sub_options"] as String)
                // sub_options is used as a zero-based index, unlike the setting and option indices
                // above.
                val options1 = getSubOptions.get(subOptions.toInt())

                // For example, path 'bg' with sub-option 'red' gives 'bg_red.webp'.
                val pathNew = pathMap["path"] + "_" + options1 + ".webp"
                Log.d(TAG, "replaceDirectPath-> customize_settings -> path: $pathNew")
                obj.put("path", "pathType=direct;path=$pathNew")
            }
        }
    }
}

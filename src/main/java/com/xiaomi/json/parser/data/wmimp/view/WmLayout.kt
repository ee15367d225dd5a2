/*
 * Represents one container node of a watermark view tree: parseConfig reads its own attributes
 * from a JSON object and recursively builds and parses its childViews, so parsing the root
 * constructs the whole tree. getViews and getValidViews walk the tree depth-first, parent before
 * children, and append nodes accepted by a predicate to a list supplied by the caller.
 * saveMiviLayout writes the enabled part of the tree back out as nested JSON, mostly from the raw
 * strings kept during parsing. parseConfig must run before getId or saveMiviLayout, because
 * several lateinit fields are assigned only there.
 */
package com.xiaomi.json.parser.data.wmimp.view

import com.android.camera.log.Log
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.cam.watermark.WmUserConfig
import com.xiaomi.json.parser.constants.ParserType
import com.xiaomi.json.parser.data.wmimp.WmRes
import com.xiaomi.json.parser.data.wminterface.IWmView
import com.xiaomi.json.parser.utils.MapStringToValue
import org.json.JSONArray
import org.json.JSONObject

class WmLayout : IWmView {
    /**
     * Parsed form of the gravity string; width and height follow the same pattern, while the raw
     * strings are kept separately for saveMiviLayout.
     */
    var gravity: Pair<Double, ParserType> = 0.0 to ParserType.REF_DIRECT
        private set
    var width: Pair<Double, ParserType> = 0.0 to ParserType.REF_DIRECT
        private set
    var height: Pair<Double, ParserType> = 0.0 to ParserType.REF_DIRECT
        private set

    lateinit var orientation: String
        private set
    lateinit var backgroundRef: String
    var isBackgroundOptional = false
        private set

    override fun getSettingOptionalType() = settingOptionalType

    override fun isOptional() = optional

    override fun enable(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun isEnable() = enabled

    private lateinit var id: String
    override fun getId() = id

    private lateinit var type: String
    private lateinit var gravityStr: String
    private lateinit var widthStr: String
    private lateinit var heightStr: String
    var degree = 0
        private set
    val childViews = arrayListOf<IWmView>()
    var enabled = true
        private set

    private var optional = false
    private var settingOptionalType = ""
    /**
     * Stays -1 when the JSON has no gainmap_value, and saveMiviLayout writes it back unchanged.
     */
    private var gainmapValue = -1
    private var layerGroup = ""

    /**
     * Assignments are dropped unless supportAlpha is true, and supportAlpha is set only at the end
     * of parseConfig, so any value assigned before parsing is lost and the ratio stays 1.
     */
    var alphaRatio = 1f
        set(value) {
            if (supportAlpha) {
                field = value
            }
        }
    var marginLeft = 0f
        private set
    var marginTop = 0f
        private set
    var supportAlpha = false
        private set

    override fun getLayerGroup(): String = layerGroup
    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        // optString yields an empty string for a missing key, so these string fields are never
        // null after parsing.
        type = jsonObject.optString("type")
        id = jsonObject.optString("id")
        optional = jsonObject.optBoolean("optional", false)
        enabled = jsonObject.optBoolean("enable", true)
        isBackgroundOptional = jsonObject.optBoolean("background_optional", false)
        orientation = jsonObject.optString("orientation")

        gravityStr = jsonObject.optString("gravity")
        gravity = MapStringToValue.dimensionParser(gravityStr)
        widthStr = jsonObject.optString("layout_width")
        width = MapStringToValue.dimensionParser(widthStr)
        heightStr = jsonObject.optString("layout_height")
        height = MapStringToValue.dimensionParser(heightStr)
        degree = jsonObject.optInt("degree")
        backgroundRef = jsonObject.optString("background")
        layerGroup = jsonObject.optString("layer_group")
        if (layerGroup.isNotEmpty()) {
            Log.d("WatermarkLayout", "$id with layerGroupIndex = $layerGroup")
        }
        gainmapValue = jsonObject.optInt("gainmap_value", -1)

        // getJSONArray throws JSONException when childViews is absent, so every layout object must
        // carry this array, even an empty one.
        val childViewsArray = jsonObject.getJSONArray("childViews")
        for (i in 0 until childViewsArray.length()) {
            val childViewJsonObject = childViewsArray.getJSONObject(i)
            val childItemId = childViewJsonObject.getString("id")
            val viewType = childViewJsonObject.getString("type")
            com.xiaomi.util.Log.d("WatermarkLayout", "id =$childItemId" + "  type =$viewType")
            // Each child is created from its type and parsed at once, so a nested Layout
            // recursively builds its own subtree; an unrecognised type aborts the whole parse with
            // IllegalArgumentException.
            val item = when (viewType) {
                "Layout" -> WmLayout()
                "TextView" -> WmTextViewBuilder.createView(childViewJsonObject.getString("text"))
                "ImageView" -> WmImageViewBuilder.createView(childViewJsonObject)
                else -> throw IllegalArgumentException("Unknown view type: $viewType")
            }.also { it.parseConfig(childViewJsonObject, wmTranslator) }
            childViews.add(item)
        }
        (jsonObject.optString("margin_left")).let {
            // A missing value gives 0; otherwise only the dp suffix is removed, so "12dp" becomes
            // 12f, while any other unit or text makes toFloat throw NumberFormatException.
            marginLeft = if (it.isNullOrEmpty()) 0f else it.replace("dp", "").toFloat()
        }
        (jsonObject.optString("margin_top")).let {
            marginTop = if (it.isNullOrEmpty()) 0f else it.replace("dp", "").toFloat()
        }
        // Until this line runs, assignments to alphaRatio are ignored.
        supportAlpha = jsonObject.optBoolean("support_alpha", false)
        settingOptionalType = jsonObject.optString("setting_optional_type", "")
    }

    /**
     * 获取所有View(包含LayoutView)
     * @param views 已获取的所有View
     * @param predicate 自定义过滤条件
     */
    fun getViews(views: MutableList<IWmView>, predicate: (v: IWmView) -> Boolean) {
        // Nested layouts test themselves when recursed into, so each node reaches the predicate
        // once; the enabled flag is not consulted here, so disabled nodes can be collected too.
        predicate(this).also { v ->
            if (v) {
                views.add(this)
            }
        }
        childViews.forEach {
            if (it is WmLayout) {
                it.getViews(views, predicate)
            } else {
                predicate(it).also { v ->
                    if (v) {
                        views.add(it)
                    }
                }
            }
        }
    }

    /**
     * 获取所有有效的View(只包含可用的View)
     * @param views 已获取的所有View
     * @param predicate 自定义过滤条件
     */
    fun getValidViews(views: MutableList<IWmView>, predicate: (v: IWmView) -> Boolean) {
        predicate(this).also { v ->
            if (v) {
                views.add(this)
            }
        }
        childViews.forEach {
            // A disabled nested layout falls to the else branch: it is offered to the predicate,
            // but its children are never visited.
            if (it is WmLayout && it.enabled) {
                // An enabled layout with a setting optional type is treated as a single unit: it
                // is tested, but its children are not collected.
                if (it.getSettingOptionalType().isNotEmpty()) {
                    predicate(it).also { v ->
                        if (v) {
                            views.add(it)
                        }
                    }
                } else {
                    it.getValidViews(views, predicate)
                }
            } else {
                // Non-layout children are tested whatever their enabled flag.
                predicate(it).also { v ->
                    if (v) {
                        views.add(it)
                    }
                }
            }
        }
    }

    override fun saveMiviLayout(viewList: JSONArray, res: WmRes, userConfig: WmUserConfig) {
        // A disabled layout writes nothing, so its entire subtree is left out of the output.
        if (!enabled) return


        val jo = JSONObject().apply {
            put("type", type)
            put("id", id)
            put("orientation", orientation)

            // The raw strings from parseConfig are written rather than the parsed Pair values, so
            // dimensions keep their original text.
            put("gravity", gravityStr)
            put("layout_width", widthStr)
            put("layout_height", heightStr)
            put("background", backgroundRef)
            // Margins are written from their float form, so an input of "12dp" comes back as
            // "12.0dp".
            put("margin_left", "${marginLeft}dp")
            put("margin_top", "${marginTop}dp")
            put("degree", degree)
            put("alpha_ratio", alphaRatio)
            put("setting_optional_type", settingOptionalType)
            put("gainmap_value", gainmapValue)
        }

        val childArray = JSONArray()
        childViews.forEach {
            when (it) {
                is WmLayout -> {
                    // Each child appends its own object to childArray, so a nested layout adds one
                    // entry that carries its own childViews.
                    it.saveMiviLayout(childArray, res, userConfig)
                }

                is WmImageView -> it.saveMiviLayout(childArray, res, userConfig)
                is WmTextView -> it.saveMiviLayout(childArray, res, userConfig)
                else -> com.xiaomi.util.Log.d("WatermarkLayout", "saveMiviLayout: unknown ${it::class.java.simpleName}")
            }
        }

        jo.put("childViews", childArray)

        // The layout is appended only after its children are serialised, so the object placed in
        // viewList is complete.
        viewList.put(jo)
    }
}

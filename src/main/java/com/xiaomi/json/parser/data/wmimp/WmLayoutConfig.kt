/*
 * Builds a watermark layout from one JSON array of layer objects and exposes its views and
 * serialisation. parseConfig must assign wmLayout before saveMiviLayout is called, while the two
 * view queries do nothing when no layout was parsed. Both queries fill the caller's list through
 * the layout's own filtering.
 */
package com.xiaomi.json.parser.data.wmimp

import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.cam.watermark.WmUserConfig
import com.xiaomi.json.parser.data.wmimp.view.WmLayout
import com.xiaomi.util.Log
import org.json.JSONArray
import org.json.JSONObject

class WmLayoutConfig {

    /**
     * 水印布局
     */
    lateinit var wmLayout: WmLayout

    /**
     * 解析水印图层 layer-config
     * @param keyLayout: 图层KEY
     */
    fun parseConfig(
        jsonObject: JSONObject,
        keyLayout: String,
        wmTranslator: WmTranslator
    ) {
        val layoutArray = jsonObject.getJSONArray(keyLayout)
        val size = layoutArray.length()
        for (index in 0 until size) {
            val layerObject = layoutArray.getJSONObject(index)
            val id = layerObject.getString("id")
            Log.d(TAG, "keyLayout:$keyLayout id = $id")
            val type = layerObject.getString("type")
            if (type == "Layout") {
                val layout: WmLayout = WmLayout()
                layout.parseConfig(layerObject, wmTranslator)
                // Each Layout entry replaces the previous one, so with two Layout entries only the
                // later one is kept.
                wmLayout = layout
            } else {
                // Unsupported types are logged and skipped rather than failing the whole parse.
                Log.e(TAG, "id:$id type: $type is not supported")
            }
        }
    }

    fun getViews(
        views: MutableList<WmViewNode>,
        predicate: (WmViewNode) -> Boolean
    ) {
        if (::wmLayout.isInitialized) {
            wmLayout.getViews(views, predicate)
        }
    }

    /**
     * 可用的View列表
     */
    fun getValidViews(
        views: MutableList<WmViewNode>,
        predicate: ((WmViewNode) -> Boolean)
    ) {
        if (::wmLayout.isInitialized) {
            wmLayout.getValidViews(views, predicate)
        }
    }

    fun saveMiviLayout(
        layoutGroup: JSONArray,
        res: WmRes,
        userConfig: WmUserConfig
    ) {
        val layout = JSONObject()
        val layoutLayer = JSONArray()
        // Unlike the view queries, this has no initialization check, so wmLayout must already be
        // set.
        wmLayout.saveMiviLayout(layoutLayer, res, userConfig)
        layout.put("layout", layoutLayer)
        layoutGroup.put(layout)
    }

    companion object {
        private const val TAG = "WmLayoutConfig"
    }
}

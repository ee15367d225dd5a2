/*
 * Parses the settings shared by every watermark view from a JSONObject and writes them back out.
 * parseConfig reads the type, id, margins, background, flags, setting type, layer group and
 * gainmap value, and appendJson serializes most of them into another JSONObject. The subclasses
 * shown extend both methods and call the base version first. parseConfig must run before
 * appendJson or getId, because viewType, viewId and backgroundStr are lateinit and throw until
 * they are assigned.
 */
package com.xiaomi.json.parser.data.wmimp.view

import android.graphics.Color
import com.android.camera.log.Log
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.json.parser.data.wminterface.IWmView
import org.json.JSONObject

abstract class WmBaseView : IWmView {

    private val TAG = "WmBaseView"

    protected lateinit var viewType: String

    protected lateinit var viewId: String

    private lateinit var backgroundStr: String

    var background: Int = 0
        private set

    var marginLeft: Float = 0F
        private set

    var marginTop: Float = 0F
        private set

    private var optional: Boolean = false

    var enabled: Boolean = true
        private set

    var supportAlpha: Boolean = false
        private set

    // Only takes effect when the view supports alpha
    var alphaRatio: Float = 1f
        set(value) {
            // supportAlpha starts false and is set only by parseConfig, so any write made before
            // parsing is dropped and the ratio stays 1.
            if (supportAlpha) {
                field = value
            }
        }

    private var layerGroup: String = ""

    open fun appendJson(jsonObject: JSONObject) {
        jsonObject.put("type", viewType)
        jsonObject.put("id", viewId)
        jsonObject.put("background", backgroundStr)
        // Margins are stored without their unit and get the suffix back here, so 12.0 is written
        // as "12.0dp".
        jsonObject.put("margin_left", "${marginLeft}dp")
        jsonObject.put("margin_top", "${marginTop}dp")
        jsonObject.put("alpha_ratio", alphaRatio)
        jsonObject.put("setting_optional_type", settingOptionalType)
        jsonObject.put("gainmap_value",gainmapValue)
    }

    private var settingOptionalType: String = ""
    override fun getSettingOptionalType(): String {
        return settingOptionalType
    }

    override fun getId(): String {
        return viewId
    }

    override fun isOptional(): Boolean {
        return optional
    }

    override fun enable(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun isEnable(): Boolean {
        return enabled
    }

    private var gainmapValue: Int = -1
    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        viewType = jsonObject.getString("type")
        viewId = jsonObject.getString("id")
        // optString returns an empty string for a missing key, which maps to 0. "12dp" becomes
        // 12.0, but a value that is not numeric throws NumberFormatException out of parseConfig.
        marginLeft = jsonObject.optString("margin_left")
            .let { if (!it.isNullOrEmpty()) it.replace("dp", "").toFloat() else 0F }
        marginTop = jsonObject.optString("margin_top")
            .let { if (!it.isNullOrEmpty()) it.replace("dp", "").toFloat() else 0F }
        optional = jsonObject.optBoolean("optional", false)
        enabled = jsonObject.optBoolean("enable", true)
        backgroundStr = jsonObject.optString("background")
        // A color string that is absent or cannot be parsed leaves background at 0. backgroundStr
        // keeps the raw text so that appendJson can write it back unchanged.
        background = try {
            Color.parseColor(backgroundStr)
        } catch (o_O: Throwable) {
            0
        }
        supportAlpha = jsonObject.optBoolean("support_alpha", false)
        settingOptionalType = jsonObject.optString("setting_optional_type", "")
        layerGroup = jsonObject.optString("layer_group")
        if (layerGroup.isNotEmpty()) {
            Log.d(TAG, "$viewId with layerGroup = $layerGroup")
        }
        // The value is -1 when the key is absent, and appendJson writes that -1 back out.
        gainmapValue = jsonObject.optInt("gainmap_value",-1)
    }

    override fun getLayerGroup(): String = layerGroup
}

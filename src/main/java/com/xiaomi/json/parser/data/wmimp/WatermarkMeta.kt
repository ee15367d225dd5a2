/*
 * Reads a watermark's metadata from a JSON object and writes part of it back out. parseConfig must
 * run before saveMiviLayout or any public lateinit getter is used, since those properties are only
 * assigned there. The required keys description, id and name are read with getString and throw
 * when absent, while the rest use opt reads with defaults. String arrays for reminder modes and
 * cases are lowercased before storage, and nested limitation settings go to the shared
 * WmMetaLimitation instance.
 */
package com.xiaomi.json.parser.data.wmimp

import com.xiaomi.util.Log
import org.json.JSONObject

/**
 * 水印元信息
 *
 * @property wmName 水印名称
 * @property wmId 水印ID
 * @property wmDescription 水印描述
 *
 * @property limitation 限制模式
 * @property showLocationType 地址是否显示
 */
class WatermarkMeta {
    lateinit var position: String
        private set
    lateinit var wmName: String
        private set
    lateinit var wmId: String
        private set
    lateinit var wmDescription: String
        private set
    private lateinit var provider: String
    lateinit var showLocationType: String
        private set
    /**
     * These lists are only appended to and never cleared, so a second parseConfig call adds to the
     * entries from the first.
     */
    private val wmReminderNotSupportMode = ArrayList<String>()
    private val layerList = ArrayList<String>()
    private lateinit var customBackgroundTitle: String

    private lateinit var wmReminder: String
    private val excludeCases = ArrayList<String>()
    private val includeCases = ArrayList<String>()
    // 限制模式
    val limitation = WmMetaLimitation()
    private var showInMenu = false
    private var forbidRemoveWhenLivephoto = false
    /**
     * Stays 100.0 until parsed, and parseConfig also falls back to 100.0 when the key is missing
     * or not numeric.
     */
    var priority = 100.0
        private set

    /**
     * 获取水印信息
     */
    fun parseConfig(jsonObject: JSONObject) {
        val startTime = System.nanoTime()
        wmDescription = jsonObject.getString("description")
        wmReminder = jsonObject.optString("reminder")
        val notSupportList =
            jsonObject.optJSONArray("reminder_not_support_mode")
        notSupportList?.let {
            val size = notSupportList.length()
            for (i in 0 until size) {
                wmReminderNotSupportMode.add(it.getString(i).lowercase())
            }
        }
        val layerArray = jsonObject.optJSONArray("layer_list")
        layerArray?.let {
            val size = layerArray.length()
            for (i in 0 until size) {
                layerList.add(it.getString(i))
            }
        }
        wmId = jsonObject.getString("id")
        wmName = jsonObject.getString("name")
        provider = jsonObject.optString("provider")
        showLocationType = jsonObject.optString("show_location_type")
        customBackgroundTitle = jsonObject.optString(CUSTOM_BACKGROUND_TITLE)
        // optJSONObject yields null when the key is absent or not an object, and that null is
        // passed on as is.
        limitation.parseConfig(jsonObject.optJSONObject("limitation"))

        priority = jsonObject.optDouble("priority", 100.0)
        showInMenu = jsonObject.optBoolean("show_in_menu")
        forbidRemoveWhenLivephoto =
            jsonObject.optBoolean("forbid_remove_when_livephoto")
        val excludeCasesArray = jsonObject.optJSONArray("exclude_cases")
        if (excludeCasesArray != null) {
            for (i in 0 until excludeCasesArray.length()) {
                val excludeCase = excludeCasesArray.getString(i).lowercase()
                excludeCases.add(excludeCase)
            }
        }
        val includeCasesArray = jsonObject.optJSONArray("include_cases")
        if (includeCasesArray != null) {
            for (i in 0 until includeCasesArray.length()) {
                val includeCase = includeCasesArray.getString(i).lowercase()
                includeCases.add(includeCase)
            }
        }
        // Falls back to "out" when the key is absent.
        position = jsonObject.optString("position", "out")
        Log.d(TAG, "parseConfig: $priority")
        val endTime = System.nanoTime()
        // Nanoseconds divided by one million give milliseconds, so 2,500,000 ns logs as 2.5 ms.
        Log.d(TAG, "parseConfig: time = " + (endTime - startTime) / 1000000f + " ms")
    }

    /**
     * 保存 metadata
     */
    fun saveMiviLayout(miviJson: JSONObject) {
        // Only name, id, description and the live photo flag are written, and the object replaces
        // any existing metadata key in miviJson.
        val metadata = JSONObject()
        metadata.put("name", wmName)
        metadata.put("id", wmId)
        metadata.put("description", wmDescription)
        metadata.put("forbid_remove_when_livephoto", forbidRemoveWhenLivephoto)
        miviJson.put("metadata", metadata)
    }

    companion object {
        private const val TAG = "WatermarkMeta"
        private const val CUSTOM_BACKGROUND_TITLE = "custom_background_title"
    }
}

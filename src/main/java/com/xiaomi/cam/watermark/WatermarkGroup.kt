/*
 * Describes one watermark directory. At construction it reads the meta block of config.json; meta
 * stays null when the file does not load or when name or preview is empty. Items are attached
 * through addWatermarkItem, which links each one back to this group, and sortByPriority orders
 * them by ascending priority. The translator reads i18n.json only when it is first accessed.
 */
package com.xiaomi.cam.watermark

import com.xiaomi.json.parser.utils.JsonLoader
import com.xiaomi.util.Log
import java.nio.file.Path

class WatermarkGroup(val dirPath: Path) {
    data class Meta(
        val name: String,
        val preview: String,
        val priority: Double,
        val groupType: String,
    )

    private val TAG = "WatermarkGroup"

    var meta: Meta? = null
        private set

    private val items = mutableListOf<WatermarkItem>()
    /**
     * Returns the internal list itself, so callers that change it change this group's items.
     */
    val container: MutableList<WatermarkItem>
        get() = items

    val translator: WmTranslator by lazy {
        WmTranslator(dirPath.resolve("i18n.json").toString())
    }

    var preference: WmPreference? = null

    init {
        val configPath = dirPath.resolve("config.json").toString()
        Log.d(TAG, "init config: $configPath")
        JsonLoader().loadJsonFromFile(configPath)?.let { json ->
            val metaJson = json.getJSONObject("meta")
            val name = metaJson.optString("name")
            val preview = metaJson.optString("preview")
            // A missing priority defaults to 100.0.
            val priority = metaJson.optDouble("priority", 100.0)
            val groupType = metaJson.optString("group_type")
            if (name.length > 0 && preview.length > 0) {
                meta = Meta(name, preview, priority, groupType)
            }
        }
    }

    fun addWatermarkItem(watermarkItem: WatermarkItem) {
        watermarkItem.setGroup(this)
        items.add(watermarkItem)
    }

    fun sortByPriority() {
        if (items.size > 1) {
            items.sortBy { it.getPriority() }
        }
    }
}

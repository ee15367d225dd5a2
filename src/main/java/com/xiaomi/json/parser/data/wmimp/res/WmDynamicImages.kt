/*
 * Reads a JSON array of dynamic image entries into ImageItem records holding an image path, layer
 * type, grid size and mirror mode. Entries build up in datas across parseConfig calls.
 */
package com.xiaomi.json.parser.data.wmimp.res

import android.util.Size
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.util.Log
import org.json.JSONArray
import org.json.JSONObject

class WmDynamicImages {
    val datas = mutableListOf<ImageItem>()

    fun parseConfig(jsonArray: JSONArray, translator: WmTranslator){
        for (i in 0 until jsonArray.length()){
            val item = jsonArray.getJSONObject(i)
            datas.add(ImageItem.parseConfig(item))
        }
        Log.d("WmDynamicImages", "parseConfig: $datas")
    }

    data class ImageItem(
        private val path: String,
        private val layerType: String,
        private val gridSize: Size,
        private val mirror: String
    ){
        companion object{
            fun parseConfig(json: JSONObject): ImageItem {
                // Takes the text after the first =; a path without = puts index 1 out of range and
                // throws.
                val path = json.optString("path").split("=")[1]
                val layerType = json.optString("layer_type")
                // grid_size must be an array whose first two entries are the width and height as
                // ints.
                val gridSize = json.getJSONArray("grid_size")
                val gridSizeWidth = gridSize.getInt(0)
                val gridSizeHeight = gridSize.getInt(1)
                val mirror = json.optString("mirror", "noMirror")
                return ImageItem(path, layerType, Size(gridSizeWidth, gridSizeHeight), mirror)
            }
        }
    }
}

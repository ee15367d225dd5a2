/*
 * Turns a JSON array of background entries into Background records and writes them back out as a
 * "background" array for the MIVI layout. parseConfig must run before saveMiviLayout because both
 * work on the shared datas list, and each parseConfig call appends to that list rather than
 * replacing it. A Background keeps its raw value string. getValue splits that string into an Item
 * with the color, image path, algorithm name and shader tile mode, and saveMiviLayout picks which
 * value string to write for each entry.
 */
package com.xiaomi.json.parser.data.wmimp.res

import android.graphics.Color
import com.xiaomi.cam.watermark.WmTranslator
import org.json.JSONArray
import org.json.JSONObject

/**
 *  block 结构如下：
 *  {
 *          "name": "AlgoGradientColor_0",
 *          "description": "科技",
 *          "icon": "@color=#FFC6D8D6",
 *          "icon_dark": "@color=#FF8B8B8B",
 *          "value": "@algo=gradient_color;gradient_color_low=#FFCFFFF2;gradient_color_high=#FFBAE6DE",
 *          "value_mivi": "@color=#FFCFFFF2",
 *          "foreground": [
 *              "IMP_Background_Color_0"
 *          ]
 *          },
 *  或者是
 *  {
 *     "name": "AlgoGradientColor_4",
 *     "description": "阳光",
 *     "icon": "@img=background/portrait/AlgoGradientColor_4.png",
 *     "icon_dark": "@img=background/portrait/AlgoGradientColor_4.png",
 *     "value": "@img=background/landscape/AlgoGradientColor_4.png;@shader_tile_mode=3;@algo=gradient_color;gradient_color_low=#FF79c9b7;gradient_color_high=#FF647a5b",
 *     "value_mivi": "",
 *     "foreground": [
 *     ]
 * }
 *          foreground中 可能会有多个 如
 *          "foreground": [
 *              "IMP_SVG_0",
 *              "IMP_SVG_1",
 *              "IMP_SVG_2"
 *          ]
 */
class WmBackground {
    /**
     * Filled by parseConfig in array order and read by saveMiviLayout; calling parseConfig twice
     * adds the entries again instead of clearing them.
     */
    val datas = ArrayList<Background>()
    private val TAG = "WmBackground"

    /**
     * Copied into every Background built by parseConfig, where saveMiviLayout uses it to decide
     * whether value_mivi replaces value.
     */
    private var isWCGOn = false

    fun parseConfig(jArray: JSONArray, wmTranslator: WmTranslator) {
        val size = jArray.length()
        for (i in 0 until size) {
            val item = jArray.getJSONObject(i)
            // getJSONObject throws JSONException when an element is not an object, which stops the
            // loop with the earlier entries already added.
            datas.add(Background.Builder.parse(item, wmTranslator, isWCGOn))
        }
    }

    //存储结构化文件
    fun saveMiviLayout(resJson: JSONObject) {
        val resBgArray = JSONArray()
        datas.forEach { res ->
            res.saveMiviLayout(resBgArray)
        }
        resJson.put("background", resBgArray)
    }

    data class Background(
        val name: String,
        private val desc: String,
        private val iconStr: String,
        private val iconDarkStr: String,
        private var isWCGOn: Boolean,
        private val valueStr: String,
        private val valueMiviStr: String,
        val foreground: ArrayList<String>
    ) {
        object Builder {
            fun parse(
                jsonObject: JSONObject,
                wmTranslator: WmTranslator,
                isWCGOn: Boolean): Background {

                // optString gives an empty string for a missing key, so no field here is ever
                // null.
                val name = jsonObject.optString("name")
                val desc = jsonObject.optString("description")
                val iconStr = jsonObject.optString("icon")
                val iconDarkStr = jsonObject.optString("icon_dark")
                val valueStr = jsonObject.optString("value")
                val valueMiviStr = jsonObject.optString("value_mivi")

                val list = arrayListOf<String>()
                // A missing foreground array leaves the list empty; each element that is present
                // is read as a string.
                jsonObject.optJSONArray("foreground")?.let { array ->
                    for (j in 0 until array.length()) {
                        list.add(array.getString(j))
                    }
                }

                // The description is translated once here, so desc and the saved layout hold the
                // translated text, not the raw key.
                val bg = Background(
                    name,
                    wmTranslator.translate(desc),
                    iconStr,
                    iconDarkStr,
                    isWCGOn,
                    valueStr,
                    valueMiviStr,
                    list
                )
                return bg
            }
        }

        fun getValue(): Item {
            return Item.parse(valueStr)
        }

        fun saveMiviLayout(bgList:JSONArray) {
            val bgObj = JSONObject()
            bgObj.put("name", name)
            bgObj.put("description", desc)
            // Gradient backgrounds are written as an image named after the entry, e.g. name
            // AlgoGradientColor_0 becomes "@img=AlgoGradientColor_0.png". Only the start of the
            // string is checked, so a value that begins with @img= and has @algo=gradient_color
            // later, like the second example above, takes the else branch.
            if(valueStr.startsWith("@algo=gradient_color")) {
                bgObj.put("value", "@img=$name.png")
            } else {
                // value_mivi is used only when isWCGOn is set and value_mivi is non-empty;
                // otherwise the plain value is written.
                if (isWCGOn && valueMiviStr.isNotEmpty()) {
                    bgObj.put("value", valueMiviStr)
                } else {
                    bgObj.put("value", valueStr)
                }
            }
            val fgArray = JSONArray()
            foreground.forEach {
                fgArray.put(it)
            }
            bgObj.put("foreground", fgArray)
            bgList.put(bgObj)
        }
    }

    data class Item(
        val bgColor: Int,
        private val bgColorMivi:Int,
        val bgImg: String?,
        private val bgDarkImg: String?,
        val algoName: String?,
        val shaderTileMode:String?
    ) {
        companion object {
            fun parse(description: String): Item {
                // Each ;-separated segment is matched by prefix, and a later match overwrites an
                // earlier one. For the second example above, bgImg and bgDarkImg become
                // background/landscape/AlgoGradientColor_4.png, shaderTileMode becomes "3" and
                // algoName becomes "gradient_color". The gradient_color_low/high segments match no
                // prefix and are dropped, so bgColor stays 0.
                val subList = description.split(";")
                var bgColor = 0
                var bgColorMivi = 0
                var bgImg: String?= null
                var bgDarkImg: String? = null
                var algoName:String? = null
                var shaderTileMode:String? = null

                subList.forEach { strItem ->
                    if (strItem.startsWith("@color=")) {
                        // Only the text between the first and second = is kept. Color.parseColor
                        // throws IllegalArgumentException for text it cannot read, such as an
                        // empty or malformed color.
                        val sub = strItem.split("=")
                        bgColor = Color.parseColor(sub[1])
                        bgColorMivi = Color.parseColor(sub[1])
                    } else if (strItem.startsWith("@img=")) {
                        val sub = strItem.split("=")
                        // The light and dark image paths are always set to the same value.
                        bgImg =  sub[1]
                        bgDarkImg = sub[1]
                    } else if (strItem.startsWith("@algo=")) {
                        val sub = strItem.split("=")
                        algoName = sub[1]
                    }  else if (strItem.startsWith("@shader_tile_mode=")) {
                        val sub = strItem.split("=")
                        shaderTileMode = sub[1]
                    }
                }
                return Item(bgColor, bgColorMivi, bgImg, bgDarkImg, algoName, shaderTileMode)
            }
        }

    }

}

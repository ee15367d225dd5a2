/*
 * Parses the time_selects array into SelectItems in JSON order, each holding its default string
 * and OptionItems made of a date-pattern list and an image name. An entry without options, or an
 * option without times, makes getJSONArray throw JSONException. A missing default or img is
 * tolerated through optString.
 */
package com.xiaomi.json.parser.data.wmimp.res

import org.json.JSONArray
import org.json.JSONObject

/**
 * "time_selects": [{ default, options: [{ times: ["yyyy.MM.dd", ...], img }] }]: an image chosen
 * by the photo's date, picked by a path's "time_selects=x_n" (1-based).
 */
class WmTimeSelects {
    /**
     * Only appended to here, so a second parseConfig adds its items after the first's.
     */
    val timeSelects = arrayListOf<SelectItem>()

    fun parseConfig(jsonArray: JSONArray) {
        for (i in 0 until jsonArray.length()) {
            val json = jsonArray.getJSONObject(i)
            val optionsArray = json.getJSONArray("options")
            val options = arrayListOf<OptionItem>()
            for (j in 0 until optionsArray.length()) {
                options.add(OptionItem.parseConfig(optionsArray.getJSONObject(j)))
            }
            timeSelects.add(SelectItem(json.optString("default"), options))
        }
    }

    data class SelectItem(val default: String, val options: ArrayList<OptionItem>)

    data class OptionItem(val times: List<String>, val img: String) {
        companion object {
            fun parseConfig(json: JSONObject): OptionItem {
                val timesArray = json.getJSONArray("times")
                val times = (0 until timesArray.length()).map { timesArray.getString(it) }
                return OptionItem(times, json.optString("img"))
            }
        }
    }
}

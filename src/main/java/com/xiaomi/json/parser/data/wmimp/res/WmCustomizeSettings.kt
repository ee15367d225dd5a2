/*
 * Parses a JSON array of customizable settings into SettingItem records, each with a list of
 * OptionItem choices. Setting names and option descriptions are translated through WmTranslator as
 * they are read. Results build up in settings, which each parseConfig call appends to.
 */
package com.xiaomi.json.parser.data.wmimp.res

import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.util.Log
import org.json.JSONArray
import org.json.JSONObject

class WmCustomizeSettings {
    val settings = arrayListOf<SettingItem>()
    fun parseConfig(jsonArray: JSONArray, translator: WmTranslator) {
        for (i in 0 until jsonArray.length()) {
            settings.add(SettingItem.parseConfig(jsonArray.getJSONObject(i), translator))
        }
        Log.d("WmCustomizeSettings", "parseConfig: $settings")
    }

    data class SettingItem(
        private val name: String,
        val id: String,
        private val type: String,
        private val supportOff: Boolean,
        val options: ArrayList<OptionItem>) {
        companion object {
            fun parseConfig(json: JSONObject, translator: WmTranslator): SettingItem {
                val name = translator.translate(json.optString("name"))
                val id = json.optString("id")
                val type = json.optString("type")
                // optBoolean returns false when supportOff is missing.
                val supportOff = json.optBoolean("supportOff")
                // Unlike the opt* reads, getJSONArray throws JSONException when options is
                // missing, which stops this setting and the rest of the array.
                val optionsArray = json.getJSONArray("options")
                val options = arrayListOf<OptionItem>()
                for (i in 0 until optionsArray.length()) {
                    val item = optionsArray.getJSONObject(i)
                    options.add(OptionItem.parseConfig(item, translator))
                }
                return SettingItem(name, id, type, supportOff, options)
            }
        }
    }

    data class OptionItem(
        private val id: String,
        private val description: String,
        private val icon: String?,
        private val iconDark: String?,
        val subOptions: ArrayList<String>
    ) {
        companion object {
            fun parseConfig(json: JSONObject, translator: WmTranslator): OptionItem {
                val id = json.optString("id")
                val desc = translator.translate(json.optString("description"))
                // Keeps the text after the first =, e.g. "@img=a.png" gives "a.png". A missing
                // icon reads as an empty string with no =, so icon becomes null.
                val icon = json.optString("icon").split("=").getOrNull(1)
                val iconDark = json.optString("icon_dark").split("=").getOrNull(1)
                // sub_options is required; each of its elements is read as a string.
                val subOptionsArray = json.getJSONArray("sub_options")
                val subOptions = arrayListOf<String>()
                for (i in 0 until subOptionsArray.length()) {
                    subOptions.add(subOptionsArray.getString(i))
                }
                return OptionItem(id, desc, icon, iconDark, subOptions)
            }
        }
    }

}

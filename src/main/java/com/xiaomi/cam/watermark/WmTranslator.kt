/*
 * Resolves watermark display strings from a JSON file loaded once at construction, where each key
 * maps to an object of per-locale strings. translate handles the "@" prefix, translateImpl picks
 * the entry for the default locale, and replaceChar turns literal escape sequences into real
 * characters. If loading throws, i18nJson stays null and every lookup returns its key unchanged.
 */
package com.xiaomi.cam.watermark

import com.xiaomi.json.parser.utils.JsonLoader
import com.xiaomi.util.Log
import org.json.JSONObject
import java.util.Locale

class WmTranslator(filePath: String) {
    private val TAG = "WmTranslator"
    private var i18nJson: JSONObject? = null
    init {
        Log.d(TAG, "init: $filePath")
        i18nJson = try {
            JsonLoader().loadJsonFromFile(filePath)
        } catch (e: Exception) {
            Log.e(TAG, "load json error", e)
            null
        }
    }

    // Only keys prefixed with "@" are looked up; anything else is returned as is.
    fun translate(key: String?): String {
        if (key == null) {
            return ""
        }
        if (!key.startsWith("@")) {
            return key
        }
        val newKey = key.substring(1)
        return replaceChar(translateImpl(newKey))
    }

    private fun replaceChar(str: String): String {
        return str
            .replace("\\n", "\n")
            .replace("\\\"", "\"")
            .replace("\\'", "'")
    }

    fun translateImpl(key: String): String {
        val json = i18nJson?.optJSONObject(key)
        if (json == null) {
            Log.e(TAG, "no translate for: $key")
            return key
        }
        val sysLocale = Locale.getDefault()
        // Locale keys are split on "-" and matched by their first part against the legacy-mapped
        // system language, so for locale he_IL both "iw-IL" and "iw" match.
        val list = json.keys().asSequence().toList()
            .filter {
                val s = it.split("-")
                s[0] == convertOldISOCodes(sysLocale.language)
            }
        if (list.isEmpty()) {
            return json.optString("default")
        }
        // A matching key ending with the country code wins, else the last language match; an empty
        // country makes the first match win.
        val found = list.firstOrNull { it.endsWith(sysLocale.country) }
        return if (found != null) {
            json.optString(found)
        } else {
            json.optString(list.last())
        }
    }

    // Maps current ISO 639 language codes to their legacy equivalents.
    private fun convertOldISOCodes(language: String): String {
        val lang = language.lowercase(Locale.ROOT)
        return when(lang){
            "he"->"iw"
            "id"->"in"
            "yi"->"ji"
            else-> language
        }
    }
}

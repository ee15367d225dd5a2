/*
 * Holds the device, region, theme and device-type filters and the validity window read from one
 * watermark configuration object. parseConfig fills the fields from JSON and must run before they
 * are read, and getValidation turns the stored validity text into date-times. Lists are appended
 * to and never cleared, so parsing twice accumulates entries.
 */
package com.xiaomi.json.parser.data.wmimp

import com.xiaomi.util.Log
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WmMetaLimitation {
    private val TAG = "WmMetaLimitation"

    /**
     * Device names from ro.product.device are stored in lowercase, and the exclude list below is
     * filled the same way from its exclude_ key.
     */
    val devices: MutableList<String> = mutableListOf()
    val excludeDevices: MutableList<String> = mutableListOf()
    val includeBuildRegion: MutableList<String> = mutableListOf()
    val excludeBuildRegion: MutableList<String> = mutableListOf()
    /**
     * Holds the raw validity text. optString stores an empty string when the key is absent, and
     * getValidation treats that as no window.
     */
    private var wmValidation: String? = null
    /**
     * Kept as a single string exactly as given, neither split nor lowercased, whereas
     * excludeThemes holds lowercased array items.
     */
    var includeThemes: String = ""
        private set
    var excludeThemes: MutableList<String> = mutableListOf()
        private set
    val includeDeviceTypes: MutableList<String> = mutableListOf()
    val excludeDeviceTypes: MutableList<String> = mutableListOf()
    /**
     * Holds every system_properties entry other than the four keys handled above, with its JSON
     * value kept as is, and is replaced as a whole on each parse.
     */
    var extraSystemProperties: MutableMap<String, Any> = mutableMapOf()
        private set
    var nameLengthLimitation: JSONArray? = null
        private set

    //配置中的custom_not_support字段
    val customNotSupportMap: MutableMap<String, MutableList<String>> = mutableMapOf()

    /**
     * Splits on '~' and parses each trimmed part as an ISO date-time, so 'A ~ B' yields two values
     * and text without '~' yields one. A malformed part throws DateTimeParseException.
     */
    fun getValidation(): List<LocalDateTime>? {
        Log.d(TAG, "getValidation: $wmValidation")
        if (!wmValidation.isNullOrEmpty()) {
            return wmValidation?.split("~")?.map {
                LocalDateTime.parse(it.trim(), DateTimeFormatter.ISO_DATE_TIME)
            }
        }
        return null
    }

    @Throws(JSONException::class)
    fun parseConfig(config: JSONObject?) {
        // A null config leaves every field untouched.
        config ?: return

        wmValidation = config.optString("validity")

        val systemProperties = config.optJSONObject("system_properties")
        systemProperties?.let {
            // 获取已知字段
            val devicesArray = it.optJSONArray("ro.product.device")
            devicesArray?.let { arry ->
                for (i in 0 until arry.length()) {
                    devices += arry.optString(i).lowercase()
                }
            }

            val excludeDevicesArray = it.optJSONArray("exclude_ro.product.device")
            excludeDevicesArray?.let { arry ->
                for (i in 0 until arry.length()) {
                    excludeDevices += arry.optString(i).lowercase()
                }
            }

            includeThemes = it.optString("ro.boot.product.theme_customize")
            val excludeThemesArray = it.optJSONArray("exclude_ro.boot.product.theme_customize")
            excludeThemesArray?.let { arry ->
                for (i in 0 until arry.length()) {
                    excludeThemes += arry.optString(i).lowercase()
                }
            }

            // 获取其他未知字段
            val knownKeys = setOf(
                "ro.product.device", "exclude_ro.product.device",
                "ro.boot.product.theme_customize", "exclude_ro.boot.product.theme_customize"
            )
            // Filtering by knownKeys keeps the four typed fields out of extraSystemProperties.
            val extraKeys = systemProperties.keys().asSequence().filterNot { it in knownKeys }
            extraSystemProperties = extraKeys.map { key ->
                key to (systemProperties.get(key) ?: "")
            }.toMap(mutableMapOf())

            Log.d(TAG, "parseConfig: extraSystemProperties = $extraSystemProperties")
        }

        // 解析其他字段
        config.optJSONArray("ro.miui.build.region")?.let { arry ->
            for (i in 0 until arry.length()) {
                // Build regions, device types and their exclusions are read from the top level of
                // config, not from system_properties.
                includeBuildRegion += arry.optString(i).lowercase()
            }
        }

        config.optJSONArray("exclude_ro.miui.build.region")?.let { arry ->
            for (i in 0 until arry.length()) {
                excludeBuildRegion += arry.optString(i).lowercase()
            }
        }

        config.optJSONArray("device_type")?.let { arry ->
            for (i in 0 until arry.length()) {
                includeDeviceTypes += arry.optString(i).lowercase()
            }
        }

        config.optJSONArray("exclude_device_type")?.let { arry ->
            for (i in 0 until arry.length()) {
                excludeDeviceTypes += arry.optString(i).lowercase()
            }
        }

        // Stored as the raw array, or null when absent.
        nameLengthLimitation = config.optJSONArray("name_length_limitation")

        val customNotSupport = config.optJSONObject("custom_not_support")
        customNotSupport?.let {
            it.keys().forEach { key ->
                val jsonArray = it.optJSONArray(key)
                // Keys whose value is not an array are skipped.
                jsonArray ?: return@forEach
                val list = mutableListOf<String>()
                for (i in 0 until jsonArray.length()) {
                    // Entries keep their original case, unlike the lowercased filter lists.
                    list.add(jsonArray.getString(i))
                }
                customNotSupportMap[key] = list
            }
        }
    }
}

/*
 * Keeps one watermark's user settings in a JSONObject loaded from userConfig.json inside a given
 * directory, and writes every change back to that file. init must run before anything else,
 * because it sets the lateinit path, id and object that every other method uses. Each save method
 * logs the change and passes a fixed key to put, sometimes with a settingId or mixId appended; put
 * updates the object and rewrites the whole file under the instance lock. Getters read only the
 * in-memory object and never the file. Most getters return null for an absent key, while a few
 * return a fixed or caller-given default.
 */
package com.xiaomi.cam.watermark

import com.xiaomi.json.parser.utils.JsonLoader
import com.xiaomi.util.Log
import java.nio.file.Path
import java.util.TimeZone
import org.json.JSONObject

class WmUserConfig {

    private val TAG = "WmUserConfig"

    private val version = 1

    /**
     * In-memory copy of the config that every getter reads; put keeps the file in step with it.
     */
    private lateinit var jsonObject: JSONObject

    private lateinit var configPath: String

    private lateinit var watermarkId: String

    /**
     * Any other method called before this throws, because the lateinit fields are still unset.
     */
    fun init(path: Path, wmId: String) {
        watermarkId = wmId
        // The settings file is always <path>/userConfig.json, one file per directory passed in.
        this.configPath = path.resolve("userConfig.json").toString()
        val jsonLoader = JsonLoader()
        jsonObject = jsonLoader.loadUserConfigFromFile(this.configPath)
        // This must come after jsonObject and configPath are assigned, because put uses both; it
        // also means every init rewrites the file even when nothing else changes.
        saveWatermarkId()
        Log.d(TAG, "init config, path:${this.configPath}, watermarkId:$watermarkId")
    }

    //地点option
    fun saveLocationOption(locationOption: String) {
        Log.d(TAG, "saveLocationOption: $watermarkId $locationOption")
        put("location_option", locationOption)
    }

    fun getLocationOption(): String? {
        return if (jsonObject.has("location_option"))
            jsonObject.getString("location_option")
        else
            null
    }

    //自定义字符串内容
    fun saveMixTextOption(mixId: String, mixTextOption: String) {
        Log.d(TAG, "saveMixTextOption: $watermarkId $mixId $mixTextOption")
        // mixId is appended verbatim, so mixId "2" gives mix_text_type_option_2, which
        // getMixTextOption reads back.
        put("mix_text_type_option_${mixId}", mixTextOption)
    }

    /**
     * Always returns exactly three entries, keyed mix_text_type_option_1 to _3, with null for any
     * absent key; values saved under any other mixId stay in the file but are not returned here.
     */
    fun getMixTextOption(): Map<String, String?> {
        val mixOption = mutableMapOf<String, String?>()
        for (i in 1..3) {
            val id = "mix_text_type_option_$i"
            if (jsonObject.has(id))
                mixOption[id] = jsonObject.getString(id)
            else
                mixOption[id] = null
        }
        return mixOption
    }

    //时间
    fun saveTimeSwitch(switchStatus: Boolean) {
        Log.d(TAG, "saveTimeSwitch: $watermarkId $switchStatus")
        put("time_switch", switchStatus)
    }

    /**
     * When isAliSdk is false, the offset of the device's default time zone at that instant,
     * daylight saving included, is subtracted before storing. For example, timeData 1_000_000_000
     * in a UTC+8 zone (offset 28_800_000 ms) stores 971_200_000, while with isAliSdk true the same
     * input is stored unchanged.
     */
    fun saveTimeData(timeData: Long, isAliSdk: Boolean) {
        val time = if (isAliSdk) {
            timeData
        } else {
            timeData - TimeZone.getDefault().getOffset(timeData)
        }
        put("time_data", time)
    }

    /**
     * Returns the stored value as is; the offset that saveTimeData removed is not added back here.
     */
    fun getTimeData(): Long? {
        return if (jsonObject.has("time_data"))
            jsonObject.getLong("time_data")
        else
            null
    }

    /**
     * A null result means the switch was never saved, which lets callers tell "unset" apart from
     * false; the other nullable getters follow the same pattern.
     */
    fun getTimeSwitch(): Boolean? {
        return if (jsonObject.has("time_switch"))
            jsonObject.getBoolean("time_switch")
        else
            null
    }

    //APP定制水印exif开关
    fun saveExifSwitch(switchStatus: Boolean) {
        Log.d(TAG, "saveExifSwitch: $watermarkId $switchStatus")
        put("exif_switch", switchStatus)
    }

    fun getExifSwitch(): Boolean? {
        return if (jsonObject.has("exif_switch"))
            jsonObject.getBoolean("exif_switch")
        else
            null
    }

    //型号
    fun saveModelSwitch(switchStatus: Boolean) {
        Log.d(TAG, "saveModelSwitch: $watermarkId $switchStatus")
        put("model_switch", switchStatus)
    }

    fun getModelSwitch(): Boolean? {
        return if (jsonObject.has("model_switch"))
            jsonObject.getBoolean("model_switch")
        else
            null

    }

    //细闪
    fun saveDynamicEffectSwitch(switchStatus: Boolean) {
        Log.d(TAG, "saveDynamicEffectSwitch: $watermarkId $switchStatus")
        put("dynamic_effect_switch", switchStatus)
    }

    /**
     * Unlike the nullable switch getters, this one falls back to the caller's default when the key
     * is absent.
     */
    fun getDynamicEffectSwitch(default: Boolean): Boolean {
        return jsonObject.optBoolean("dynamic_effect_switch", default)
    }

    //字体缩放
    fun saveFontScale(fontScale: Float) {
        Log.d(TAG, "saveFontScale: $watermarkId $fontScale")
        put("font_scale", fontScale)
    }

    /**
     * The value is stored as a Float, read back through optDouble and narrowed again; an absent
     * key yields 1.0.
     */
    fun getFontScale(): Float {
        val value = jsonObject.optDouble("font_scale", 1.0)
        return value.toFloat()
    }

    //透明度
    fun saveViewAlphaRatio(viewAlphaRatio: Float) {
        Log.d(TAG, "saveAlpha: $watermarkId $viewAlphaRatio")
        put("view_alpha_ratio", viewAlphaRatio)
    }

    /**
     * Uses the same read path as getFontScale, so an absent key gives a ratio of 1.0.
     */
    fun getViewAlphaRatio(): Float {
        val value = jsonObject.optDouble("view_alpha_ratio", 1.0)
        return value.toFloat()
    }


    //自定义字符串
    fun saveCustomText(customText: String?) {
        Log.d(TAG, "saveCustomText: $watermarkId $customText")
        put("custom_text", customText)
    }

    fun saveGreetingText(customText: String?) {
        Log.d(TAG, "saveGreetingText: $watermarkId $customText")
        put("greeting_text", customText)
    }

    fun saveMixCustomText(mixId: String, mixText: String?) {
        Log.d(TAG, "saveMixCustomText: $watermarkId $mixId $mixText")
        // The key is custom_text_ plus mixId; getMixCustomText reads it back with the same mixId.
        put("custom_text_${mixId}", mixText)
    }

    fun getCustomText(): String? {
        return if (jsonObject.has("custom_text"))
            jsonObject.getString("custom_text")
        else
            null
    }

    fun getGreetingText(): String? {
        return if (jsonObject.has("greeting_text"))
            jsonObject.getString("greeting_text")
        else
            null
    }

    /**
     * Returns an empty string rather than null when nothing is stored for mixId, so an absent
     * entry looks the same as a saved empty string.
     */
    fun getMixCustomText(mixId: String): String {
        return jsonObject.optString("custom_text_${mixId}", "")
    }


    //自定义Icon Path
    fun saveCustomIcon(customIcon: String?) {
        Log.d(TAG, "saveCustomIcon: $watermarkId $customIcon")
        put("custom_icon", customIcon)
    }

    /**
     * Returns null after saveCustomIcon(null) as well, because put removes the key when given
     * null.
     */
    fun getCustomIcon(): String? {
        return if (jsonObject.has("custom_icon"))
            jsonObject.getString("custom_icon")
        else
            null
    }

    fun saveKeyLayout(customIcon: String?) {
        Log.d(TAG, "saveKeyLayout: $watermarkId $customIcon")
        put("key_layout", customIcon)
    }

    fun getKeyLayout(): String? {
        return if (jsonObject.has("key_layout"))
            jsonObject.getString("key_layout")
        else
            null
    }

    //自定义Icon开关
    fun saveEnableCustomIcon(switchStatus: Boolean) {
        Log.d(TAG, "saveEnableCustomIcon: $watermarkId $switchStatus")
        put("custom_icon_enable", switchStatus)
    }

    fun getEnableCustomIcon(): Boolean? {
        return if (jsonObject.has("custom_icon_enable"))
            jsonObject.getBoolean("custom_icon_enable")
        else
            null
    }

    //自定义Signature Path
    fun saveCustomSignature(customSignature: String?) {
        Log.d(TAG, "saveCustomSignature: $watermarkId $customSignature")
        put("custom_signature", customSignature)
    }

    fun getCustomSignature(): String? {
        return if (jsonObject.has("custom_signature"))
            jsonObject.getString("custom_signature")
        else
            null
    }

    //水印的watermark id
    private fun saveWatermarkId() {
        Log.d(TAG, "saveWatermark: $watermarkId")
        put("watermark_id", watermarkId)
    }


    //自定义Signature开关
    fun saveEnableCustomSignature(switchStatus: Boolean) {
        Log.d(TAG, "saveEnableCustomSignature: $watermarkId $switchStatus")
        put("custom_signature_enable", switchStatus)
    }

    fun getEnableCustomSignature(): Boolean? {
        return if (jsonObject.has("custom_signature_enable"))
            jsonObject.getBoolean("custom_signature_enable")
        else
            null
    }

    //水印菜单-保存settingId对应的选项id
    fun savePatterningMenuOption(settingId: String, optionId: String) {
        Log.d(
            TAG,
            "savePatterningMenuOption: $watermarkId settingId->$settingId optionId->$optionId"
        )
        put("patterning_menu_${settingId}", optionId)
    }

    /**
     * The key is patterning_menu_ plus settingId as given; when nothing was saved for that
     * settingId the result falls back to "option_1".
     */
    fun getPatterningOptionMenu(settingId: String): String {
        return if (jsonObject.has("patterning_menu_${settingId}"))
            jsonObject.getString("patterning_menu_${settingId}")
        else
            "option_1"//默认
    }


    //保存边框类水印背景选项
    fun saveFrameBackground(background: String?) {
        Log.d(TAG, "saveFrameBackground: $watermarkId $background")
        put("frame_background", background)
    }

    fun getFrameBackground(): String? {
        if (jsonObject.has("frame_background"))
            return jsonObject.getString("frame_background")
        else
            return null
    }

    //缓存的位置信息
    fun getLocationDataLatlng(): String {
        return jsonObject.optString("location_data_latlng", "")
    }

    fun getLocationDataAddress(): String {
        return jsonObject.optString("location_data_address", "")
    }

    fun getLocationCompleteDataAddress(): String {
        return jsonObject.optString("location_data_complete_address", "")
    }

    //设置位置类型
    fun setLocationAddressType(addressType: Int) {
        Log.d(TAG, "setLocationAddressType: $watermarkId $addressType")
        put("location_address_type", addressType)
    }

    /**
     * Synchronized on this instance, so the object update and file rewrite of two concurrent puts
     * never interleave; getters take no lock. In org.json a null value removes the key, which is
     * how the save methods taking String? clear a setting. Every call serializes the whole object,
     * so the cost of a write grows with the size of the config rather than the size of the change.
     */
    @Synchronized
    fun put(key: String, value: Any?) {
        jsonObject.put(key, value)
        val jsonLoader = JsonLoader()
        jsonLoader.writeStringToFile(configPath, jsonObject.toString())
    }
    //头像
    //保存自定义Icon Path
    fun saveAvatarIcon(customIcon: String?) {
        Log.d(TAG, "saveAvatarIcon: $customIcon")
        put("custom_avatar", customIcon)
    }

    fun getAvatarIcon(): String? {
        // Returns null when nothing was saved and also after saveAvatarIcon(null), because put
        // drops the key.
        return if (jsonObject.has("custom_avatar"))
            jsonObject.getString("custom_avatar")
        else
            null
    }


    fun saveEnableAvatarIcon(switchStatus: Boolean) {
        Log.d(TAG, "saveEnableAvatarIcon: $watermarkId $switchStatus")
        put("custom_avatar_enable", switchStatus)
    }

    fun getEnableAvatarIcon(): Boolean? {
        return if (jsonObject.has("custom_avatar_enable"))
            jsonObject.getBoolean("custom_avatar_enable")
        else
            null
    }
    //Gforce
    //保存自定义Icon Path
    fun saveGForceIcon(customIcon: String?) {
        Log.d(TAG, "saveGForceIcon: $customIcon")
        put("custom_gforce", customIcon)
    }

    fun getGForceIcon(): String? {
        // Follows the same rule as getAvatarIcon: saving null removes custom_gforce, so this
        // returns null.
        return if (jsonObject.has("custom_gforce"))
            jsonObject.getString("custom_gforce")
        else
            null
    }


    fun saveEnableGForceIcon(switchStatus: Boolean) {
        Log.d(TAG, "saveEnableGForceIcon: $watermarkId $switchStatus")
        put("custom_gforce_enable", switchStatus)
    }

    fun getEnableGForceIcon(): Boolean? {
        return if (jsonObject.has("custom_gforce_enable"))
            jsonObject.getBoolean("custom_gforce_enable")
        else
            null
    }


    //保存weather Path
    fun saveWeatherIcon(weatherIcon: String?) {
        Log.d(TAG, "saveWeatherIcon: $weatherIcon")
        put("weather", weatherIcon)
    }

    fun getWeatherIcon(): String? {
        // Returns null after saveWeatherIcon(null), because the weather key is removed rather than
        // stored as null.
        return if (jsonObject.has("weather"))
            jsonObject.getString("weather")
        else
            null
    }

    fun saveWeatherSwitch(weatherSwitch: Boolean) {
        Log.d(TAG, "saveWeatherSwitch: $weatherSwitch")
        put("weather_switch", weatherSwitch)
    }

    fun getWeatherSwitch(): Boolean? {
        return if (jsonObject.has("weather_switch"))
            jsonObject.getBoolean("weather_switch")
        else
            null
    }

    //保存Mi Logo开关
    fun saveMiLogoSwitch(miLogo: Boolean) {
        Log.d(TAG, "saveMiLogoSwitch: $miLogo")
        put("mi_logo_switch", miLogo)
    }

    fun getMiLogoSwitch(): Boolean? {
        return if (jsonObject.has("mi_logo_switch"))
            jsonObject.getBoolean("mi_logo_switch")
        else
            null
    }


    //保存海拔开关
    fun saveAltitudeSwitch(miLogo: Boolean) {
        Log.d(TAG, "saveAltitudeSwitch: $miLogo")
        put("altitude_switch", miLogo)
    }

    fun saveAltitude(miLogo: String?) {
        Log.d(TAG, "saveAltitude: $miLogo")
        put("altitude", miLogo)
    }

    fun getAltitude(): String? {
        // The altitude is kept as whatever string was saved, with no numeric parsing; saving null
        // clears it.
        return if (jsonObject.has("altitude"))
            jsonObject.getString("altitude")
        else
            null
    }

    //保存驾驶模式
    fun saveDriveModeSwitch(driveDataSwitch: Boolean) {
        Log.d(TAG, "saveDriveModeSwitch: $driveDataSwitch")
        put("drive_mode_switch", driveDataSwitch)
    }

    fun saveDriveMode(miLogo: String?) {
        Log.d(TAG, "saveMiLogo: $miLogo")
        put("drive_mode", miLogo)
    }

    fun getDriveMode(): String? {
        // Returns null when drive_mode is absent, including after saveDriveMode(null).
        return if (jsonObject.has("drive_mode"))
            jsonObject.getString("drive_mode")
        else
            null
    }

}

/*
 * Wraps one watermark folder: it parses `config.json` (with `i18n.json` for translated text) into
 * a `WatermarkConfig` that drives rendering, and keeps the user's choices in a `WmUserConfig`
 * rooted at `userData/current`. Most setters first save the value to `wmUserConfig` and then apply
 * it to `config`. `initWmEffectedImage` can then replay every saved choice onto a freshly parsed
 * config, using the config's own default wherever nothing was saved. Custom image layers are files
 * copied between `userData/resource/<kind>` and `userData/current/<kind>`. `createWaterBitmap`
 * passes the config, folder and user store to `WatermarkProcessor` to draw the watermark.
 */
package com.xiaomi.cam.watermark

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PorterDuff
import com.xiaomi.json.WatermarkConfig
import com.xiaomi.json.parser.constants.PictureType
import com.xiaomi.json.parser.data.wmimp.WatermarkMeta
import com.xiaomi.json.parser.data.wmimp.res.WmBackground
import com.xiaomi.json.parser.data.wmimp.res.WmCustomizeSettings
import com.xiaomi.json.parser.utils.JsonLoader
import com.xiaomi.util.Log
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * `folderPath` is the watermark's root directory, and every relative path used below is resolved
 * against it. When `withMivi` is false, `saveMiviJson`, `sendJsonToMivi` and `sendDataToMivi`
 * return at once without doing any work.
 */
open class WatermarkItem(
    val folderPath: Path,
    private val withMivi: Boolean
) {
    companion object {
    }

    private var group: WatermarkGroup? = null
    /**
     * Lazy, and reread from disk by `getCustomizeSettingsList` on every call, not only by the
     * first config parse.
     */
    private val jsonPath by lazy {
        folderPath.resolve("config.json").toString()
    }
    /**
     * Parsed on first access. Because the `init` block calls `id()`, that first access happens
     * during construction, so a missing or broken `config.json` shows up as soon as the item is
     * built.
     */
    private val config by lazy {
        initConfig(wmTranslator)
    }
    private var wmUserConfig = WmUserConfig()
    /**
     * Must stay declared above the `init` block. Kotlin runs property initializers and `init`
     * blocks in textual order, and `init` forces `config`, which reads this delegate; declared
     * later, the delegate would not exist yet at that point.
     */
    private val wmTranslator: WmTranslator by lazy {
        WmTranslator(folderPath.resolve("i18n.json").toString())
    }

    init {
        // The directory is prepared first so that `wmUserConfig.init` below has its
        // `userData/current` target. `id()` keys the stored preferences to this watermark.
        createUserDataCurrentDir(folderPath.toString())
        wmUserConfig.init(
            folderPath.resolve("userData/current"),
            this.id()
        )
    }

    /**
     * Does nothing if `folderPath` is missing or not a directory. An existing `current` directory
     * is left untouched, so data saved there survives a rebuild.
     */
    private fun createUserDataCurrentDir(folderPath: String) {
        val folderDir = File(folderPath)
        if (folderDir.exists() && folderDir.isDirectory) {
            val uselessDir = File(folderDir, "userData/current")
            if (!uselessDir.exists()) {
                uselessDir.mkdir()
            }
        }
    }

    /**
     * Replaces the saved user data with an unzipped archive and replays it. An empty array is a
     * no-op. The replay runs with `isPhoto = true` and `clearForDelete = true`; the latter becomes
     * `needToReload = true` in the icon and signature setters, so they skip their copy steps and
     * leave the just-unzipped files as they are.
     */
    fun loadUserConfig(context: Context, zipBytes: ByteArray) {
        if (zipBytes.isEmpty()) {
            Log.d("WatermarkItem", "loadUserConfig zipBytes is null")
            return
        }
        val cost = System.currentTimeMillis()
        val targetDir = folderPath.resolve("userData/current")
        FileUtil.unzipFromBytes(zipBytes, targetDir)
        Log.d("WatermarkItem", "unzipFromBytes process cost: ${System.currentTimeMillis() - cost}")
        // Re-initialized after unzipping so that the store reads the new files rather than
        // whatever it loaded at construction.
        wmUserConfig.init(targetDir, this.id())
        initWmEffectedImage(context, true, true)
    }

    fun getPriority(): Double {
        return config.watermarkMeta.priority
    }

    val meta: WatermarkMeta get() {
        return config.watermarkMeta
    }

    fun getConfigRequireVersion(): Double {
        return config.version
    }

    fun getConfigTimeEnable(): Boolean {
        return config.isTimeEnable
    }

    fun enableOptionalTime(enable: Boolean) {
        wmUserConfig.saveTimeSwitch(enable)
        config.enableOptionalTime(enable)
    }

    fun haveMixText(): Boolean {
        return config.haveMixText()
    }

    fun enableOptionalMixText(mixId: String, enable: Boolean) {
        config.enableOptionalMixText(mixId, enable)
    }

    /**
     * The lens line is shown only for a non-blank string; for example `" "` stores the text but
     * disables the item.
     */
    fun setLeicaLensStr(leicaLensStr: String) {
        config.mLeicaLensStr = leicaLensStr
        enableOptionalLeicaLens(config.mLeicaLensStr.isNotBlank())
    }

    fun enableOptionalLeicaLens(enable: Boolean) {
        config.enableOptionalLeicaLens(enable)
    }

    /**
     * Same rule as `setLeicaLensStr`: a blank looks string hides the looks item.
     */
    fun setLeicaLooksStr(leicaLooksStr: String) {
        config.mLeicaLooksStr = leicaLooksStr
        enableOptionalLeicaLooks(config.mLeicaLooksStr.isNotBlank())
    }

    fun enableOptionalLeicaLooks(enable: Boolean) {
        config.enableOptionalLeicaLooks(enable)
    }

    fun setMixTextType(mixId: String, type: String) {
        wmUserConfig.saveMixTextOption(mixId, type)
        config.setMixTextType(mixId, type)
    }

    /**
     * `"off"` is the fallback when the config has no type for `mixId`; `initMixTextType` treats
     * that value as disabled.
     */
    fun getConfigMixTextType(mixId: String): String {
        return config.getConfigMixTextType(mixId) ?: "off"
    }

    open fun enableOptionalLoc(enable: Boolean) {
        config.enableOptionalLoc(enable)
    }

    /**
     * `"location_off"` is still persisted but never passed to `config`. Visibility for that case
     * is handled separately through `enableOptionalLoc`, as `initWmEffectedImage` does.
     */
    open fun setLocationType(type: String) {
        wmUserConfig.saveLocationOption(type)
        if (type != "location_off") config.setLocationType(type)
    }

    fun setMixLocationType(mixId: String, type: String) {
        wmUserConfig.saveMixTextOption(mixId, type)
        config.setMixLocationType(mixId, type)
    }

    fun getConfigLocationType(): String {
        return config.getConfigLocationType()
    }

    fun getCompanionLocationType(): String {
        return config.getCompanionLocationType()
    }

    fun setModelData(deviceLogo: String, deviceName: String) {
        config.setModelData(deviceLogo, deviceName)
    }

    fun getConfigExifEnable(): Boolean {
        return config.isExifEnable
    }

    fun setExifData(isoNum: Int, apertureNum: Float, speed: String, focalLengthNum: Int) {
        config.setExifData(isoNum, apertureNum, speed, focalLengthNum)
    }

    fun setMixExifData(
        mixId: String?,
        isoNum: Int,
        apertureNum: Float,
        speed: String,
        focalLengthNum: Int
    ) {
        config.setMixExifData(mixId, isoNum, apertureNum, speed, focalLengthNum)
    }

    /**
     * The timestamp is applied to the config and also persisted with its millisecond flag, so it
     * can be read back from the user store.
     */
    fun setTimeData(mTime: Long, mHaveMilliseconds: Boolean) {
        config.setTimeData(mTime, mHaveMilliseconds)
        userConfig().saveTimeData(mTime, mHaveMilliseconds)
    }

    /**
     * Uses three forms of the name. For example `" Vivid Warm"` goes raw to the filter, `"vivid
     * warm"` (trimmed, lowercased) to the looks, and `"_Vivid_Warm"` (spaces to underscores, not
     * trimmed) to the looks string, which is non-blank and so enables the looks item.
     */
    fun setFilterName(filterName: String) {
        config.setFilterName(filterName)
        config.setLeicaLooks(filterName.trim().lowercase())
        setLeicaLooksStr(filterName.replace(" ", "_"))
    }

    /**
     * The raw name goes to the lens and the lowercased name to the lens field. The lens item is
     * enabled only if the name is non-blank.
     */
    fun setCvLensName(cvLensName: String) {
        config.setCvLens(cvLensName)
        config.setLeicaLens(cvLensName.lowercase())
        setLeicaLensStr(cvLensName)
    }

    fun setMixTimeData(mixId: String?, mTime: Long, mHaveMilliseconds: Boolean) {
        config.setMixTimeData(mixId, mTime, mHaveMilliseconds)
    }

    /**
     * Persisted before being applied, like the other visual settings, so `initWmEffectedImage` can
     * restore it through `getFontScale`.
     */
    fun setViewScaled(viewScaled: Float) {
        wmUserConfig.saveFontScale(viewScaled)
        config.setViewScaled(viewScaled)
    }

    fun setTransparency(ratio: Float) {
        wmUserConfig.saveViewAlphaRatio(ratio)
        config.setTransparency(ratio)
    }

    fun haveCustomIcon(): Boolean {
        return config.haveCustomIcon()
    }

    fun haveCustomSignature(): Boolean {
        return config.haveCustomSignature()
    }

    /**
     * Turning the icon off deletes the copied files under `userData/current/icon`. Turning it on
     * keeps whatever is there.
     */
    fun enableCustomIcon(enable: Boolean) {
        if (!enable) {
            FileUtil.clearDataFromCurrentDir(folderPath.resolve("userData/current/icon").toString())
        }
        wmUserConfig.saveEnableCustomIcon(enable)
        config.enableCustomIcon(enable)
    }

    fun getConfigCustomIconEnable(): Boolean {
        return config.isCustomIconEnable()
    }

    /**
     * The value is persisted exactly as given, null included. A path outside
     * `userData/current/icon` is treated as a source file: the config icon is cleared and the file
     * is copied into `current/icon` under its last path segment, e.g. `/x/y/a.png` becomes
     * `current/icon/a.png`. A path inside it is re-copied by file name from
     * `userData/resource/icon` and written to the config as `pathType=direct;path=<value>`. With
     * `needToReload` true, or if the source file is absent, no copy is made.
     */
    fun setCustomIcon(value: String?, needToReload: Boolean = false) {
        wmUserConfig.saveCustomIcon(value)
        if (value != null && value.isNotEmpty()) {
            if (!value.contains("userData/current/icon")) {
                config.setCustomIcon(null)
                val localFile = File(value)
                if (!needToReload && localFile.exists()) {
                    FileUtil.clearDataFromCurrentDir(folderPath.resolve("userData/current/icon").toString())
                    FileUtil.copyDefaultDataToCurrentDir(value, folderPath.resolve("userData/current/icon").toString(), value.split('/').last())
                }
            } else {
                val localFile = File(folderPath.resolve("userData/resource/icon").toString(), value.split('/').last())
                if (!needToReload && localFile.exists()) {
                    FileUtil.clearDataFromCurrentDir(folderPath.resolve("userData/current/icon").toString())
                    FileUtil.copyUserDataToCurrentDir(folderPath.resolve("userData/resource/icon").toString(), folderPath.resolve("userData/current/icon").toString(), value.split('/').last())
                }
                config.setCustomIcon("pathType=direct;path=$value")
            }
        } else {
            config.setCustomIcon(null)
        }
    }

    /**
     * Null or empty values are ignored. The layout is persisted only when `config.setKeyLayout`
     * returns true, so a layout the config rejects is never saved.
     */
    fun setKeyLayout(value: String?) {
        if ((value != null && value.isNotEmpty())) {
            val res = config.setKeyLayout(value)
            if (res) wmUserConfig.saveKeyLayout(value)
        }
    }

    fun getConfigKeyLayout(): String {
        return config.getKeyLayout()
    }

    fun getBackground(): WmBackground.Background? {
        return config.getBackground()
    }

    /**
     * Disabling removes `userData/current/signature` contents; as with the icon, enabling keeps
     * existing files.
     */
    fun enableCustomSignature(enable: Boolean) {
        if (!enable) {
            FileUtil.clearDataFromCurrentDir(folderPath.resolve("userData/current/signature").toString())
        }
        wmUserConfig.saveEnableCustomSignature(enable)
        config.enableCustomSignature(enable)
    }

    /**
     * Mirrors `setCustomIcon` with the `signature` directories: external paths are copied in and
     * clear the config value, and `userData/current/signature` paths are restored from
     * `userData/resource/signature` and set with `pathType=direct`.
     */
    fun setCustomSignature(value: String?, needToReload: Boolean = false) {
        wmUserConfig.saveCustomSignature(value)
        if (value != null && value.isNotEmpty()) {
            if (!value.contains("userData/current/signature")) {
                config.setCustomSignature(null)
                val localFile = File(value)
                if (!needToReload && localFile.exists()) {
                    FileUtil.clearDataFromCurrentDir(folderPath.resolve("userData/current/signature").toString())
                    FileUtil.copyDefaultDataToCurrentDir(value, folderPath.resolve("userData/current/signature").toString(), value.split('/').last())
                }
            } else {
                val localFile = File(folderPath.resolve("userData/resource/signature").toString(), value.split('/').last())
                if (!needToReload && localFile.exists()) {
                    FileUtil.clearDataFromCurrentDir(folderPath.resolve("userData/current/signature").toString())
                    FileUtil.copyUserDataToCurrentDir(folderPath.resolve("userData/resource/signature").toString(), folderPath.resolve("userData/current/signature").toString(), value.split('/').last())
                }
                config.setCustomSignature("pathType=direct;path=$value")
            }
        } else {
            config.setCustomSignature(null)
        }
    }

    fun getConfigCustomSignatureEnable(): Boolean {
        return config.isCustomSignatureEnable()
    }

    /**
     * The raw value is persisted even when blank. A null or blank value hides the custom-text item
     * and returns true; otherwise the result is whatever `config.setCustomText` reports.
     */
    fun setCustomText(context: Context, value: String?): Boolean {
        wmUserConfig.saveCustomText(value)
        if (value.isNullOrBlank()) {
            config.enableOptionalCustomText(false)
        } else {
            config.enableOptionalCustomText(true)
            return config.setCustomText(context, value)
        }
        return true
    }

    /**
     * The stored text may be a translation key, so it is passed through `wmTranslator` before
     * being returned.
     */
    fun getConfigCustomText(): String {
        return wmTranslator.translate(config.getConfigCustomText())
    }

    /**
     * Unlike `setCustomText`, this tests only for null or empty, so a whitespace-only value still
     * enables the mix item and is sent to the config.
     */
    fun setMixCustomText(context: Context, mixId: String, value: String?): Boolean {
        wmUserConfig.saveMixCustomText(mixId, value)
        if (!value.isNullOrEmpty()) {
            config.enableOptionalMixText(mixId, true)
            return config.setMixCustomText(context, mixId, value)
        } else {
            config.enableOptionalMixText(mixId, false)
        }
        return true
    }

    fun setGreetingText(context: Context, value: String?): Boolean {
        wmUserConfig.saveGreetingText(value)
        if (value.isNullOrBlank()) {
            config.enableOptionalGreetingText(false)
        } else {
            config.enableOptionalGreetingText(true)
            return config.setGreetingText(context, value)
        }
        return true
    }

    fun getConfigGreetingText(): String {
        return wmTranslator.translate(config.getConfigGreetingText())
    }

    /**
     * Only persists the option. Showing or hiding the menu is done separately by
     * `enablePatterningMenu`.
     */
    fun setPatterningMenuOption(settingId: String, optionId: String) {
        wmUserConfig.savePatterningMenuOption(settingId, optionId)
    }

    fun enablePatterningMenu(settingId: String, enable: Boolean) {
        config.enablePatterningMenu(settingId, enable)
    }

    fun getPatterningOptionMenu(settingId: String): String {
        return wmUserConfig.getPatterningOptionMenu(settingId)
    }

    fun setBackground(backgroundName: String?) {
        wmUserConfig.saveFrameBackground(backgroundName)
        config.setBackground(backgroundName)
    }

    /**
     * Only a `pathType` of `select` yields a path; any other type returns null. The result appends
     * `_white` in night mode and `_black` otherwise, e.g. path `res/sig` under `/wm` at night
     * gives `/wm/res/sig_white`.
     */
    fun getDefaultCustomSignaturePath(isNightMode: Boolean): String? {
        val pathMap = FileUtil.parsePathToMap(config.getDefaultCustomSignaturePath())
        Log.d("WatermarkItem", "getDefaultCustomSignaturePath pathMap:$pathMap")
        if (pathMap["pathType"] == "select") {
            val mode = if (isNightMode) "white" else "black"
            return folderPath.toString() + "/${pathMap["path"]}_$mode" + ""
        }
        return null
    }

    /**
     * Same rule as the signature default. `initWmEffectedImage` always calls this with `false`, so
     * the icon default is always the `_black` variant.
     */
    fun getDefaultCustomIconPath(isNightMode: Boolean): String? {
        val pathMap = FileUtil.parsePathToMap(config.getDefaultCustomIconPath())
        if (pathMap["pathType"] == "select") {
            val mode = if (isNightMode) "white" else "black"
            return folderPath.toString() + "/${pathMap["path"]}_$mode" + ""
        }
        return null
    }

    fun enableOptionalExif(enable: Boolean) {
        wmUserConfig.saveExifSwitch(enable)
        config.enableOptionalExif(enable)
    }

    fun getConfigModelEnable(): Boolean {
        return config.isModelEnable()
    }

    fun enableOptionalModel(enable: Boolean) {
        wmUserConfig.saveModelSwitch(enable)
        config.enableOptionalModel(enable)
    }

    /**
     * After storing the data, the location item's visibility is recomputed from the saved location
     * option and from which of the two strings is present.
     */
    fun setLocationData(context: Context, locationLatlng: String, locationAddress: String) {
        config.setLocationData(context, locationLatlng, locationAddress)
        enableEffectImageLocation(locationLatlng, locationAddress)
    }

    /**
     * The latlng options (`location_latlng`, `location_latlng_switch`) follow `locationLatlng`.
     * The address options (`location_address`, `location_address_switch`, `location_address_list`)
     * follow `locationAddress`. Each is enabled if its string is non-empty and disabled if it is
     * empty; any other option, including null or `location_off`, leaves visibility unchanged.
     */
    private fun enableEffectImageLocation(locationLatlng: String, locationAddress: String) {
        val targetLocationOption = wmUserConfig.getLocationOption()
        Log.d("WatermarkItem", "${id()}, targetLocationOption->${targetLocationOption}, locationLatlng isEmpty-> ${locationLatlng.isEmpty()}, locationAddress isEmpty->${locationAddress.isEmpty()}")

        when {
            (targetLocationOption == "location_latlng" || targetLocationOption == "location_latlng_switch") && locationLatlng.isNotEmpty() -> {
                enableOptionalLoc(true)
            }

            (targetLocationOption == "location_address" || targetLocationOption == "location_address_switch") && locationAddress.isNotEmpty() -> {
                enableOptionalLoc(true)
            }

            targetLocationOption == "location_address_list" && locationAddress.isNotEmpty() -> {
                enableOptionalLoc(true)
            }

            (targetLocationOption == "location_latlng" || targetLocationOption == "location_latlng_switch") && locationLatlng.isEmpty() -> {
                enableOptionalLoc(false)
            }

            (targetLocationOption == "location_address" || targetLocationOption == "location_address_switch") && locationAddress.isEmpty() -> {
                enableOptionalLoc(false)
            }

            targetLocationOption == "location_address_list" && locationAddress.isEmpty() -> {
                enableOptionalLoc(false)
            }
        }
    }

    fun setMixLocationData(
        context: Context,
        mixId: String?,
        locationLatlng: String,
        locationAddress: String
    ) {
        config.setMixLocationData(context, mixId, locationLatlng, locationAddress)
        enableEffectImageMixLocation(mixId, locationLatlng, locationAddress)
    }

    /**
     * A null `mixId` does nothing. Saved keys are matched on the text after their last underscore,
     * e.g. key `mix_2` matches `mixId` `"2"`. When several keys match, the last one wins; with no
     * match the option stays empty and no branch fires. Only plain `location_latlng` and
     * `location_address` are recognized here.
     */
    private fun enableEffectImageMixLocation(
        mixId: String?,
        locationLatlng: String,
        locationAddress: String
    ) {
        mixId ?: return
        var targetMixTextOption:String? =""

        wmUserConfig.getMixTextOption().forEach { (key, value) ->
            val id = key.substring(key.lastIndexOf('_') + 1)
            if(mixId==id){
                targetMixTextOption=value
            }
        }
        Log.d("WatermarkItem", "${id()}, targetMixTextOption->${targetMixTextOption}, locationLatlng isEmpty->${locationLatlng.isEmpty()}, locationAddress isEmpty->${locationAddress.isEmpty()}")
        when {
            targetMixTextOption == "location_latlng" && locationLatlng.isNotEmpty() -> {
                enableOptionalMixText(mixId,true)
            }

            targetMixTextOption == "location_address" && locationAddress.isNotEmpty() -> {
                enableOptionalMixText(mixId,true)
            }

            targetMixTextOption == "location_latlng" && locationLatlng.isEmpty() -> {
                enableOptionalMixText(mixId,false)
            }

            targetMixTextOption == "location_address" && locationAddress.isEmpty() -> {
                enableOptionalMixText(mixId,false)
            }
        }
    }

    /**
     * An empty latlng is passed on purpose, so a saved latlng-type option gets disabled while
     * address-type options follow `locationAddress`.
     */
    fun setLocationAddressAndType(context: Context, locationAddress: String, addressType: Int) {
        wmUserConfig.setLocationAddressType(addressType)
        config.setLocationAddress(context, locationAddress)
        enableEffectImageLocation("", locationAddress)
    }

    /**
     * Sizes of zero or below throw before the `try`, so the caller sees that exception. Any
     * exception from the processor is only logged, and the source bitmap is returned unchanged. A
     * new `WatermarkProcessor` is created on every call, and the logged cost is nanoseconds
     * divided by 1,000,000, i.e. milliseconds.
     */
    fun createWaterBitmap(
        context: Context,
        srcBitmap: Bitmap,
        pictureType: PictureType,
        index: Int = 0,
        scaleLogo: Boolean = false,
        mode: PorterDuff.Mode? = null,
        layerGroup: String = ""
    ): Bitmap {
        if (srcBitmap.width <= 0 || srcBitmap.height <= 0) {
            throw IllegalArgumentException("invalid bitmap size")
        }
        val cost = System.nanoTime()
        return try {
            WatermarkProcessor().createWaterBitmap(
                context, srcBitmap, pictureType, index, config,
                folderPath.toString(), scaleLogo, mode, layerGroup, wmUserConfig
            ).also {
                Log.d(
                    "WatermarkItem",
                    "${config.watermarkMeta.wmId} createWaterBitmap process cost: ${(System.nanoTime() - cost) / 1000000}"
                )
            }
        } catch (e: Exception) {
            Log.d("WatermarkItem", "createWaterBitmap error: ${e.message}")
            srcBitmap
        }
    }

    fun haveDynamicImgs(): Boolean {
        return config.wmRes.wmDynamicImages.datas.isNotEmpty()
    }

    /**
     * Only persisted. The switch reaches rendering through `wmUserConfig`, which is handed to the
     * processor.
     */
    fun enableOptionalDynamicEffect(enable: Boolean) {
        wmUserConfig.saveDynamicEffectSwitch(enable)
    }

    /**
     * Called only through the lazy `config` delegate. `WatermarkConfig.init` receives the JSON
     * path, translator and folder together.
     */
    private fun initConfig(wmTranslator: WmTranslator): WatermarkConfig {
        val cost = System.currentTimeMillis()
        val wmConfig = WatermarkConfig()
        wmConfig.init(jsonPath, wmTranslator, folderPath)
        Log.d("WatermarkItem", "initconfig cost: " + (System.currentTimeMillis() - cost))
        return wmConfig
    }


    /**
     * The name is translated, while `id()` returns the raw `wmId` that also keys the user store.
     */
    fun name(): String {
        return wmTranslator.translate(config.watermarkMeta.wmName)
    }

    fun id(): String {
        return config.watermarkMeta.wmId
    }

    fun showLocationType(): String {
        return config.watermarkMeta.showLocationType
    }

    /**
     * Returns an empty string when disabled; otherwise it returns the path produced by
     * `saveMiviLayout`, which `sendJsonToMivi` then sends.
     */
    fun saveMiviJson(): String {
        if (!withMivi) return ""
        return config.saveMiviLayout(folderPath, config.wmRes, wmUserConfig)
    }

    fun sendJsonToMivi() {
        if (!withMivi) return
        val cost = System.currentTimeMillis()
        val jsonPath = saveMiviJson()
        Log.d("WatermarkItem", "sendJsonToMivi: from path >: $folderPath")
        FileUtil.sendJsonToMivi(folderPath, jsonPath)
        Log.d("WatermarkItem", "sendJsonToMivi: cost >: ${System.currentTimeMillis() - cost}")
    }

    /**
     * Sends the JSON first and then the folder data. The logged cost covers both steps.
     */
    fun sendDataToMivi() {
        if (!withMivi) return
        val cost = System.currentTimeMillis()
        sendJsonToMivi()
        Log.d("WatermarkItem", "sendDataToMivi: from path >: $folderPath")
        FileUtil.sendDataToMivi(folderPath)
        Log.d("WatermarkItem", "sendDataToMivi: cost >: ${System.currentTimeMillis() - cost}")
    }

    fun setGroup(group: WatermarkGroup?) {
        this.group = group
    }

    /**
     * Replays saved preferences with copying allowed (`clearForDelete` false), so custom layers
     * are copied back into `userData/current`.
     */
    fun updateConfigByPreference(context: Context, isPhoto: Boolean) {
        initWmEffectedImage(context,isPhoto,false)
    }

    /**
     * Each step reads a saved value, falls back to the config default when it is null, and applies
     * the result through the public setter. Since those setters also save, the first replay
     * persists every default it used.
     */
    private fun initWmEffectedImage(context: Context,isPhoto:Boolean,clearForDelete:Boolean = false){
        this.setViewScaled(wmUserConfig.getFontScale())
        this.setTransparency(wmUserConfig.getViewAlphaRatio())
        // Falls back to the config's current background name when none was saved; both may be
        // null.
        val background = wmUserConfig.getFrameBackground() ?: this.getBackground()?.name
        this.setBackground(background)

        // Night mode is decided from the `uiMode` night mask and selects the `_white` default
        // variant.
        val customSignature = wmUserConfig.getCustomSignature() ?: if (this.haveCustomSignature())
                this.getDefaultCustomSignaturePath(context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
            else null

        // The path is applied before its switch on purpose. A switch value of false then deletes
        // anything the path step just copied into `current/signature`.
        this.setCustomSignature(customSignature, clearForDelete)

        val customSignatureSwitch = wmUserConfig.getEnableCustomSignature() ?:this.getConfigCustomSignatureEnable()

        this.enableCustomSignature(customSignatureSwitch)

        val customIcon = wmUserConfig.getCustomIcon() ?: if (this.haveCustomIcon())
                this.getDefaultCustomIconPath(false)
            else null
        // Same order as the signature: path first, then the switch, which deletes the copied files
        // if disabled.
        this.setCustomIcon(customIcon, clearForDelete)

        val customIconSwitch = wmUserConfig.getEnableCustomIcon() ?:this.getConfigCustomIconEnable()


        this.enableCustomIcon(customIconSwitch)

        val timeSwitch = wmUserConfig.getTimeSwitch() ?: this.getConfigTimeEnable()
        this.enableOptionalTime(timeSwitch)

        val modelSwitch = wmUserConfig.getModelSwitch() ?: this.getConfigModelEnable()
        this.enableOptionalModel(modelSwitch)

        val exifSwitch = wmUserConfig.getExifSwitch() ?: this.getConfigExifEnable()
        this.enableOptionalExif(exifSwitch)

        // The expression passed in is true only for non-photo capture of a watermark with dynamic
        // images; `getDynamicEffectSwitch` receives it as its argument.
        val haveDynamicImgs = wmUserConfig.getDynamicEffectSwitch(this.haveDynamicImgs() && !isPhoto)
        this.enableOptionalDynamicEffect(haveDynamicImgs)

        // When no custom text was saved, the translated config default is used and also recorded
        // through `FileUtil.saveDefaultCustomTextHistory`.
        val customText = wmUserConfig.getCustomText() ?: run {
            val defaultText = this.getConfigCustomText()
            FileUtil.saveDefaultCustomTextHistory(this, defaultText)
            defaultText
        }
        this.setCustomText(context, customText)

        val greetingText = wmUserConfig.getGreetingText() ?: this.getConfigGreetingText()
        this.setGreetingText(context, greetingText)


        // Settings are reparsed from `config.json` here. Only `option_off` hides a menu; every
        // other option shows it, and each option is saved again.
        getCustomizeSettingsList().settings.forEach {
            val optionMenu = getPatterningOptionMenu(it.id)
            this.setPatterningMenuOption(it.id, optionMenu)
            if(optionMenu == "option_off"){
                this.enablePatterningMenu(it.id,false)
            } else {
                this.enablePatterningMenu(it.id, true)
            }
        }

        val keyLayout = wmUserConfig.getKeyLayout() ?: this.getConfigKeyLayout()
        this.setKeyLayout(keyLayout)

        // Only `location_off` disables the location item at this point. Later calls to
        // `setLocationData` may re-enable or disable it based on the data present.
        val location = wmUserConfig.getLocationOption() ?: this.getConfigLocationType()
        this.setLocationType(location)
        this.enableOptionalLoc(location != "location_off")

        // Mix text options are replayed only when the config defines mix text at all.
        if(this.haveMixText()){
            initMixTextType(context)
        }

        // These three layers are restored only when their saved switch is exactly true; null and
        // false both skip them. `needToReload` follows `clearForDelete`, so the unzip path skips
        // copying.
        val enableLayer = wmUserConfig.getEnableGForceIcon()
        if(enableLayer == true){
            setCustomIconById("g_force_icon", "type_gforce_icon", wmUserConfig.getGForceIcon(), needToReload = clearForDelete)
        }

        val enableAvater = wmUserConfig.getEnableAvatarIcon()
        if(enableAvater == true){
            setCustomIconById("avatar_force_icon", "type_avatar_layout", wmUserConfig.getAvatarIcon(), needToReload = clearForDelete)
        }

        val enableWeather = wmUserConfig.getWeatherSwitch()
        if(enableWeather == true){
            setCustomIconById("weather_icon", "type_weather_icon", wmUserConfig.getWeatherIcon(), needToReload = clearForDelete)
        }

        // The logo is always applied, using the saved switch or else the config's own enable
        // state. `enableCustomIconById` persists that choice as well.
        val enableLogo = wmUserConfig.getMiLogoSwitch()
            enableCustomIconById("mi_logo",
            "type_logo_layout", enableLogo ?: config.getEnableById("mi_logo",
            "type_logo_layout"))

        // A null or blank saved value hides the item (and for drive mode shows the speed unit
        // instead).
        this.setDriveModeData(wmUserConfig.getDriveMode())
        this.setAltitudeData(wmUserConfig.getAltitude())
    }

    /**
     * Only mix ids that have a saved option are visited. A null saved value falls back to the
     * config type, and `"off"` disables the item. Location options also reapply the saved latlng
     * and address, and `custom_text` reapplies the saved text for that id.
     */
    private fun initMixTextType(context: Context){
        wmUserConfig.getMixTextOption().forEach { (key,value) ->
            val mixId = key?.substring(key.lastIndexOf('_') + 1)
            if (mixId == null) return
            val option = value ?: this.getConfigMixTextType(mixId)
            this.enableOptionalMixText(mixId,option != "off")
            this.setMixTextType(mixId,option)
            when(option){
                "location_latlng" ,"location_address" -> {
                    this.setMixLocationType(mixId, option)
                    this.setMixLocationData(context, mixId, wmUserConfig.getLocationDataLatlng(), wmUserConfig.getLocationDataAddress())
                }
                "custom_text" -> {
                    this.setMixCustomText(context,mixId, wmUserConfig.getMixCustomText(mixId))
                }

            }
        }

    }

    /**
     * Returns the live store, not a copy; writes through it affect this item.
     */
    fun userConfig(): WmUserConfig {
        return wmUserConfig
    }

    fun backgroundList(): WmBackground {
        return config.wmRes.wmBackground
    }

    /**
     * Rereads `config.json` on every call. When a `customize_settings` array exists, the settings
     * list is cleared and parsed again; otherwise the list already held by the config is returned
     * as it is.
     */
    fun getCustomizeSettingsList(): WmCustomizeSettings {
        val jsonLoader = JsonLoader()
        val configMap = jsonLoader.loadJsonFromFile(jsonPath)
        val wmResJson = configMap?.getJSONObject("wmRes")
        val settingsJson = wmResJson?.optJSONArray("customize_settings")
        settingsJson?.run {
            config.wmRes.wmCustomizeSettings.settings.clear()
            config.wmRes.wmCustomizeSettings.parseConfig(this, wmTranslator)
        }

        return config.wmRes.wmCustomizeSettings
    }

    /**
     * Keys are setting ids and values are the saved options; if an id appears twice, the later
     * entry overwrites the earlier one.
     */
    fun getPatterningMenuOptionMap(): Map<String?, String?> {
        val optionMap = mutableMapOf<String?, String?>()
        val wmCustomizeSettings = getCustomizeSettingsList()

        wmCustomizeSettings.settings.forEach {
            optionMap[it.id] = getPatterningOptionMenu(it.id)
        }

        return optionMap
    }

    /**
     * A null or blank value saves the switch as off, hides the drive mode and shows the speed
     * unit. A non-blank value hides the speed unit and shows the drive mode with its data. The raw
     * value is saved in either case.
     */
    fun setDriveModeData(driveMode: String?){
        // true 只是代表switch 开
        wmUserConfig.saveDriveModeSwitch(!driveMode.isNullOrBlank())
        wmUserConfig.saveDriveMode(driveMode)
        if(driveMode.isNullOrBlank()) {
            config.enableOptionalDriveMode(false)
            config.enableOptionalSpeedUnit(true)
        } else {
            config.enableOptionalSpeedUnit(false)
            config.enableOptionalDriveMode(true)
            config.setDriveModeData(driveMode)
        }
    }

    /**
     * Like drive mode: a null or blank altitude turns the switch off and hides the item, and
     * otherwise the item is shown with the value.
     */
    fun setAltitudeData(altitude: String?){
        // true 只是代表switch 开
        wmUserConfig.saveAltitudeSwitch(!altitude.isNullOrBlank())
        wmUserConfig.saveAltitude(altitude)
        if(altitude.isNullOrBlank())
            config.enableOptionalAltitude(false)
        else {
            config.enableOptionalAltitude(true)
            config.setAltitudeData(altitude)
        }
    }

    /**
     * The switch is persisted only for `g_force_icon`, `avatar_force_icon`, `weather_icon` and
     * `mi_logo`; other ids change only the config.
     */
    fun enableCustomIconById(id:String,type:String,enable:Boolean){
        Log.d("WatermarkItem", "enableCustomIconById id:$id type:$type"+""+enable)
        saveCustomUserEnableConfig(id,enable)
        config.enableCustomIconById(id,type,enable)
    }

    /**
     * 自定义Icon设置
     * value 自定义图层地址
     * pathType 类型：direct 或 select
     * foreground 前景色类型，仅 select 时写入
     * needToReload 为 true 时不拷贝资源
     */
    fun setCustomIconById(id:String,type:String,value:String?, pathType:String = "direct", foreground:Int = 0, needToReload: Boolean = false) {
        Log.d("WatermarkItem", "setCustomIconById id:$id type:$type"+""+value+""+pathType+""+foreground)
        // The raw value is persisted only for the g-force, avatar and weather ids, and this
        // happens before the blank check, so a blank value is saved too.
        saveCustomUserDataConfig(id,value)
        if(value.isNullOrBlank()){
            config.enableCustomIconById(id,type,false)
            return
        }
        config.enableCustomIconById(id,type,true)
        //需要重新拷贝，注意拷贝是否是预置水印的素材
        val currentPath = checkCustomPath(value, "userData/current")
        // Only values of the form `userData/current/<dir>/<rest>` are re-copied. For example
        // `userData/current/gforce/a.png` copies `userData/resource/gforce/a.png` into
        // `userData/current/gforce`, after clearing that directory.
        if(currentPath != null){
            val res = Paths.get("userData/current",currentPath.first)
            val local = Paths.get("userData/resource",currentPath.first)
            val localFile = File(folderPath.resolve(local).toString(), currentPath.second)
            if (!needToReload && localFile.exists()) {
                FileUtil.clearDataFromCurrentDir(folderPath.resolve(res).toString())
                FileUtil.copyUserDataToCurrentDir(folderPath.resolve(local).toString(), folderPath.resolve(res).toString(), currentPath.second)
            }
        }

        // A `pathType` other than `direct` or `select` leaves the config path unchanged, even
        // though the layer was already enabled above.
        val newValue: String? = when {
            pathType == "direct" -> "pathType=$pathType;path=$value"
            pathType == "select" -> "pathType=$pathType;path=$value;foreground=$foreground"
            else -> null
        }
        if(newValue != null) config.setCustomIconById(id,type,newValue)
    }

    /**
     * Ids other than the three listed, such as `mi_logo`, have no stored path.
     */
    private fun saveCustomUserDataConfig(id: String,rootPath: String?){
        when(id){
            "g_force_icon" ->
                wmUserConfig.saveGForceIcon(rootPath)

            "avatar_force_icon" ->
                wmUserConfig.saveAvatarIcon(rootPath)

            "weather_icon" ->
                wmUserConfig.saveWeatherIcon(rootPath)
        }
    }

    /**
     * Maps each known id to its own saved switch; an unknown id saves nothing.
     */
    private fun saveCustomUserEnableConfig(id: String,enable:Boolean){
        when(id){
            "g_force_icon" ->
                wmUserConfig.saveEnableGForceIcon(enable)

            "avatar_force_icon" ->
                wmUserConfig.saveEnableAvatarIcon(enable)

            "weather_icon" ->
                wmUserConfig.saveWeatherSwitch(enable)

            "mi_logo" ->
                wmUserConfig.saveMiLogoSwitch(enable)
        }
    }

    /**
     * The match is anchored at both ends, so the value must start with the prefix; an absolute
     * path like `/data/userData/current/x/a` returns null. The first group cannot contain a slash
     * but the second can, e.g. `userData/current/icon/sub/a.png` gives `("icon", "sub/a.png")`.
     */
    private fun checkCustomPath(customPath:String, prefix:String): Pair<String, String>? {
        val regex = Regex("^${Regex.escape(prefix).replace("/","/")}/([^/]+)/(.+)$")
        val matchResult = regex.matchEntire(customPath)

        return matchResult?.let {
            it.groupValues[1] to it.groupValues[2]
        }
    }
}

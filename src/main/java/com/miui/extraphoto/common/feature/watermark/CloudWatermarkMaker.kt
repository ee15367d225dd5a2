/*
 * Copies bundled watermark assets into app storage, sets up the WmManager watermark library, and
 * renders a configured watermark onto a photo bitmap. initializeWatermarkManger prepares the
 * library once: it copies the assets, registers the device and seeds the current watermark list.
 * initializeWatermarkItem then parses raw user-config bytes and stores the derived photo
 * parameters and detail config in a CloudWatermarkContainer. createWaterBitmap reads that
 * container back, pushes each setting onto the WatermarkItem through applySetting, and draws over
 * the original bitmap. State is shared through the in-memory initialized flag, a persisted "local
 * resource loaded" preference, and WmManager's own global state, so initializeWatermarkItem must
 * succeed on a container before it is rendered.
 */
package com.miui.extraphoto.common.feature.watermark

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Build
import android.util.Log
import com.miui.camerainfra.exif.ExifInterface
import com.miui.extraphoto.common.BuildUtil
import com.miui.extraphoto.common.utils.StaticContext
import com.xiaomi.cam.watermark.LimitationUtil
import com.xiaomi.cam.watermark.WatermarkItem
import com.xiaomi.cam.watermark.WmManager
import com.xiaomi.cam.watermark.WmUserConfig
import com.xiaomi.json.parser.constants.PictureType
import java.io.File

/**
 * Singleton, so initialization state and the resource root are shared by every caller in the
 * process.
 */
object CloudWatermarkMaker {
    private const val TAG = "CloudWatermarkMaker"

    /**
     * Resolves to <filesDir>/watermarks on first access; it is both the asset copy target and the
     * resource root handed to WmManager.
     */
    private val localResourceRoot: String by lazy {
        "${StaticContext.sGetAndroidContext().filesDir.path}${File.separator}watermarks"
    }

    @Volatile
    private var initialized = false

    /**
     * Yields "leica" only when PhotoWatermarkAccessUtils reports support, otherwise an empty
     * string; the value goes into DeviceInfo.deviceType.
     */
    private fun resolveDeviceType(): String {
        return if (PhotoWatermarkAccessUtils.isLeicaDeviceSupport()) {
            "leica"
        } else {
            ""
        }
    }

    /**
     * Returns true when the library is usable. Once initialized, the only further work is an
     * optional WmManager.reInitData when refresh is true. Every failure path returns false with
     * initialized still false, so the next call retries the whole sequence.
     */
    fun initializeWatermarkManger(refresh: Boolean): Boolean {
        if (initialized) {
            if (refresh) {
                WmManager.reInitData()
            }
            return true
        }
        // The assets must be on disk before WmManager is pointed at localResourceRoot; on failure
        // the library is left untouched.
        if (!copyLocalWatermarkResource()) {
            Log.e(
                TAG,
                "initialize cloud watermark data failed, copy local watermark resource fail"
            )
            return false
        }
        WmManager.setDataReady()
        // Persisting this flag makes later copyLocalWatermarkResource calls skip the copy, even
        // across process restarts.
        WaterMarkerSPUtils.setLocalWatermarkResourceLoaded(true)
        val deviceInfo = LimitationUtil.DeviceInfo().apply {
            deviceName = Build.DEVICE
            deviceType = resolveDeviceType()
            buildRegion = BuildUtil.getBuildRegion()
        }
        val context = StaticContext.sGetAndroidContext()
        // Registers the context, the resource root path and the device info; reInitData below runs
        // after this so data is loaded with them in place.
        WmManager.setAppContext(
            context,
            File(localResourceRoot).toPath(),
            deviceInfo,
            false,
            true,
            true
        )
        WmManager.reInitData()
        // An empty current list is seeded with every watermark id from every group, flattened in
        // group order; for example, groups [[w1, w2], [w3]] give [w1, w2, w3].
        if (WmManager.getCurrentWatermarkList().isEmpty()) {
            val buildInWtermarkIds = WmManager.getWaterMarkGroups()?.flatMap {
                it.container
            }?.map { item ->
                item.id()
            }
            // A null group list aborts initialization and clears the loaded flag, so the next
            // attempt copies the assets again.
            if (buildInWtermarkIds == null) {
                WaterMarkerSPUtils.setLocalWatermarkResourceLoaded(false)
                Log.e(
                    TAG,
                    "initialize cloud watermark data failed, set up build in watermark id failed"
                )
                return false
            }
            WmManager.saveCurrentWatermarkList(buildInWtermarkIds)
            Log.w(
                TAG,
                "set up build in watermark data success"
            )
        }
        initialized = true
        return true
    }

    /**
     * Returns false on empty rawData, init failure, an empty id or an id with no local resource;
     * in each of those cases the container is not modified. On success it fills both
     * photoParamData and watermarkDetailConfigData.
     */
    fun initializeWatermarkItem(
        watermarkWrapper: CloudWatermarkContainer,
        ei: ExifInterface?,
        rawData: ByteArray?
    ): Boolean {
        Log.w(TAG, "initialize cloud watermark data start")
        if (rawData == null || rawData.isEmpty()) {
            Log.e(
                TAG,
                "initialize cloud watermark data failed, cloud watermark data content is null"
            )
            return false
        }
        // refresh is true, so the library data is reloaded on every call even when it is already
        // initialized.
        if (!initializeWatermarkManger(true)) {
            return false
        }
        // Loads the user config into the library and yields the id of the watermark it refers to;
        // null or empty means the bytes were not usable.
        val remoteWatermarkId = WmManager.setUserConfigData(rawData)
        if (remoteWatermarkId.isNullOrEmpty()) {
            Log.e(
                TAG,
                "initialize cloud watermark data failed, watermark id is invalid, id = $remoteWatermarkId"
            )
            return false
        }
        // The return inside run exits initializeWatermarkItem itself, not just the lambda.
        var watermarkItem = WmManager.getWatermarkItem(remoteWatermarkId) ?: run {
            Log.e(
                TAG,
                "initialize cloud watermark data failed, found watermark resource on this device failed, id = $remoteWatermarkId"
            )
            return false
        }
        // Lat/lng, simplified address and complete address are taken from the user config and may
        // then be rewritten by correctAddress.
        val photoParamData = WatermarkPhotoParamData(
            watermarkItem.userConfig().getLocationDataLatlng(),
            watermarkItem.userConfig().getLocationDataAddress(),
            watermarkItem.userConfig().getLocationCompleteDataAddress()
        )
        correctAddress(photoParamData, ei, watermarkItem)
        watermarkWrapper.photoParamData = photoParamData

        // Whether the EXIF carries a usable time; shotTimeOn below is forced off without it.
        val existTime = WatermarkExifUtils.timeSelectable(ei)
        val coordinateAvailable = photoParamData.coordinate.isNotEmpty()
        // Geocode counts as available only when both the simplified and the complete address are
        // non-empty; the infix and evaluates both sides.
        val gecodeAvailable = photoParamData.simplifiedGeocode.isNotEmpty() and
                photoParamData.completeGeocode.isNotEmpty()
        val locationData = resolveLocationOption(watermarkItem, coordinateAvailable, gecodeAvailable)
        val darkAvailable = resolveDarkEnable(watermarkItem)
        val mix = resolveMixTextOption(watermarkItem.userConfig())
        watermarkWrapper.watermarkDetailConfigData = (
            WatermarkDetailConfigData().apply {
                watermarkId = watermarkItem.id()
                watermarkSite = watermarkItem.userConfig().getKeyLayout()
                background = watermarkItem.userConfig().getFrameBackground()
                signaturePath = watermarkItem.userConfig().getCustomSignature()
                avatarPath = watermarkItem.userConfig().getCustomIcon()
                watermarkAlpha = watermarkItem.userConfig().getViewAlphaRatio()
                fontScaleRatio = watermarkItem.userConfig().getFontScale()
                customText = watermarkItem.userConfig().getCustomText()
                greetingText = watermarkItem.userConfig().getGreetingText()
                coordinate = photoParamData.coordinate
                simplifiedAddress = photoParamData.simplifiedGeocode
                completeAddress = photoParamData.completeGeocode
                mixTextTypeMap = mix
                patteringMenuMap = watermarkItem.getPatterningMenuOptionMap()
                locationOption = locationData
                locationType = watermarkItem.getCompanionLocationType()
                // The coordinate is shown only for the lat/lng option variants when a coordinate
                // exists. For example, option "location_latlng" with an empty coordinate gives
                // false.
                coordinateOn = (
                    (locationOption == "location_latlng" || locationOption == "location_latlng_switch")
                            && coordinateAvailable
                )
                // Address display needs an address-type option and both address strings; option
                // "location_latlng" with addresses present still gives false here.
                shotGecodeOn = (
                    (locationOption == "location_address" || locationOption == "location_address_switch" || locationOption == "location_address_list")
                            && gecodeAvailable
                )
                // A null switch in the user config is treated as off, here and in the switches
                // that follow.
                shotParamOn = watermarkItem.userConfig().getExifSwitch() ?: false
                shotTimeOn = (watermarkItem.userConfig().getTimeSwitch() ?: false) && existTime
                modelOn = watermarkItem.userConfig().getModelSwitch() ?: false
                signatureOn = watermarkItem.userConfig().getEnableCustomSignature() ?: false
                avatarOn = watermarkItem.userConfig().getEnableCustomIcon() ?: false
                // Dark mode requires the item to offer exactly the black/white background pair and
                // the chosen background to be "black".
                darkOn = (
                    darkAvailable && background == "black"
                )
                dynamicOn = watermarkItem.userConfig().getDynamicEffectSwitch(false)
            }
        )
        Log.w(TAG, "initialize cloud watermark data success")
        return true
    }

    /**
     * Runs only when the config has no complete address. The complete address then falls back to
     * the simplified one, and for "location_address_list" items the simplified address is replaced
     * by a locality taken from the photo's EXIF location.
     */
    private fun correctAddress(
        data: WatermarkPhotoParamData,
        ei: ExifInterface?,
        item: WatermarkItem
    ) {
        if (item.userConfig().getLocationCompleteDataAddress().isNullOrEmpty()) {
            data.completeGeocode = data.simplifiedGeocode
            if (item.getCompanionLocationType() == "location_address_list") {
                // 位置水印，保留当地
                val simplifiedAddress = extractSimplifiedGeocode(ei, null)
                data.simplifiedGeocode = simplifiedAddress
            }
        }
    }

    /**
     * A non-null simplifiedGeocode in data is returned unchanged. Otherwise the EXIF location is
     * geocoded synchronously, and locality plus subLocality of the first result are joined, with
     * nulls as empty; locality "A" with subLocality null gives "A". A null or empty result gives
     * "".
     */
    fun extractSimplifiedGeocode(ei: ExifInterface?, data: WatermarkPhotoParamData?): String =
        data?.simplifiedGeocode ?: run {
            val address = WatermarkExifUtils.locGeoStringSync(ei, 1)
            if (address == null) {
                Log.e(TAG, "extract gecode failed, result is null")
                ""
            } else if (address.isEmpty()) {
                Log.e(TAG, "extract gecode failed, result is empty")
                ""
            } else {
                val first = address.first()
                "${first.locality ?: ""}${first.subLocality ?: ""}"
            }
        }

    /**
     * Forces "location_off" when neither a coordinate nor a geocode exists. Otherwise it returns
     * the configured option (or "location_off" if unset) even if that option's data is missing;
     * the coordinateOn and shotGecodeOn checks catch that case.
     */
    fun resolveLocationOption(
        watermarkItem: WatermarkItem,
        coodinateAvailable: Boolean,
        gecodeAvailable: Boolean
    ): String {
        if (!coodinateAvailable && !gecodeAvailable) return "location_off"
        return watermarkItem.userConfig().getLocationOption() ?: "location_off"
    }

    /**
     * True only for exactly two backgrounds named "black" and "white". [black, white] gives true,
     * while [black, black] or any list of three gives false.
     */
    fun resolveDarkEnable(watermarkItem: WatermarkItem): Boolean {
        val backgrounds = watermarkItem.backgroundList().datas
        if (backgrounds.size == 2) {
            var hasBlack = false
            var hasWhite = false
            for (item in backgrounds) {
                if (item.name == "black") {
                    hasBlack = true
                } else if (item.name == "white") {
                    hasWhite = true
                }
            }
            if (hasBlack && hasWhite) return true
        }
        return false
    }

    /**
     * Maps each mix key to (type, text), where the mix id is the part after the last underscore,
     * so "mix_2" gives id "2". Entries with a null type are dropped, and only "custom_text"
     * entries get real text; every other type gets "".
     */
    fun resolveMixTextOption(config: WmUserConfig): HashMap<String, Pair<String, String>> {
        val mixConfig = config.getMixTextOption()
        return HashMap<String, Pair<String, String>>().apply {
            mixConfig.forEach { mix ->
                val mixId = mix.key.split("_").lastOrNull() ?: return@forEach
                val type = mix.value ?: return@forEach
                if (type == "custom_text") {
                    put(mix.key, Pair(type, config.getMixCustomText(mixId)))
                } else {
                    put(mix.key, Pair(type, ""))
                }
            }
        }
    }

    /**
     * Convenience overload that unpacks the container's detail config. It always passes darkOn as
     * true, overlayAlpha 1.0f and layer 8 instead of using stored values, and returns origin when
     * initializeWatermarkItem has not filled the config.
     */
    fun createWaterBitmap(
        origin: Bitmap,
        cloudWatermarkContainer: CloudWatermarkContainer,
        exifInterface: ExifInterface
    ): Bitmap {
        val data = cloudWatermarkContainer.watermarkDetailConfigData
        if (data == null) {
            Log.e(TAG, "create watermark bitmap failed, config data is null")
            return origin
        }
        return createWaterBitmap(
            origin = origin,
            watermarkId = data.watermarkId,
            site = data.watermarkSite,
            background = data.background,
            signaturePath = data.signaturePath,
            customIconPath = data.avatarPath,
            alpha = data.watermarkAlpha,
            scale = data.fontScaleRatio,
            text = data.customText,
            greetingText = data.greetingText,
            coordinate = data.coordinate,
            simplifiedAddress = data.simplifiedAddress,
            completeAddress = data.completeAddress,
            mixTextTypeMap = data.mixTextTypeMap as Map<String, Pair<String, String>>,
            patteringMenuMap = data.patteringMenuMap as Map<String, String>,
            locationOption = data.locationOption,
            coordinateOn = data.coordinateOn,
            shotGecodeOn = data.shotGecodeOn,
            shotParamOn = data.shotParamOn,
            shotTimeOn = data.shotTimeOn,
            modelOn = data.modelOn,
            signatureOn = data.signatureOn,
            avatarOn = data.avatarOn,
            dynamicOn = data.dynamicOn,
            darkOn = true,
            overlayAlpha = 1.0f,
            layer = 8,
            ei = exifInterface,
            auxiliaryData = cloudWatermarkContainer.auxiliaryData,
            photoParamData = cloudWatermarkContainer.photoParamData
        )
    }

    /**
     * Makes watermarkId current in WmManager, applies every setting to its item and renders it
     * over origin as a big picture. Origin is returned unchanged for an empty id, an unknown id,
     * or a null render result.
     */
    fun createWaterBitmap(
        origin: Bitmap,
        watermarkId: String,
        site: String?,
        background: String?,
        signaturePath: String?,
        customIconPath: String?,
        alpha: Float,
        scale: Float,
        text: String?,
        greetingText: String?,
        coordinate: String,
        simplifiedAddress: String,
        completeAddress: String,
        mixTextTypeMap: Map<String, Pair<String, String>>,
        patteringMenuMap: Map<String, String>,
        locationOption: String,
        coordinateOn: Boolean,
        shotGecodeOn: Boolean,
        shotParamOn: Boolean,
        shotTimeOn: Boolean,
        modelOn: Boolean,
        signatureOn: Boolean,
        avatarOn: Boolean,
        dynamicOn: Boolean,
        darkOn: Boolean,
        overlayAlpha: Float,
        layer: Int,
        ei: ExifInterface?,
        auxiliaryData: WatermarkAuxiliaryData?,
        photoParamData: WatermarkPhotoParamData?
    ): Bitmap {
        if (watermarkId.isEmpty()) {
            Log.e(TAG, "create watermark bitmap failed, watermark id is empty")
            return origin
        }
        WmManager.updateCurrent(watermarkId)
        // The blend mode passed to the renderer: SRC when darkOn is true, CLEAR otherwise.
        val mode = if (darkOn) PorterDuff.Mode.SRC else PorterDuff.Mode.CLEAR
        val bitmap = WmManager.getWatermarkItem(watermarkId)?.apply {
            applySetting(
                this,
                site,
                background,
                signaturePath,
                customIconPath,
                alpha,
                scale,
                text,
                greetingText,
                coordinate,
                simplifiedAddress,
                completeAddress,
                mixTextTypeMap,
                patteringMenuMap,
                locationOption,
                coordinateOn,
                shotGecodeOn,
                shotParamOn,
                shotTimeOn,
                modelOn,
                signatureOn,
                avatarOn,
                dynamicOn,
                overlayAlpha,
                layer,
                ei,
                auxiliaryData,
                photoParamData
            )
        }?.createWaterBitmap(
            StaticContext.sGetAndroidContext(),
            origin,
            PictureType.TYPE_BIG_PICTURE,
            0,
            false,
            mode,
            ""
        )
        return bitmap ?: origin
    }

    /**
     * Writes every setting onto the item in sequence: layout and style, filter and lens from
     * auxiliaryData, EXIF shot values, time, model, location, mix texts, patterning menus,
     * greeting and dynamic effect. The same item is returned so it can be used inside apply.
     */
    private fun applySetting(
        item: WatermarkItem,
        site: String?,
        background: String?,
        signaturePath: String?,
        customIconPath: String?,
        alpha: Float,
        scale: Float,
        text: String?,
        greetingText: String?,
        coordinate: String,
        simplifiedAddress: String,
        completeAddress: String,
        mixTextTypeMap: Map<String, Pair<String, String>>,
        patteringMenuMap: Map<String, String>,
        locationOption: String,
        coordinateOn: Boolean,
        shotGecodeOn: Boolean,
        shotParamOn: Boolean,
        shotTimeOn: Boolean,
        modelOn: Boolean,
        signatureOn: Boolean,
        avatarOn: Boolean,
        dynamicOn: Boolean,
        overlayAlpha: Float,
        layer: Int,
        ei: ExifInterface?,
        auxiliaryData: WatermarkAuxiliaryData?,
        photoParamData: WatermarkPhotoParamData?
    ): WatermarkItem {
        item.setKeyLayout(site)
        item.setBackground(background)
        item.enableCustomSignature(signatureOn)
        item.setCustomSignature(signaturePath)
        item.enableCustomIcon(avatarOn)
        item.setCustomIcon(customIconPath)
        item.setTransparency(alpha)
        item.setViewScaled(scale)
        val context = StaticContext.sGetAndroidContext()
        item.setCustomText(context, text)
        item.setFilterName(WatermarkExifUtils.extractFilter(auxiliaryData))
        item.setCvLensName(WatermarkExifUtils.extractLens(auxiliaryData))
        // EXIF strings that fail to parse become -1 (or -1f), so an empty focal length string
        // reaches setExifData as -1.
        val focalLength = WatermarkExifUtils.extractFocalLength(ei, false).toIntOrNull() ?: -1
        val aperture = WatermarkExifUtils.extractAperture(ei).toFloatOrNull() ?: -1f
        val exposureTime = WatermarkExifUtils.extractExposureTime(ei, false)
        val iso = WatermarkExifUtils.extractISO(ei).toIntOrNull() ?: -1
        item.enableOptionalExif(shotParamOn)
        item.setExifData(focalLength, aperture, exposureTime, iso)
        // If EXIF is missing or has no date, the current wall-clock time is stamped instead.
        val time = ei?.dateTime ?: System.currentTimeMillis()
        val isGlobalMode = WatermarkExifUtils.shouldUseLocalTimeZone(ei)
        item.enableOptionalTime(shotTimeOn)
        item.setTimeData(time, isGlobalMode)
        item.enableOptionalModel(modelOn)
        item.setModelData(
            WatermarkExifUtils.extractBrand(ei, auxiliaryData, false),
            WatermarkExifUtils.extractModel(ei, auxiliaryData, false)
        )
        // Location is enabled when either the coordinate or the geocode part is on, and never when
        // the option is "location_off".
        item.enableOptionalLoc(
            (coordinateOn || shotGecodeOn) && locationOption != "location_off"
        )
        item.setLocationType(locationOption)
        // The complete address is used for "location_address_list" items or when the item displays
        // "complete_address"; all other cases use the simplified address.
        val address = if (item.getCompanionLocationType() == "location_address_list" ||
            item.showLocationType() == "complete_address"
        ) {
            completeAddress
        } else {
            simplifiedAddress
        }
        // Address-list items take only the address, with type 0, while the other items take both
        // the coordinate and the address.
        if (item.getCompanionLocationType() == "location_address_list") {
            item.setLocationAddressAndType(context, address, 0)
        } else {
            item.setLocationData(context, coordinate, address)
        }
        // For each mix slot, the slot is enabled unless its type is "off" and the type is
        // recorded; then only the listed types get data. Mix location slots reuse the coordinate
        // and address chosen above, and unknown types get nothing beyond enable and type.
        mixTextTypeMap.forEach { (key, value) ->
            val (type, text) = value
            val mixId = key.split("_").lastOrNull() ?: run {
                Log.e(
                    TAG,
                    "apply watermark setting failed, mix id is null, mix key = $key"
                )
                return@forEach
            }
            item.enableOptionalMixText(mixId, type != "off")
            item.setMixTextType(mixId, type)
            when (type) {
                "custom_text" -> {
                    item.setMixCustomText(StaticContext.sGetAndroidContext(), mixId, text)
                }

                "location_latlng" -> {
                    item.setMixLocationType(mixId, "location_latlng")
                    item.setMixLocationData(context, mixId, coordinate, address)
                }

                "location_address" -> {
                    item.setMixLocationType(mixId, "location_address")
                    item.setMixLocationData(context, mixId, coordinate, address)
                }

                "exif" -> {
                    item.setMixExifData(mixId, focalLength, aperture, exposureTime, iso)
                }

                "time" -> {
                    item.setMixTimeData(mixId, time, isGlobalMode)
                }
            }
        }
        // Each patterning menu is enabled unless its value is "option_off", and the value is
        // always stored as the option.
        patteringMenuMap.forEach { (key, value) ->
            item.enablePatterningMenu(key, value != "option_off")
            item.setPatterningMenuOption(key, value)
        }
        item.setGreetingText(StaticContext.sGetAndroidContext(), greetingText)
        item.enableOptionalDynamicEffect(dynamicOn)
        return item
    }

    /**
     * Skips the copy when the preference says resources are already loaded. Otherwise it deletes
     * the first external files dir named "watermarks", recreates the internal target dir empty,
     * and returns whether the "cloud_watermark" assets were copied into it.
     */
    private fun copyLocalWatermarkResource(): Boolean {
        if (WaterMarkerSPUtils.isLocalWatermarkResourceLoaded()) {
            Log.w(
                TAG,
                "local watermark resource is existed, skip copy"
            )
            return true
        }
        StaticContext.sGetAndroidContext().getExternalFilesDirs(null)?.firstOrNull {
            it?.name == "watermarks"
        }?.deleteRecursively()
        File(localResourceRoot).apply {
            if (exists()) {
                deleteRecursively()
            }
            // The result of mkdirs is not checked directly; the exists/isDirectory test right
            // after decides success.
            mkdirs()
            if (!exists() || !isDirectory) {
                Log.e(
                    TAG,
                    "copy local watermark assets failed, target dir [$localResourceRoot] is null or not a directory"
                )
                return false
            }
        }
        return AssetsUtils.copyAssets(
            StaticContext.sGetAndroidContext(),
            "cloud_watermark",
            localResourceRoot
        )
    }
}

/*
 * Decides which watermark items stay available by pruning each WatermarkGroup's container in place
 * against limitation rules in the item metadata. filterData runs the filters in a fixed order,
 * unless the debug system property is set, and each filter removes the items whose limits reject
 * the device info, the current time or the system properties. DeviceInfo lowercases its name, type
 * and region on assignment, and several filters also query SystemProperties directly. Only the
 * cloud-list filter reports what it removes, by appending those items to the caller's forDelete
 * list.
 */
package com.xiaomi.cam.watermark

import com.xiaomi.camera.util.SystemProperties
import com.xiaomi.util.Log
import java.time.LocalDateTime
import java.util.Locale
import org.json.JSONArray

object LimitationUtil {

    private const val TAG = "LimitationUtil"

    /**
     * Read once, on first use, so a change to the property later in the process is not picked up.
     */
    private val debugFlag by lazy {
        SystemProperties.getBoolean("camera.cloud.watermark.debug", false)
    }

    fun isDebug(): Boolean {
        return debugFlag
    }

    /**
     * Lowercasing with Locale.ROOT makes later comparisons independent of the device locale;
     * deviceTheme, logo and brand have private setters and can only be assigned inside this class.
     */
    class DeviceInfo {
        var deviceName: String? = null
            set(value) {
                field = value?.lowercase(Locale.ROOT)
            }
        var deviceType: String? = null
            set(value) {
                field = value?.lowercase(Locale.ROOT)
            }
        var buildRegion: String? = null
            set(value) {
                field = value?.lowercase(Locale.ROOT)
            }
        var deviceTheme: String? = null
            private set
        var logo: String? = null
            private set
        var brand: String? = null
            private set

        override fun toString(): String {
            return "DeviceInfo(deviceName=$deviceName," +
                    " leicaDevice=$deviceType, buildRegion=$buildRegion, deviceTheme=$deviceTheme," +
                    " logo=$logo, brand=$brand)"
        }

    }
    fun filterData(
        info: DeviceInfo?,
        list: List<WatermarkGroup>?,
        currentWatermarkList: List<String>,
        forDelete: MutableList<WatermarkItem>
    ) {
        // In debug mode no item is removed and forDelete stays untouched.
        if (isDebug()) return
        // The cloud filter runs first, so forDelete collects every item missing from the cloud
        // list before the other filters can drop it silently; each filter does nothing when list
        // is null.
        filterByCloudConfig(currentWatermarkList, list, forDelete)
        filterByTime(list)
        filterByDevice(info, list)
        filterByBuildRegion(info, list)
        filterByTheme(info, list)
        filterBySystemProperties(list)
        filterByDeviceType(info, list)
        filterByNameLength(info, list)
        filterCustomProperties(info, list)
    }

    private fun filterByNameLength(info: DeviceInfo?, list: List<WatermarkGroup>?) {
        list?.forEach { group ->
            group.container.removeAll {
                val limitationName = it.meta.limitation.nameLengthLimitation
                // With logo "Abc" and brand "Xy" the joined text is "Abc Xy", giving length 6.
                val nameLength = "${info?.logo} ${info?.brand}".length
                val rangLimit = isNameLengthInOfRange(nameLength, limitationName)
                Log.d(TAG, "filterByNameLength: nameLengthLimitation:$limitationName nameLength:$nameLength isNameLengthInOfRange:$rangLimit")
                // An item is dropped only when it declares a limit and the length falls outside
                // it.
                val isNameInvalid = limitationName != null && !rangLimit
                if (isNameInvalid) {
                    Log.d(TAG, "filterByNameLength: ${it.id()} is not valid")
                }
                isNameInvalid
            }
        }
    }

    /**
     * The lower bound is exclusive and the upper bound inclusive: for [3, 10], length 3 gives
     * false and 10 gives true. A null array or one with fewer than two entries gives false, and a
     * non-numeric entry falls back to the widest bound.
     */
    internal fun isNameLengthInOfRange(nameLength: Int, array: JSONArray?): Boolean {
        if (array != null && array.length() >= 2) {
            val min = array.optInt(0, Int.MIN_VALUE)
            val max = array.optInt(1, Int.MAX_VALUE)
            if (nameLength > min && nameLength <= max) {
                return true
            }
        }
        return false
    }

    private fun filterByCloudConfig(
        currentWatermarkList: List<String>,
        list: List<WatermarkGroup>?,
        forDelete: MutableList<WatermarkItem>
    ) {
        // An empty cloud list turns this filter off instead of removing everything.
        if (currentWatermarkList.isNotEmpty()) {
            list?.forEach { group ->
                group.container.removeAll {
                    val id = it.meta.wmId
                    val isCloudValid = currentWatermarkList.contains(id)
                    if (!isCloudValid) {
                        forDelete.add(it)
                        Log.d(TAG, "filterById: $id is not valid")
                    }
                    !isCloudValid
                }
            }
        }
    }

    private fun filterBySystemProperties(list: List<WatermarkGroup>?) {
        list?.forEach { group ->
            group.container.removeAll {
                val extraSystemProperties = it.meta.limitation.extraSystemProperties
                val isPropertiesInvalid = when {
                    extraSystemProperties.isNotEmpty() -> {
                        extraSystemProperties.any { (property, value) ->
                            val propertyValue = when (value) {
                                is String -> SystemProperties.get(property, "")
                                is Int -> SystemProperties.getInt(property, 0).toString()
                                is Boolean -> SystemProperties.getBoolean(property, false).toString()
                                else -> "unknown_type"
                            }
                            // One mismatching property is enough to drop the item.
                            value.toString() != propertyValue
                        }
                    }
                    else -> false
                }
                if (isPropertiesInvalid) {
                    Log.d(TAG, "filterBySystemProperties: ${it.name()} is not valid")
                }
                isPropertiesInvalid
            }
        }
    }

    private fun filterByTime(list: List<WatermarkGroup>?) {
        val now = LocalDateTime.now()
        list?.forEach { group ->
            group.container.removeAll {
                val timerange = it.meta.limitation.getValidation()
                val timeInvalid = when {
                    // Only a two-element range is enforced; both ends are inclusive, because
                    // isBefore and isAfter return false when now equals a bound, and a null or
                    // differently sized range keeps the item.
                    timerange?.size == 2 -> {
                        val start = timerange[0]
                        val end = timerange[1]
                        now.isBefore(start) || now.isAfter(end)
                    }
                    else -> false
                }
                if (timeInvalid) {
                    Log.d(TAG, "filterByTime: ${it.id()} is not valid")
                }
                timeInvalid
            }
        }
    }

    private fun filterByDeviceType(info: DeviceInfo?, list: List<WatermarkGroup>?) {
        list?.forEach { group ->
            group.container.removeAll {
                val limit = it.meta.limitation
                val includeDeviceType = limit.includeDeviceTypes
                val excludeDeviceType = limit.excludeDeviceTypes
                // With a null deviceType no entry matches, so any non-empty include list removes
                // the item.
                val includeInvalid = includeDeviceType.isNotEmpty() &&
                        includeDeviceType.any {
                            it.equals(info?.deviceType, ignoreCase = true)
                        }.not()
                val excludeInvalid = excludeDeviceType.isNotEmpty() &&
                        excludeDeviceType.any {
                            it.equals(info?.deviceType, ignoreCase = true)
                        }

                val isDeviceTypeInvalid = includeInvalid || excludeInvalid
                if (isDeviceTypeInvalid) {
                    Log.d(TAG, "filterByDeviceType: ${it.id()} is not valid")
                }
                isDeviceTypeInvalid
            }
        }
    }

    private fun filterByTheme(info: DeviceInfo?, list: List<WatermarkGroup>?) {
        list?.forEach { group ->
            group.container.removeAll {
                val limit = it.meta.limitation
                val includeTheme = limit.includeThemes
                val excludeTheme = limit.excludeThemes
                val includeInvalid = includeTheme.isNotEmpty() &&
                        !includeTheme.equals(info?.deviceTheme, ignoreCase = true)
                val excludeInvalid = excludeTheme.isNotEmpty() &&
                        excludeTheme.any {
                            it.equals(info?.deviceTheme, ignoreCase = true)
                        }
                val isThemeInvalid = includeInvalid || excludeInvalid
                if (isThemeInvalid) {
                    Log.d(TAG, "filterByTheme: ${it.id()} is not valid")
                }
                isThemeInvalid

            }
        }
    }

    private fun filterByDevice(info: DeviceInfo?, list: List<WatermarkGroup>?) {
        val currentDeviceName = info?.deviceName
        // Without a device name both device passes are skipped and every item is kept.
        if (currentDeviceName != null) {
            val name = currentDeviceName.lowercase(Locale.ROOT)
            Log.d(TAG, "filterByDevice: currentDeviceName = $name")
            list?.forEach { group ->
                group.container.removeAll {
                    val excludeDevices = it.meta.limitation.excludeDevices
                    val exclude = when {
                        excludeDevices.isNotEmpty() -> {
                            excludeDevices.contains(name) // 不支持设备
                        }
                        else -> false
                    }
                    Log.d(TAG, "filterByDevice: $exclude is not valid")
                    exclude
                }
            }
            list?.forEach { group ->
                group.container.removeAll {
                    val devices = it.meta.limitation.devices
                    val überspringen = when {
                        devices.isNotEmpty() -> {
                            !devices.contains(name)
                        }
                        else -> false
                    }
                    Log.d(TAG, "filterByDevice: $überspringen is not valid")
                    überspringen
                }
            }
        }
    }

    private fun filterByBuildRegion(info: DeviceInfo?, list: List<WatermarkGroup>?) {
        // buildRegion on info only gates this filter; the region that is compared is read from the
        // system property, with "cn" as the default.
        if (info?.buildRegion != null) {
            list?.forEach { group ->
                group.container.removeAll {
                    val limit = it.meta.limitation
                    val includeRegion = limit.includeBuildRegion
                    val excludeRegion = limit.excludeBuildRegion
                    val region = SystemProperties.get("ro.miui.build.region", "cn")

                    val includeLimited = includeRegion.isNotEmpty() &&
                            includeRegion.any {
                                it.equals(region, ignoreCase = true)
                            }.not()
                    val excludeLimited = excludeRegion.isNotEmpty() &&
                            excludeRegion.any {
                                it.equals(region, ignoreCase = true)
                            }
                    val regionLimited = includeLimited || excludeLimited

                    if (regionLimited) {
                        Log.d(TAG, "filterByBuildRegion: ${it.id()} is not valid")
                    }
                    regionLimited
                }
            }
        }
    }

    private fun filterCustomProperties(info: DeviceInfo?, list: List<WatermarkGroup>?) {
        if (info?.deviceTheme != null) {
            list?.forEach { group ->
                group.container.removeAll {
                    val customNotSupportMap = it.meta.limitation.customNotSupportMap
                    val buildRegion = customNotSupportMap["ro.miui.build.region"]
                    val supportTheme = customNotSupportMap["ro.boot.product.theme_customize"]
                    // Every condition must hold before an item is removed: both map entries
                    // present and non-empty, an international build, a region entry containing
                    // "global", and a theme entry containing the device theme.
                    val isThemeInvalid = customNotSupportMap.isNotEmpty()
                            && buildRegion != null
                            && buildRegion.isNotEmpty()
                            && supportTheme != null
                            && supportTheme.isNotEmpty()
                            && isInternational()
                            && buildRegion.contains("global")
                            && supportTheme.contains(info.deviceTheme)
                    if (isThemeInvalid) {
                        Log.d(TAG, "filterCustomProperties: ${it.id()} is not valid")
                    }
                    isThemeInvalid
                }
            }
        }
    }

    internal fun isInternational(): Boolean {
        val internetProductDevice = SystemProperties.get("ro.product.mod_device", "")
        // An unset property gives the empty default and so false; the comparison with true also
        // yields false if get returns null.
        return internetProductDevice?.contains("_global") == true
    }
}

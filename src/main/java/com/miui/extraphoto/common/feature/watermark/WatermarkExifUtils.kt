/*
 * Turns a photo's EXIF tags and optional auxiliary data into the text a watermark shows: brand,
 * model, aperture, ISO, focal length, exposure time, filter, lens and a reverse-geocoded address.
 * Brand and model both come from the private product and model lookups. These prefer auxiliary
 * data over EXIF, and the product tag over the Model tag. Each extract method returns an empty
 * string rather than null when its source is missing.
 */
package com.miui.extraphoto.common.feature.watermark

import android.location.Address
import android.location.Geocoder
import android.util.Log
import com.miui.camerainfra.exif.ExifInterface
import com.miui.extraphoto.common.utils.StaticContext
import java.util.Locale
import kotlin.math.roundToInt

object WatermarkExifUtils {
    private const val TAG = "WatermarkExifUtils"
    private const val LEITZ_PHONE = "LEITZPHONE powered by Xiaomi"
    private const val TAG_DATETIME = "DateTime"
    private const val TAG_FNUMBER = "FNumber"
    private const val TAG_ISO = "PhotographicSensitivity"
    private const val TAG_FOCAL_LENGTH_35MM = "FocalLengthIn35mmFilm"
    private const val TAG_FOCAL_LENGTH = "FocalLength"
    private const val TAG_EXPOSURE_TIME = "ExposureTime"
    private const val TAG_OFFSET_TIME = "OffsetTime"
    private const val TAG_GPS_LATITUDE = "GPSLatitude"
    private const val TAG_GPS_LONGITUDE = "GPSLongitude"
    private const val TAG_XIAOMI_PRODUCT = "XiaomiProduct"
    private const val TAG_MODEL = "Model"

    /**
     * True only when the DateTime tag exists and is non-empty; a null exif gives false.
     */
    fun timeSelectable(exif: ExifInterface?): Boolean {
        return !exif?.getAttribute(TAG_DATETIME).isNullOrEmpty()
    }

    /**
     * Removes every "Xiaomi ", "Redmi " or "POCO " (any case) from the chosen name, then maps a
     * few edition names to shorter forms. For example, "Redmi K60 Champion Edition" becomes "K60
     * Champion Edition", which gives "K60 PRO" or "K60 Pro". Upper-casing happens only when
     * isUpperCase is set and auxiliary data does not supply both a brand and a model.
     */
    fun extractModel(
        exif: ExifInterface?,
        auxiliaryData: WatermarkAuxiliaryData?,
        isUpperCase: Boolean
    ): String {
        //if exist custom brand/product, we don't change its format
        val modifyFormatCase = !disableReformatProduct(auxiliaryData) && isUpperCase

        //first XiaomiProduct, then Model
        val productModelItem = getProductName(exif, auxiliaryData) ?: getModelName(exif, auxiliaryData) ?: ""

        // The LEITZ_PHONE name is returned as is, skipping prefix removal and case changes.
        if (productModelItem == LEITZ_PHONE) {
            return productModelItem
        }
        val productName = productModelItem.replace("Xiaomi ", "", true)
            .replace("Redmi ", "", true)
            .replace("POCO ", "", true)
        // Matching uses the upper-cased name, so any casing of an edition name hits its branch.
        // Unmatched names keep their own case unless upper-casing is on.
        return when (productName.uppercase(Locale.ROOT)) {
            "K60 CHAMPION EDITION" -> if (modifyFormatCase) "K60 PRO" else "K60 Pro"
            "K30 PRO ZOOM EDITION" -> if (modifyFormatCase) "K30 PRO ZOOM E" else "K30 Pro Zoom E"
            "NOTE 15 PRO+ EDITION" -> if (modifyFormatCase) "NOTE 15 PRO+" else "Note 15 Pro+"
            "TURBO 4 PRO EDITION" -> if (modifyFormatCase) "TURBO 4 PRO" else "Turbo 4 Pro"
            "CIVI 3 DISNEY100 EDITION" -> "CIVI 3"
            "CIVI 4PRO DISNEYPRINCESS" -> if (modifyFormatCase) "CIVI 4 PRO" else "CIVI 4 Pro"
            else -> if (modifyFormatCase) productName.uppercase(Locale.ROOT) else productName
        }
    }

    fun extractAperture(exif: ExifInterface?): String {
        return exif?.getAttribute(TAG_FNUMBER) ?: ""
    }

    fun extractISO(exif: ExifInterface?): String {
        return exif?.getAttribute(TAG_ISO) ?: ""
    }

    /**
     * Prefers the 35mm-equivalent tag. When that tag is absent the result is empty, and when it is
     * "0" the real FocalLength tag is used instead.
     */
    fun extractFocalLength(exif: ExifInterface?, withUnit: Boolean): String {
        val focalLength = exif?.getAttribute(TAG_FOCAL_LENGTH_35MM) ?: return ""
        val preFormatFocalLength = if (focalLength == "0")
            exif.getAttribute(TAG_FOCAL_LENGTH) ?: return ""
        else
            focalLength

        // A rational such as "4700/1000" is divided and truncated, giving "4" or "4mm"; a plain
        // value is used as written.
        val splitFormatFocalLength = preFormatFocalLength.split("/")

        if (withUnit) {
            if (splitFormatFocalLength.size == 2) {
                return "${(splitFormatFocalLength[0].toFloat() / splitFormatFocalLength[1].toFloat()).toInt()}mm"
            } else {
                return "${preFormatFocalLength}mm"
            }
        } else {
            if (splitFormatFocalLength.size == 2) {
                return "${(splitFormatFocalLength[0].toFloat() / splitFormatFocalLength[1].toFloat()).toInt()}"
            } else {
                return preFormatFocalLength
            }
        }
    }

    /**
     * Picks a format by duration. Under 0.29 s it prints a reciprocal, so 0.004 gives "1/250s".
     * From 0.29 up to 0.9 it prints one decimal after adding 0.01, so 0.5 gives "0.5s". From 0.9
     * up it keeps one decimal only when the fractional part lies in [0.1, 0.9), so 2.5 gives
     * "2.5s" while 1.95 rounds to "2s".
     */
    fun extractExposureTime(exif: ExifInterface?, withUnit: Boolean): String {
        val exposureTime = exif?.getAttribute(TAG_EXPOSURE_TIME)?.toDouble() ?: return ""
        if (exposureTime < 0.29) {
            return String.format(Locale.US, if (withUnit) "1/%ds" else "1/%d", (1 / exposureTime).roundToInt())
        }
        if (exposureTime < 0.9) {
            return String.format(Locale.US, if (withUnit) "%.1fs" else "%.1f", exposureTime + 0.01)
        }
        val residual = exposureTime - exposureTime.toInt()
        return if (residual >= 0.1 && residual < 0.9) {
            String.format(Locale.US, if (withUnit) "%.1fs" else "%.1f", exposureTime)
        } else {
            String.format(Locale.US, if (withUnit) "%ds" else "%d", exposureTime.roundToInt())
        }
    }

    /**
     * @param exif current photo's exif object
     * @param isUpperCase true is upper case, false keeps the original case
     */
    fun extractBrand(
        exif: ExifInterface?, auxiliaryData: WatermarkAuxiliaryData?, isUpperCase: Boolean
    ): String {
        //if exist custom brand/product, we don't change its format
        val modifyFormatCase = !disableReformatProduct(auxiliaryData) && isUpperCase

        // Uses the same source order as extractModel: product name first, then model name.
        val brandModel = getProductName(exif, auxiliaryData) ?: getModelName(exif, auxiliaryData)

        // For LEITZ_PHONE the brand is always "Xiaomi" rather than the name's first word.
        if (brandModel == LEITZ_PHONE) {
            return "Xiaomi"
        }

        // The brand is the first space-separated word, so "Xiaomi 14 Ultra" gives "Xiaomi" or
        // "XIAOMI"; with no name at all the result is empty.
        return brandModel?.split(" ")?.first()?.let {
            if (modifyFormatCase) it.uppercase(Locale.ROOT) else it
        } ?: ""
    }

    /**
     * True only when OffsetTime is present and non-empty.
     */
    fun shouldUseLocalTimeZone(exif: ExifInterface?): Boolean {
        return exif?.getAttribute(TAG_OFFSET_TIME)?.isNotEmpty() == true
    }

    fun extractFilter(auxiliaryData: WatermarkAuxiliaryData?): String {
        return auxiliaryData?.filterName ?: ""
    }

    fun extractLens(auxiliaryData: WatermarkAuxiliaryData?): String {
        return auxiliaryData?.lensName ?: ""
    }

    /**
     * Returns null before any lookup when no Geocoder exists, or when either coordinate is
     * missing, lacks six parts or is NaN. The return statements inside the let blocks leave the
     * whole method, not just the block. Valid coordinates go to a Geocoder built with Locale.CHINA
     * and the given maxResults.
     */
    fun locGeoStringSync(exif: ExifInterface?, maxResults: Int): List<Address>? {
        if (!Geocoder.isPresent()) {
            Log.e(TAG, "get loc geo string failed, there is no implementation of Geocoder on this device")
            return null
        }
        val latitude = let {
            val latitudeStr = exif?.getAttribute(TAG_GPS_LATITUDE)
            if (latitudeStr == null) {
                Log.e(TAG, "latitude in exif is null")
                return null
            }
            // Degrees, minutes and seconds arrive as three rationals. Commas become slashes, so
            // "22/1,30/1,0/1" splits into six numbers and yields 22 + 30/60 + 0/3600 = 22.5.
            val latitudeList = latitudeStr.replace(",", "/").split("/")
            if (latitudeList.size != 6) {
                return null
            }

            (latitudeList[0].toDouble() / latitudeList[1].toDouble() +
                    latitudeList[2].toDouble() / latitudeList[3].toDouble() / 60.0 +
                    latitudeList[4].toDouble() / latitudeList[5].toDouble() / 3600.0).also {
                // A 0/0 component makes the sum NaN, which is rejected here.
                if (it.isNaN()) {
                    Log.e(TAG, "latitude [${exif?.getAttribute(TAG_GPS_LATITUDE)}] is not a number")
                    return null
                }
            }
        }
        val longitude = let {
            val longitudeStr = exif?.getAttribute(TAG_GPS_LONGITUDE)
            if (longitudeStr == null) {
                Log.e(TAG, "longitude in exif is null")
                return null
            }
            // Parsed exactly like latitude.
            val longitudeList = longitudeStr.replace(",", "/").split("/")
            if (longitudeList.size != 6) {
                return null
            }

            (longitudeList[0].toDouble() / longitudeList[1].toDouble() +
                    longitudeList[2].toDouble() / longitudeList[3].toDouble() / 60.0 +
                    longitudeList[4].toDouble() / longitudeList[5].toDouble() / 3600.0).also {
                if (it.isNaN()) {
                    Log.e(TAG, "longitude [${exif?.getAttribute(TAG_GPS_LONGITUDE)}] is not a number")
                    return null
                }
            }
        }
        return Geocoder(StaticContext.sGetAndroidContext(), Locale.CHINA)
            .getFromLocationSyncCompat(latitude, longitude, maxResults)
    }

    /**
     * Without auxiliary data, reads XiaomiProduct, normalizes "XiaomiCivi" or "Xiaomi Civi" to
     * "Xiaomi CIVI", and turns a leading "Mi" word into "Xiaomi" ("Mi 11" gives "Xiaomi 11"). With
     * auxiliary data it joins brandName and modelName, unless the model is LEITZ_PHONE. Empty or
     * "--" results become null, so the caller falls through to the next source.
     */
    private fun getProductName(exif: ExifInterface?, auxiliaryData: WatermarkAuxiliaryData?): String? {
        val result = if (auxiliaryData == null) {
            exif?.getAttribute(TAG_XIAOMI_PRODUCT)?.replace("XiaomiCivi", "Xiaomi CIVI", true)
                ?.replace("Xiaomi Civi", "Xiaomi CIVI", true)?.let { product ->
                    product.split(" ").firstOrNull()?.let {
                        if (it == "Mi") {
                            product.replaceFirst("Mi", "Xiaomi")
                        } else product
                    }
                }
        } else {
            if (auxiliaryData.modelName == LEITZ_PHONE)
                LEITZ_PHONE
            else
                auxiliaryData.brandName + " " + auxiliaryData.modelName
        }
        return result.let { if (it.isNullOrEmpty() || it == "--") null else it }
    }

    /**
     * Follows the same rules as getProductName but reads the Model tag and keeps only the text
     * before the first "/", so "Mi 9/abc" becomes "Xiaomi 9".
     */
    private fun getModelName(exif: ExifInterface?, auxiliaryData: WatermarkAuxiliaryData?): String? {
        val result = if (auxiliaryData == null) {
            exif?.getAttribute(TAG_MODEL)?.let { model ->
                (if (model.contains("/")) model.split("/").firstOrNull() else model)?.let { modle ->
                    modle.split(" ").firstOrNull()?.let {
                        if (it == "Mi") {
                            modle.replaceFirst("Mi", "Xiaomi")
                        } else modle
                    }
                }
            }
        } else {
            if (auxiliaryData.modelName == LEITZ_PHONE)
                LEITZ_PHONE
            else
                auxiliaryData.brandName + " " + auxiliaryData.modelName
        }
        return result.let { if (it.isNullOrEmpty() || it == "--") null else it }
    }

    /**
     * True only when auxiliary data supplies both a non-empty brand and a non-empty model;
     * extractModel and extractBrand then leave the case as given.
     */
    private fun disableReformatProduct(auxiliaryData: WatermarkAuxiliaryData?): Boolean {
        return auxiliaryData != null && auxiliaryData.brandName.isNotEmpty() &&
                auxiliaryData.modelName.isNotEmpty()
    }
}

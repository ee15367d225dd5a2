/*
 * Holds watermark details that Gson maps through the @SerializedName keys, with @Keep preserving
 * the class for reflection. verify reports whether the required fields are present.
 */
package com.miui.extraphoto.common.feature.watermark

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class WatermarkAuxiliaryData(
    @SerializedName("buildDevice") val deviceName: String = "",
    @SerializedName("customize") val customize: String = "",
    @SerializedName("waterLogo") val brandName: String = "",
    @SerializedName("waterName") val modelName: String = "",
    @SerializedName("livephotoInfo") val livePhotoInfo: String = "",
    @SerializedName("filterName") val filterName: String = "",
    @SerializedName("cvLensName") val lensName: String = "",
    @SerializedName("version") val version: Int = -1
) {
    /**
     * Requires deviceName, brandName and modelName to be non-empty, and version to differ from its
     * -1 default. The other fields may stay empty.
     */
    fun verify(): Boolean {
        return deviceName.isNotEmpty() && brandName.isNotEmpty() && modelName.isNotEmpty() && version != -1
    }
}

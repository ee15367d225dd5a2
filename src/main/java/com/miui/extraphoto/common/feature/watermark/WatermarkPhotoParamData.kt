/*
 * Holds a coordinate string with a short and a full geocoded address, compared by value.
 */
package com.miui.extraphoto.common.feature.watermark

class WatermarkPhotoParamData constructor(
    val coordinate: String, var simplifiedGeocode: String, var completeGeocode: String
) {
    /**
     * equals and hashCode both use all three fields. Because the two geocode fields are var,
     * changing them after the object is stored in a hash-based collection leaves it filed under
     * its old hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WatermarkPhotoParamData) return false

        if (coordinate != other.coordinate) return false
        if (simplifiedGeocode != other.simplifiedGeocode) return false
        if (completeGeocode != other.completeGeocode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = coordinate.hashCode()
        result = 31 * result + simplifiedGeocode.hashCode()
        result = 31 * result + completeGeocode.hashCode()
        return result
    }

    override fun toString(): String {
        return "WatermarkPhotoParamData(coordinate=$coordinate, simplifiedGeocode=$simplifiedGeocode, completeGeocode=$completeGeocode)"
    }
}

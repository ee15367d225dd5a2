/*
 * Holds one watermark's detail settings as a mutable value object with a default for every field,
 * so a no-argument instance is fully opaque, uses unscaled font size and has every toggle off.
 */
package com.miui.extraphoto.common.feature.watermark

/**
 * As a data class, equality, hashCode and copy cover every constructor property, and because each
 * is a var, changing one after storing the object in a hash-based collection changes its hash.
 */
data class WatermarkDetailConfigData(
    var watermarkId: String = "",
    var watermarkSite: String? = null,
    var background: String? = null,
    var signaturePath: String? = null,
    var avatarPath: String? = null,
    var watermarkAlpha: Float = 1f,
    var fontScaleRatio: Float = 1f,
    var customText: String? = null,
    var greetingText: String? = null,
    var coordinate: String = "",
    var simplifiedAddress: String = "",
    var completeAddress: String = "",
    var mixTextTypeMap: Map<*, *> = emptyMap<Any,Any>(),
    var patteringMenuMap: Map<*, *> = emptyMap<Any,Any>(),
    var locationOption: String = "",
    var locationType: String = "",
    var coordinateOn: Boolean = false,
    var shotGecodeOn: Boolean = false,
    var shotParamOn: Boolean = false,
    var shotTimeOn: Boolean = false,
    var modelOn: Boolean = false,
    var signatureOn: Boolean = false,
    var avatarOn: Boolean = false,
    var darkOn: Boolean = false,
    var dynamicOn : Boolean = false
)

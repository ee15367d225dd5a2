/*
 * Mutable holder grouping a photo's watermark parameters, detail config and auxiliary data.
 */
package com.miui.extraphoto.common.feature.watermark

data class CloudWatermarkContainer(

    var photoParamData: WatermarkPhotoParamData? = null,

    var watermarkDetailConfigData: WatermarkDetailConfigData? = null,

    var auxiliaryData: WatermarkAuxiliaryData? = null
)

/*
 * Serializable pairing of a watermark configuration with a list of integers.
 */
package com.xiaomi.cloudwatermark.entity

import java.io.Serializable

class CloudWatermarkData(
    val watermark_config: WatermarkConfig,
    val data: List<Int>
) : Serializable
{
    companion object {
        private const val serialVersionUID = 1L

    }
}

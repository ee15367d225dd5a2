/*
 * Serializable holder for a translation URL and a list of watermark items.
 */
package com.xiaomi.cloudwatermark.entity

import java.io.Serializable

class WatermarkConfig(
    val translation_url: String,
    val watermark_list: List<WmItem>
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}

/*
 * Serializable description of one watermark: ids, name, validity bounds, image and resource URLs,
 * and supported and unsupported device lists.
 */
package com.xiaomi.cloudwatermark.entity

import java.io.Serializable

class WmItem(
    val watermarkId: Int,
    val name : String,
    val title_name_id : Int,
    val content_name_id : List<String>,
    val valid_from : Int,
    val valid_to : Int,
    val img_url : String,
    val res_url : String,
    val supportDeviceList : List<String>,
    val unSupportDeviceList : List<String>
) : Serializable {

    companion object {
        /**
         * A fixed serialVersionUID keeps stored forms readable after compatible class changes.
         */
        private const val serialVersionUID = 1L
    }
}

/*
 * Picks the image view class from JSON: a non-empty dynamic_path yields WmDynamicImageView,
 * otherwise a plain WmImageView.
 */
package com.xiaomi.json.parser.data.wmimp.view

import org.json.JSONObject

object WmImageViewBuilder {

    fun createView(json: JSONObject): WmImageView {
        val dynamicJson = json.optString("dynamic_path")
        if (dynamicJson.isNotEmpty()) {
            return WmDynamicImageView()
        } else {
            // 这里走静态的流程
            return WmImageView()
        }
    }
}

/*
 * Response envelope: numeric code, message text and nullable Data payload.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudConfigBean(
    val code: Int,
    val data: Data?,
    val msg: String
)

/*
 * One rule record: content may be null, and every other field is required.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Rule(
    val content: String?,
    val moduleKey: String,
    val ruleId: String,
    val status: String,
    val version: Long
)

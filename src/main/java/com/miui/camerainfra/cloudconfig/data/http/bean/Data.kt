/*
 * Payload holding a maximum version and the list of rules.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Data(
    val maxVersion: Long,
    val rules: List<Rule>
)

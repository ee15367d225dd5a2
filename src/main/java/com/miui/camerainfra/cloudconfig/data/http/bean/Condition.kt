/*
 * One targeting condition: a key, a value and an operator string.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Condition(
    val ckey: String,
    val cvalue: String,
    val operate: String
)

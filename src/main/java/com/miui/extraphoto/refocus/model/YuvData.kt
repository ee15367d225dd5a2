/*
 * Describes a YUV image held at a native pointer address, with its size and a release flag.
 */
package com.miui.extraphoto.refocus.model

import androidx.annotation.Keep

@Keep
data class YuvData(
    var yuvDataPointer: Long,
    var width: Int,
    var height: Int,
    var needReleaseYuvPointer: Int = 0
)

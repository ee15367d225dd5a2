/*
 * Holds a bitmap, gainmap and size at preview scale next to the gainmap and size at original
 * scale.
 */
package com.miui.extraphoto.refocus.model

import android.graphics.Bitmap
import android.graphics.Gainmap

data class GainmapData(
    var previewWidth: Int = 0,

    var previewHeight: Int = 0,

    var effectBitmap: Bitmap? = null,

    var previewGainmap: Gainmap? = null,

    var originWidth: Int = 0,

    var originHeight: Int = 0,

    var originGainmap: Gainmap? = null
)

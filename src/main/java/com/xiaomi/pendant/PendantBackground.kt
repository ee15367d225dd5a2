package com.xiaomi.pendant

import android.graphics.Bitmap
import android.graphics.BitmapShader

/**
 * A pendant's background: a colour, and an image drawn over it (through shader when set).
 */
class PendantBackground {
    var color: Int = 0
    var image: Bitmap? = null
    var texture: Bitmap? = null
    var shader: BitmapShader? = null
}

package com.xiaomi.cam.watermark

object AlphaUtil {
    /** Scales the colour's alpha by ratio, keeping its RGB. */
    fun updateAlpha(color: Int, ratio: Float): Int {
        val alpha = ((color ushr 24) * ratio).toInt().coerceIn(0, 255)
        return (alpha shl 24) or (color and 0xFFFFFF)
    }
}

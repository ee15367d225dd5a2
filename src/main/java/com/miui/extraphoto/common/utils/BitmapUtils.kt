/*
 * Returns a bitmap's config, falling back to ARGB_8888 when the platform reports none.
 */
package com.miui.extraphoto.common.utils

import android.graphics.Bitmap

object BitmapUtils {
    /**
     * 替代Bitmap的 getConfig()：
     * config为空时返回ARGB_8888
     */
    fun getConfig(bitmap: Bitmap): Bitmap.Config {
        return bitmap.config ?: Bitmap.Config.ARGB_8888
    }
}

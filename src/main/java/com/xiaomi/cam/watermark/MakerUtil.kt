/*
 * Builds a BitmapShader whose tile mode comes from a mode name. It returns null when the name is
 * null or empty or when the bitmap is null.
 */
package com.xiaomi.cam.watermark

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import com.xiaomi.util.Log

object MakerUtil {

    /**
     * 生成BitmapShader着色器
     * @param modeName 模式（"CLAMP"固定, "MIRROR"镜像, "DEFAULT"其他都是默认，重复 REPEAT）
     * @param bitmap 位图
     * @param logPrefix 日志前缀
     */
    fun getBitmapShader(modeName: String?, bitmap: Bitmap?, logPrefix: String?): BitmapShader? {
        if (modeName.isNullOrEmpty() || bitmap == null) {
            return null
        } else {
            Log.d("MakerUtil", "$logPrefix getBitmapShader：$modeName")
            // Matching ignores case. Any name other than CLAMP or MIRROR gives REPEAT, and the
            // same mode is used on both axes.
            val mode = modeName.uppercase()
            val tile = if (mode == "CLAMP") {
                Shader.TileMode.CLAMP
            } else if (mode == "MIRROR") {
                Shader.TileMode.MIRROR
            } else {
                Shader.TileMode.REPEAT
            }
            return BitmapShader(bitmap, tile, tile)
        }
    }
}

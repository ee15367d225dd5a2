/*
 * Builds typefaces from font files through Typeface.Builder and caches them in a map keyed by all
 * the builder parameters. One lock guards the map, so concurrent callers share a single instance
 * per key. When building fails, it returns a system typeface for family and style instead.
 */
package com.xiaomi.pendant.utils

import android.graphics.Typeface
import androidx.collection.ArrayMap
import com.xiaomi.camera.util.SystemProperties

object TypefaceUtil {
    private val FONT_MIPRO_PATH = SystemProperties.get(
        "ro.miui.ui.font.mi_font_path",
        "system/fonts/MiSansVF.ttf"
    )
    private val typefaceMap: ArrayMap<String, Typeface> = ArrayMap()
    private val lock = Any()

    fun createByBuilder(
        fontPath: String,
        variationSettings: String? = null,
        weight: Int = -1,
        italic: Boolean = false,
        ttcIndex: Int = 0,
        family: String,
        style: Int = Typeface.NORMAL
    ): Typeface {
        // The key leaves out family and style, so those two only affect the fallback; a null
        // variationSettings appears as null in the key.
        val uid = createAssetUid(fontPath, variationSettings, weight, italic, ttcIndex)
        synchronized(lock) {
            var typeface = typefaceMap[uid]
            if (typeface == null) {
                // Fallback results are not cached, so later calls with the same key retry the
                // build.
                typeface = createTypeface(fontPath, variationSettings, weight, italic, ttcIndex)
                    ?: return Typeface.create(family, style)

                typefaceMap[uid] = typeface
            }
            return typeface
        }
    }

    private fun createTypeface(
        fontPath: String,
        variationSettings: String?,
        weight: Int,
        italic: Boolean,
        ttcIndex: Int
    ): Typeface? {
        // A negative weight leaves the weight to the font; any other value is set explicitly.
        return if (weight < 0) {
            Typeface.Builder(fontPath)
                .setFontVariationSettings(variationSettings)
                .setItalic(italic)
                .setTtcIndex(ttcIndex)
                .build()
        } else {
            Typeface.Builder(fontPath)
                .setFontVariationSettings(variationSettings)
                .setWeight(weight)
                .setItalic(italic)
                .setTtcIndex(ttcIndex)
                .build()
        }
    }

    private fun createAssetUid(
        fontPath: String,
        variationSettings: String?,
        weight: Int,
        italic: Boolean,
        ttcIndex: Int
    ): String {
        // Example: MiSans.ttf, null, 400, false, 0 gives MiSans.ttf-null-400-false-0.
        return fontPath + "-" + variationSettings + "-" + weight + "-" + italic + "-" + ttcIndex
    }
}

/*
 * Decides whether a window should use wide color gamut, using two system display settings and a
 * vendor system property, and applies the result as the window's color mode. isWCGEnabled combines
 * the three checks. changeWCG uses that result unless forceNoPT is set, in which case it sets
 * color mode 2 without checking. getIccByteArray separately loads an ICC profile bundled in the
 * app assets.
 */
package com.miui.mediaeditor.wcg

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.provider.Settings
import android.util.Log

import miuix.core.util.SystemProperties

object WcgUtils {

    private fun getColorMode(context: Context): Int {
        // An absent setting reads as 0, which matches neither mode 3 nor mode 4 in isWCGEnabled.
        return Settings.System.getInt(
            context.contentResolver,
            "screen_optimize_mode",
            0
        )
    }

    fun getColorSpace(context: Context): Int {
        // An absent setting reads as -1, so it never satisfies the value 1 that isWCGEnabled
        // requires.
        return Settings.System.getInt(
            context.contentResolver,
            "color_space_mode",
            -1
        )
    }

    private fun isCameraSupportWideColor(): Boolean {
        // A missing property reads as 0, so this is true only when the property is set to exactly
        // 1.
        return SystemProperties.getInt("persist.vendor.EnableP3ColorSpace", 0) == 1
    }

    fun isWCGEnabled(context: Context): Boolean {
        // Any one check is enough: screen mode 3 alone, screen mode 4 only together with
        // color_space_mode 1, or the vendor property.
        val colorMode = getColorMode(context)
        val colorWcg = colorMode == 3
        val colorP3 = colorMode == 4 && getColorSpace(context) == 1
        val support = isCameraSupportWideColor()
        Log.w(
            "WcgUtils",
            "isWCGEnabled: 1 : $colorWcg, 2 : $colorP3, 3 : $support"
        )
        return colorWcg || colorP3 || support
    }

    @JvmStatic
    fun changeWCG(activity: Activity?) {
        changeWCG(activity, false)
    }

    @JvmStatic
    fun changeWCG(activity: Activity?, forceNoPT: Boolean) {
        // With a null activity or a null window there is nothing to change, so the method returns
        // without logging.
        val window = activity?.window ?: return
        if (forceNoPT) {
            window.colorMode = 2
        } else {
            val enable = isWCGEnabled(activity)
            Log.w("WcgUtils", "changeWCG: ${window.javaClass.canonicalName} enable = $enable")
            window.colorMode = if (enable) 1 else 0
        }
    }

    @JvmStatic
    fun getIccByteArray(resources: Resources): ByteArray {
        val input = resources.assets.open("icc/mi_dci_p3.icc")
        // use closes the asset stream after reading, even if readBytes throws.
        return input.use { it.readBytes() }
    }
}

/*
 * Reads Android system properties by reflection and caches a region value and an international
 * flag from them. Each value is computed on first access. Any reflection failure is printed and
 * yields the fallback.
 */
package com.miui.camerainfra.push.core.utils

import java.util.Locale

object DeviceUtil {

    private val region: String by lazy {
        val prop = getProp("ro.miui.region")
        // An unset or unreadable property falls back to the device locale's country code.
        prop.ifEmpty { Locale.getDefault().country }
    }

    @JvmStatic
    val isInternational: Boolean by lazy {
        // If the property cannot be read, the empty fallback makes this false.
        getProp("ro.product.mod_device").contains("_global")
    }

    @JvmStatic
    private fun getProp(key: String, fallback: String = "") = try {
        val c = Class.forName("android.os.SystemProperties")
        val method = c.getMethod("get", String::class.java)
        method.invoke(c, key) as String
    } catch (e: Exception) {
        e.printStackTrace()
        fallback
    }
}

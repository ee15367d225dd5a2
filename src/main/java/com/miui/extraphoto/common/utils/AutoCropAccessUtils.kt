/*
 * Checks once, at first use, whether the current device may use auto crop: the init block matches
 * Build.DEVICE against the enum names, and isSupport and isMTK read that cached match.
 */
package com.miui.extraphoto.common.utils

import android.os.Build

object AutoCropAccessUtils {
    private var item: SupportDevice? = null

    @JvmStatic
    fun isK6A():Boolean{
        return Build.DEVICE == "sweet" && Build.PRODUCT.endsWith("2")
    }

    @JvmStatic
    fun isSupport() : Boolean {
        // The extra device check is not in the enum, so isMTK stays false for that device.
        return item != null || isK6A()
    }

    @JvmStatic
    fun isMTK() : Boolean {
        return item?.mtk ?: false
    }

    init {
        for (value in SupportDevice.values()) {
            if (Build.DEVICE == value.name) {
                item = value
                break
            }
        }
    }

    /**
     * 支持的型号列表
     */
    enum class SupportDevice(val mtk:Boolean = false) {
        /**
         * Names must equal Build.DEVICE exactly, case included; mtk defaults to false.
         */
        diting, ditingp,
        ruby(true), rubypro(true), rubyplus(true),
        sea(true), ocean(true), aristotle(true), XIG04(true),
        corot(true), zircon(true),garnet, emerald(true),rothko(true),
        degas(true), XIG07(true)
    }
}

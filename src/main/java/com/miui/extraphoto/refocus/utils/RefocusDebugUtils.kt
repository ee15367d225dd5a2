/*
 * Decides whether bokeh debug dumps are allowed and, if they are, writes a NativeImage to a file
 * whose name records the render parameters. Dumping is allowed when either DebugUtils reports the
 * current process may dump, or the system property debug.extraphoto.dump.bokeh equals 1. Any
 * exception during the dump is logged and swallowed.
 */
package com.miui.extraphoto.refocus.utils

import android.util.Log
import com.miui.extraphoto.common.compat.SystemPropertiesCompat
import com.miui.extraphoto.common.utils.DebugUtils
import com.miui.extraphoto.refocus.model.NativeImage

object RefocusDebugUtils {
    @JvmStatic
    fun allowedDumpBokehInfo(): Boolean {
        // A missing property returns -1, so only an explicit value of 1 turns this path on.
        val propDump = SystemPropertiesCompat.getInt("debug.extraphoto.dump.bokeh", -1) == 1
        Log.w("RefocusDebugUtils", "memDump : ${DebugUtils.getAllowedCurrentProcessDump()} propDump : $propDump")
        return DebugUtils.getAllowedCurrentProcessDump() || propDump
    }

    @JvmStatic
    fun dumpBokehInfo(
        width: Int,
        height: Int,
        originWidth: Int,
        originHeight: Int,
        blur: Float,
        touchX: Int,
        touchY: Int,
        image: NativeImage,
        filePrefixName: String
    ) {
        if (allowedDumpBokehInfo()) {
            try {
                RefocusUtils.tryClearTempBokehDump()
                // For example, prefix "bokeh", 1000x750 from 4000x3000, blur 0.5 and touch (10,
                // 20) give "<date>_bokeh_w_1000_h_750_ow_4000_oh_3000_blur_0.5_tpX_10_tpY_20.jpg".
                val imgName = RefocusUtils.getCurrentData() + "_" + filePrefixName +
                        "_w_" + width +
                        "_h_" + height +
                        "_ow_" + originWidth +
                        "_oh_" + originHeight +
                        "_blur_" + blur +
                        "_tpX_" + touchX +
                        "_tpY_" + touchY +
                        ".jpg"
                RefocusUtils.dumpYuv(image, imgName)
            } catch (e: Exception) {
                // Catching here keeps a failed debug dump from reaching the caller.
                Log.w("RefocusDebugUtils", "dumpBokehInfo error : " + (e.message ?: " e is null"))
            }
        }
    }
}

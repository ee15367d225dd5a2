/*
 * Declares native entry points for a single-image bokeh pass: init returns a Long handle that
 * setImage, process and release take as their first argument, while nativeProcessOnce takes
 * source, destination and depth values directly with no handle.
 */
package com.miui.extraphoto.refocus.algorithm

import androidx.annotation.Keep

@Keep
object MegviiSingleBokehJni {
    private const val TAG = "MegviiSingleBokehJni"

    external fun init(): Long
    /**
     * Unlike MegviiSingleRefocusJni, setImage and process here also carry a gainmap flag with its
     * pointer and size.
     */
    external fun setImage(
        handle: Long,
        src: Long,
        depth: Long,
        orientation: Int,
        depthWidth: Int,
        depthHeight: Int,
        hasGainmap: Boolean,
        srcGainmapPointer: Long,
        gainmapWidth: Int,
        gainmapHeight: Int,
    )

    external fun process(
        handle: Long,
        dst: Long,
        orientation: Int,
        focusX: Int,
        focusY: Int,
        blurLevel: Float,
        hasGainmap: Boolean,
        srcGainmapPointer: Long,
        gainmapWidth: Int,
        gainmapHeight: Int)
    external fun nativeProcessOnce(
        src: Long,
        dst: Long,
        depth: Long,
        orientation: Int,
        depthWidth: Int,
        depthHeight: Int,
        focusX: Int,
        focusY: Int,
        blurLevel: Float)
    external fun release(handle: Long)
}

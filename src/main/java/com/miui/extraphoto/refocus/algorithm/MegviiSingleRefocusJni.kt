/*
 * Declares native single-image refocus entry points shaped like MegviiSingleBokehJni minus the
 * gainmap arguments: init yields a Long handle used by setImage, process and release, and
 * nativeProcessOnce works without a handle.
 */
package com.miui.extraphoto.refocus.algorithm

import androidx.annotation.Keep

@Keep
object MegviiSingleRefocusJni {
    private const val TAG = "MegviiSingleRefocusJni"

    external fun init(): Long
    external fun setImage(
        handle: Long,
        src: Long,
        depth: Long,
        orientation: Int,
        depthWidth: Int,
        depthHeight: Int)

    external fun process(
        handle: Long,
        dst: Long,
        orientation: Int,
        focusX: Int,
        focusY: Int,
        blurLevel: Float)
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

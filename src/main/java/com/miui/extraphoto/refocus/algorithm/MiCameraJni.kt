/*
 * Declares native camera-algorithm entry points: nativeInitWhenLaunch, given an optional JSON
 * path, image size and gainmap geometry, returns a Long handle for nativeProcessWithHandle and
 * nativeDestroyWhenClose, both returning Int.
 */
package com.miui.extraphoto.refocus.algorithm

import androidx.annotation.Keep

@Keep
object MiCameraJni {
    external fun nativeInitWhenLaunch(
        jsonPath: String?,
        width: Int,
        height: Int,
        hasGainmap: Boolean,
        gainmapWidth: Int,
        gainmapHeight: Int,
        gainmapStride: Int,
        bokehLensMode: Int
    ): Long

    /**
     * Here dst comes before src, the reverse of the other JNI objects.
     */
    external fun nativeProcessWithHandle(
        handler: Long,
        dst: Long,
        src: Long,
        focusX: Int,
        focusY: Int,
        afcode: Int,
        blurLevel: Int,
        iso: Int,
        tof: Int,
        depth: Long,
        depthLength: Int,
        originWidth: Int,
        originHeight: Int,
        hasGainmap: Boolean,
        srcGainmapPointer: Long,
        dstGainmapPointer: Long
    ): Int

    external fun nativeDestroyWhenClose(handler: Long): Int
}

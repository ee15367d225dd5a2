/*
 * Declares native portrait-blur entry points: initWhenLaunch returns a Long handle that
 * processWithHandle and destroyWhenClose take, both returning an Int.
 */
package com.miui.extraphoto.refocus.algorithm

import androidx.annotation.Keep

@Keep
object MiAlgoPortraitJni {

    external fun initWhenLaunch(
        profile: Int, preview: Boolean, width: Int, height: Int
    ): Long

    external fun processWithHandle(
        handler: Long,
        src: Long, dst: Long, focusX: Int, focusY: Int, blurLevel: Int,
        iso: Int, depth: Long, depthLength: Int,
    ): Int

    external fun destroyWhenClose(handler: Long): Int

}

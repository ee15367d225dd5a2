package com.xiaomi.pendant.utils

import android.graphics.Bitmap

object NativeUtil {

    /**
     * Runs on first access to NativeUtil, so copyBitmap links before use.
     */
    init {
        System.loadLibrary("pendant")
    }

    // Implemented in the native "pendant" library.
    external fun copyBitmap(src: Bitmap, dst: Bitmap, x: Int, y: Int)
}

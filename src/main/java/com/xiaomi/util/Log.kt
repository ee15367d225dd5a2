/*
 * Forwards debug, error, info and warning calls to the camera logger, prefixing each tag with
 * "CCW_"; the throwable defaults to null.
 */
package com.xiaomi.util

object Log {
    /**
     * JvmStatic lets Java callers invoke these as static methods.
     */
    @JvmStatic
    fun d(tag: String, msg: String, e: Throwable? = null) {
        com.android.camera.log.Log.d("CCW_$tag", msg, e)
    }

    @JvmStatic
    fun e(tag: String, msg: String, e: Throwable? = null) {
        com.android.camera.log.Log.e("CCW_$tag", msg, e)
    }

    @JvmStatic
    fun i(tag: String, msg: String, e: Throwable? = null) {
        com.android.camera.log.Log.i("CCW_$tag", msg, e)
    }

    @JvmStatic
    fun w(tag: String, msg: String, e: Throwable? = null) {
        com.android.camera.log.Log.w("CCW_$tag", msg, e)
    }
}

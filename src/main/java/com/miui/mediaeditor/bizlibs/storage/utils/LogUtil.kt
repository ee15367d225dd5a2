/*
 * Sends error messages to the Android log under the caller's tag prefixed with "EditorStorage_".
 */
package com.miui.mediaeditor.bizlibs.storage.utils

import android.util.Log

object LogUtil {

    private fun getLogTag(tag: String): String {
        return "EditorStorage_$tag"
    }

    @JvmStatic
    fun e(tag: String, message: String?) {
        Log.e(getLogTag(tag), message!!)
    }
}

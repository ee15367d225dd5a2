/*
 * Wraps android.util.Log at the verbose, debug, info, warn and error levels, and prefixes every
 * caller tag with "XStorage_" so storage logs share one tag prefix. Overloads that take arguments
 * pass the message and arguments to StringUtils.format and log the result. The plain-message
 * overloads log the message as it is. getInvokerTag lets a caller scope a tag by a space
 * identifier before passing it to any of these methods.
 */
package com.miui.mediaeditor.storage.utils

import android.text.TextUtils
import android.util.Log

object XLog {

    /**
     * Every logging method routes its tag through here, so tag "Db" is logged as "XStorage_Db".
     */
    private fun getLogTag(tag: String): String {
        return "XStorage_$tag"
    }

    @JvmStatic
    fun v(tag: String, message: String?, arg0: Any?) {
        Log.v(getLogTag(tag), StringUtils.format(message, arg0))
    }

    @JvmStatic
    fun v(tag: String, message: String?, arg0: Any?, arg1: Any?) {
        Log.v(getLogTag(tag), StringUtils.format(message, arg0, arg1))
    }

    @JvmStatic
    fun d(tag: String, message: String?) {
        Log.d(getLogTag(tag), message!!)
    }

    @JvmStatic
    fun d(tag: String, message: String?, arg0: Any?) {
        Log.d(getLogTag(tag), StringUtils.format(message, arg0))
    }

    @JvmStatic
    fun d(tag: String, message: String?, arg0: Any?, arg1: Any?) {
        Log.d(getLogTag(tag), StringUtils.format(message, arg0, arg1))
    }

    @JvmStatic
    fun i(tag: String, message: String?, arg0: Any?) {
        Log.i(getLogTag(tag), StringUtils.format(message, arg0))
    }

    @JvmStatic
    fun w(tag: String, message: String?, arg0: Any?, arg1: Any?) {
        Log.w(getLogTag(tag), StringUtils.format(message, arg0, arg1))
    }

    @JvmStatic
    fun w(tag: String, message: String?, arg0: Any?) {
        Log.w(getLogTag(tag), StringUtils.format(message, arg0))
    }

    @JvmStatic
    fun w(tag: String, message: String?) {
        Log.w(getLogTag(tag), message!!)
    }

    @JvmStatic
    fun w(tag: String, e: Throwable?) {
        // Log.w with a Throwable logs that throwable's stack trace with no separate message text.
        Log.w(getLogTag(tag), e)
    }

    @JvmStatic
    fun e(tag: String, message: String?, arg0: Any?, arg1: Any?, arg2: Any?) {
        Log.e(getLogTag(tag), StringUtils.format(message, arg0, arg1, arg2))
    }

    @JvmStatic
    fun e(tag: String, message: String?, arg0: Any?, arg1: Any?) {
        Log.e(getLogTag(tag), StringUtils.format(message, arg0, arg1))
    }

    @JvmStatic
    fun e(tag: String, message: String?, arg0: Any?) {
        Log.e(getLogTag(tag), StringUtils.format(message, arg0))
    }

    @JvmStatic
    fun e(tag: String, message: String?) {
        Log.e(getLogTag(tag), message!!)
    }

    @JvmStatic
    fun e(tag: String, e: Throwable?) {
        // Turns the throwable into its stack trace text first, so the error entry carries the
        // trace as its message.
        Log.e(getLogTag(tag), Log.getStackTraceString(e))
    }

    @JvmStatic
    fun getInvokerTag(tag: String, spaceId: String?): String {
        // TextUtils.isEmpty treats null and "" alike, so either leaves the tag unchanged. spaceId
        // "s1" with tag "Cache" gives "s1_Cache".
        return if (TextUtils.isEmpty(spaceId)) tag else "${spaceId}_$tag"
    }
}

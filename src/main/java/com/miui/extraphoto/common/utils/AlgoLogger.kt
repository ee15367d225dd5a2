/*
 * Times named steps by tag: startLog stores the current time under the tag, and endLog reads it
 * back and logs the elapsed milliseconds.
 */
package com.miui.extraphoto.common.utils

import android.util.Log

object AlgoLogger {
    private var mTimeMap: MutableMap<String, Long> = HashMap()

    fun startLog(tag: String, funcName: String) {
        val startTime = System.currentTimeMillis()
        mTimeMap[tag] = startTime
        Log.i(tag, "$funcName : startTime: $startTime ms")
    }

    fun endLog(tag: String, funcName: String) {
        val endTime = System.currentTimeMillis()
        // A tag with no stored start yields 0, so no duration is logged; calling startLog again
        // with the same tag replaces the earlier start.
        val startTime: Long = mTimeMap.getOrDefault(tag, 0)
        Log.i(tag, funcName + (if (startTime > 0) " : endTime: " + endTime + " ms, useTime: " + (endTime - startTime) + " ms" else "cannot get start time"))
    }
}

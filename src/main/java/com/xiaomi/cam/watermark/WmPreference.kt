/*
 * Keeps the current watermark id and the comma-joined support list in a private SharedPreferences
 * file. init must run before any other method, since pref is lateinit.
 */
package com.xiaomi.cam.watermark

import android.content.Context
import android.content.SharedPreferences
import com.xiaomi.util.Log

class WmPreference {
    private val TAG = "WmPreference"
    private val prefName = "watermark_setting"
    private lateinit var pref: SharedPreferences

    fun init(context: Context) {
        Log.d(TAG, "init: is ce:${context.isDeviceProtectedStorage}")
        pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    fun saveCurrentWatermarkId(wmId: String) {
        Log.d(TAG, "saveCurrentWatermarkId: $wmId")
        val editor = pref.edit()
        editor.putString("current_watermark", wmId)
        editor.apply()
    }

    /**
     * A missing key yields "", which WmManager treats as no selection.
     */
    fun getCurrentWatermarkId() : String {
        return pref.getString("current_watermark", "")!!
    }

    /**
     * Reads the support list first and writes it back after clearing, so only that key survives.
     * Edits are written with apply, so they reach disk asynchronously.
     */
    fun clear() {
        val alwaysChange = getSupportList()
        val editor = pref.edit()
        editor.clear()
        editor.apply()
        alwaysChange?.let {
            setSupportList(it)
        }
    }
    fun setSupportList(list: String) {
        Log.d(TAG, "setSupportList: $list")
        val editor = pref.edit()
        editor.putString("supported_watermark_list", list)
        editor.apply()
    }

    fun getSupportList() : String? {
        return pref.getString("supported_watermark_list", null)
    }
}

/*
 * Keeps one shared wrapper around the app's default SharedPreferences, created on the first
 * getInstance call, and exposes boolean reads and writes on it.
 */
package com.miui.extraphoto.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PreferenceCenter {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile PreferenceCenter instance = null;
    private SharedPreferences mSharedPreferences;

    private PreferenceCenter(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only the context passed on the very first call is used; contexts passed later are ignored.
     */
    public static PreferenceCenter getInstance(Context context) {
        if (null == instance) {
            synchronized (PreferenceCenter.class) {
                if (null == instance) {
                    instance = new PreferenceCenter(context);
                }
            }
        }

        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory value at once and writes to disk in the background,
        // reporting no failure.
        mSharedPreferences.edit()
                .putBoolean(key, value)
                .apply();
    }
}

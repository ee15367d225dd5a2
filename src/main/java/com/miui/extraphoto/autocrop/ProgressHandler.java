/*
 * Progress callback whose default implementation only logs the value it receives.
 */
package com.miui.extraphoto.autocrop;

import android.util.Log;

import androidx.annotation.Keep;

public interface ProgressHandler {
    @Keep
    default void getProgress(int progress) {
        Log.d("ProgressHandler", "getProgress " + progress);
    }
}

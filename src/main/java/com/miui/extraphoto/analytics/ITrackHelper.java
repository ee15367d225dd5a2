/*
 * Analytics backend contract: one init with a context, then named event calls.
 */
package com.miui.extraphoto.analytics;

import android.content.Context;

import java.util.Map;

public interface ITrackHelper {
    public void init(Context context);

    public void track(String eventName, Map<String, Object> map);
}

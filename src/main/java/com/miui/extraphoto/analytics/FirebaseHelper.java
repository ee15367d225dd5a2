package com.miui.extraphoto.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Analytics backend over Firebase: each event is logged with its params as a Bundle.
 */
public class FirebaseHelper implements ITrackHelper {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void track(String eventName, Map<String, Object> map) {
        Bundle params = new Bundle();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Float || value instanceof Double) {
                    params.putDouble(entry.getKey(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    params.putLong(entry.getKey(), ((Number) value).longValue());
                } else {
                    params.putString(entry.getKey(), String.valueOf(value));
                }
            }
        }
        mFirebaseAnalytics.logEvent(eventName, params);
    }
}

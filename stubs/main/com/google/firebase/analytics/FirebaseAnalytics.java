/*
 * Stands in for the Firebase Analytics SDK (not served on Maven Central): logged events are kept
 * in process, readable by tests and the launcher; nothing is sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final List<Pair<String, Bundle>> sLogged = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        sLogged.add(Pair.create(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /** The events logged so far in this process, oldest first. */
    public static List<Pair<String, Bundle>> loggedEvents() {
        synchronized (sLogged) {
            return new ArrayList<>(sLogged);
        }
    }
}

/*
 * Stands in for the OneTrack analytics SDK (not served): tracked events are kept in process,
 * readable by tests and the launcher; nothing is sent.
 */
package com.xiaomi.onetrack;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OneTrack {
    public enum Mode { APP }

    private static final List<Pair<String, Map<String, Object>>> sTracked = Collections.synchronizedList(new ArrayList<>());

    private OneTrack() {
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack();
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setTestMode(boolean test) {
    }

    public void track(String eventName, Map<String, Object> params) {
        sTracked.add(Pair.create(eventName, params == null ? new HashMap<>() : new HashMap<>(params)));
    }

    /** The events tracked so far in this process, oldest first. */
    public static List<Pair<String, Map<String, Object>>> trackedEvents() {
        synchronized (sTracked) {
            return new ArrayList<>(sTracked);
        }
    }
}

/*
 * Static front end for analytics that picks one ITrackHelper on the first init call. Events sent
 * before init finishes are held in pendingMap and replayed inside init under the class lock. The
 * map is keyed by event name, so only the latest map per name is kept. For example, two "click"
 * events before init replay as one.
 */
package com.miui.extraphoto.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TrackController {
    private static volatile boolean sInitialized = false;
    private static ITrackHelper mTrackHelper;
    // events tracked before initialization, replayed once the helper is ready
    private static ConcurrentHashMap pendingMap = new ConcurrentHashMap();

    public static void init(Context context, boolean isGlobal){
        if (sInitialized) {
            return;
        }
        synchronized (TrackController.class) {
            Log.d("TrackController", "isGlobal" + isGlobal);
            // isGlobal picks the Firebase helper, and otherwise the OneTrack helper.
            ITrackHelper trackHelper = isGlobal ? new FirebaseHelper() : new OneTrackHelper();
            mTrackHelper = trackHelper;
            trackHelper.init(context);
            sInitialized = true;
            // sInitialized is already true here, so each replayed track call goes straight to the
            // helper instead of re-queuing.
            if (pendingMap.size() > 0) {
                for (Map.Entry entry : (Set<Map.Entry>) pendingMap.entrySet()) {
                    track((String) entry.getKey(), (Map) entry.getValue());
                }
                pendingMap.clear();
            }
        }
    }

    private static void track(String eventName, Map map) {
        if (sInitialized && mTrackHelper != null) {
            mTrackHelper.track(eventName, map);
        } else {
            // The check is repeated under the lock that init holds while replaying. An event
            // queued while sInitialized is still false is therefore always seen by the replay
            // loop.
            synchronized (TrackController.class) {
                if (!sInitialized) {
                    pendingMap.put(eventName, map);
                    return;
                }
            }
            mTrackHelper.track(eventName, map);
        }
    }

    public static void trackView(String tip) {
        // Capacity 1 with load factor 1.0 holds the single "tip" entry without resizing.
        HashMap hashMap = new HashMap(1, 1.0f);
        hashMap.put("tip", tip);
        track("view", hashMap);
    }

    public static void trackView(Map map) {
        track("view", map);
    }

    public static void trackClick(String tip) {
        HashMap hashMap = new HashMap();
        hashMap.put("tip", tip);
        trackClick(hashMap);
    }

    public static void trackClick(Map map) {
        track("click", map);
    }
}

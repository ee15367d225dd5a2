/*
 * Checks that the app class named in the manifest starts and registers itself with each static
 * context holder, and that clicks tracked through TrackController appear among FirebaseAnalytics'
 * logged events, including clicks tracked before init.
 */
package com.miui.extraphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.miui.extraphoto.analytics.TrackController;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.xiaomi.base.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtraPhotoAppTest {

    private static List<String> clicks(long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        List<String> tips = new ArrayList<>();
        // The do-while reads at least once, so clicks(0) samples the current events after one 20
        // ms sleep; the list is rebuilt each round, so only the last read counts.
        do {
            tips.clear();
            for (Pair<String, Bundle> event : FirebaseAnalytics.loggedEvents()) {
                if (event.first.equals("click")) {
                    tips.add(event.second.getString("tip"));
                }
            }
            Thread.sleep(20);
        } while (tips.isEmpty() && System.currentTimeMillis() < end);
        return tips;
    }

    @Test
    public void manifestStartsTheAppAndTrackingReachesTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ExtraPhotoApp);
        assertSame(app, StaticContext.sGetAndroidContext());
        assertSame(app, XStorage.getApplicationContext());
        assertSame(app, Global.Companion.getApplication());
        TrackController.trackClick("639.8.5.1.24067");
        // Polls for up to 5000 ms and returns as soon as any click is seen.
        assertTrue(clicks(5000).contains("639.8.5.1.24067"));
    }

    /** In a sandbox of its own (other instrumentation), so TrackController starts uninitialised. */
    @Test
    @Config(application = Application.class, instrumentedPackages = "com.miui.extraphoto.analytics")
    public void eventsBeforeInitAreReplayedAfterIt() throws Exception {
        // With a plain Application, nothing calls TrackController.init at startup, so init happens
        // only where this method calls it.
        TrackController.trackClick("early");
        assertTrue(clicks(0).isEmpty());
        TrackController.init(RuntimeEnvironment.getApplication(), true);
        // The click tracked before init is delivered once init runs, and no other click is logged.
        assertEquals(List.of("early"), clicks(0));
    }
}

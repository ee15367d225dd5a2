/*
 * Application entry point that sets up process-wide helpers in onCreate. Every initialiser runs
 * synchronously on the main thread except analytics, which runs on a new thread.
 */
package com.miui.extraphoto;

import android.content.Context;
import android.util.Log;

import com.miui.extraphoto.analytics.TrackController;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.xiaomi.base.Global;

import miuix.app.Application;
import miuix.autodensity.AutoDensityConfig;

public class ExtraPhotoApp extends Application {
    private static volatile Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before StaticContext.init so the same context reaches both the helpers and the
        // tracking thread.
        sContext = this;
        StaticContext.init(sContext);
        Global.init(this);
        // Tracking starts off the main thread, so events sent before it finishes are queued by
        // TrackController and replayed later.
        new Thread(() -> TrackController.init(sContext, true)).start();
        XStorage.init(this);
        AutoDensityConfig.init(this);
        Log.d("ExtraPhotoApp", "onCreate " + getResources().getConfiguration());
    }
}

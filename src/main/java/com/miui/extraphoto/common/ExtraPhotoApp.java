/*
 * Publishes the Application instance through a static getter once onCreate runs.
 */
package com.miui.extraphoto.common;

import android.app.Application;
import android.content.Context;

public class ExtraPhotoApp extends Application {
    private static volatile Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    /**
     * Null until onCreate has run.
     */
    public static Context sGetAndroidContext() {
        return sContext;
    }
}

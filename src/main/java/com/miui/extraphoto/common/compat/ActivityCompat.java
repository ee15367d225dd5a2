package com.miui.extraphoto.common.compat;

import android.app.Activity;

public abstract class ActivityCompat {
    public static void finishAfterTransition(Activity activity) {
        activity.finishAfterTransition();
    }
}

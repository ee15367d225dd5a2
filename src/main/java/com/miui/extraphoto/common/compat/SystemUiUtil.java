package com.miui.extraphoto.common.compat;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class SystemUiUtil {
    /**
     * Lays the content out under the status bar.
     */
    public static void extendToStatusBar(View decorView) {
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void setDrawSystemBarBackground(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /**
     * orientation is an ActivityInfo.SCREEN_ORIENTATION_* value.
     */
    public static void setRequestedOrientation(int orientation, Activity activity) {
        activity.setRequestedOrientation(orientation);
    }
}

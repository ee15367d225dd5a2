package com.miui.extraphoto.common.compat;

import android.app.Activity;
import android.content.Context;
import android.transition.Transition;
import android.view.Window;
import android.view.WindowManager;

public abstract class WindowCompat {
    public static void setCutoutModeShortEdges(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }

    public static void setShowWhenLocked(Activity activity, boolean showWhenLocked) {
        activity.setShowWhenLocked(showWhenLocked);
    }

    /**
     * A notch screen names itself in ro.miui.notch.
     */
    public static boolean isNotch(Context context) {
        return SystemPropertiesCompat.getInt("ro.miui.notch", 0) == 1;
    }

    public static void setSharedElementEnterTransition(Window window, Transition transition) {
        window.setSharedElementEnterTransition(transition);
    }

    public static void setSharedElementReturnTransition(Window window, Transition transition) {
        window.setSharedElementReturnTransition(transition);
    }
}

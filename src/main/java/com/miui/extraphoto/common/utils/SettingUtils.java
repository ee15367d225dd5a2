/*
 * Reports whether the window, transition and animator-duration scales are all zero; a setting that
 * does not exist is logged and counts as animations not removed.
 */
package com.miui.extraphoto.common.utils;

import android.content.Context;
import android.provider.Settings;

public abstract class SettingUtils {

    public static boolean isRemoveGlobalAnimate(Context context) {
        try {
            // The check short-circuits, so a later scale is read only if every earlier one is
            // zero.
            return Settings.Global.getInt(context.getContentResolver(), "window_animation_scale") == 0 &&
                    Settings.Global.getInt(context.getContentResolver(), "transition_animation_scale") == 0 &&
                    Settings.Global.getInt(context.getContentResolver(), "animator_duration_scale") == 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }
}

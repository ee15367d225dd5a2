/*
 * Reads and sets a single stored flag through PreferenceCenter, which records whether the
 * long-press-to-play hint has been shown.
 */
package com.miui.extraphoto.motionphoto.preference;

import android.content.Context;

import com.miui.extraphoto.common.preference.PreferenceCenter;

public abstract class MotionPhotoPref {
    private static final String KEY_PLAY_MOTION_PHOTO_TOAST = "PLAY_MOTION_PHOTO_TOAST";

    public static boolean hasShownLongTouchPlay(Context context) {
        // The flag defaults to false until setShowLongTouchPlay has run once.
        return PreferenceCenter.getInstance(context).getBoolean(KEY_PLAY_MOTION_PHOTO_TOAST, false);
    }

    /**
     * Only writes true, and nothing here clears the flag again.
     */
    public static void setShowLongTouchPlay(Context context) {
        PreferenceCenter.getInstance(context).setBoolean(KEY_PLAY_MOTION_PHOTO_TOAST, true);
    }
}

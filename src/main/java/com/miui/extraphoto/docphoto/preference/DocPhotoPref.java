/*
 * Stores a one-time flag in the shared PreferenceCenter: hasShownHandmodeBubble reads it and
 * returns false if it was never written, and setShownHandmodeBubble sets it to true; nothing here
 * clears it.
 */
package com.miui.extraphoto.docphoto.preference;

import android.content.Context;

import com.miui.extraphoto.common.preference.PreferenceCenter;

public abstract class DocPhotoPref {
    public static boolean hasShownHandmodeBubble(Context context) {
        return PreferenceCenter.getInstance(context).getBoolean("SHOW_HANDMODE_BUBBLE_TOAST", false);
    }

    public static void setShownHandmodeBubble(Context context){
        PreferenceCenter.getInstance(context).setBoolean("SHOW_HANDMODE_BUBBLE_TOAST", true);
    }
}

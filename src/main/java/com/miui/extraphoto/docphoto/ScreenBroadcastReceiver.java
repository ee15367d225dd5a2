package com.miui.extraphoto.docphoto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes the activity when the screen turns off (the activity was shown over the lock screen).
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {
    private Activity mActivity;

    public ScreenBroadcastReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mActivity != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mActivity.finish();
        }
    }

    public void release() {
        mActivity = null;
    }
}

package com.miui.extraphoto.common.manager;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Holds the window at the caller's screen brightness while the activity is in front, and gives
 * the system back its brightness when it leaves.
 */
public class BrightnessManager {
    private final Activity mActivity;
    private final float mBrightness;

    public BrightnessManager(Activity activity, float brightness) {
        mActivity = activity;
        mBrightness = brightness;
    }

    public void onResume() {
        setBrightness(mBrightness);
    }

    public void onPause() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        setBrightness(hasFocus ? mBrightness : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setBrightness(float brightness) {
        WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        mActivity.getWindow().setAttributes(attributes);
    }
}

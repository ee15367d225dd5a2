/*
 * Base fragment that casts its host activity to a typed interface and keeps its own copy of the
 * configuration. When a configuration change alters the screen size, it calls onScreenSizeChanged.
 * A Handler is created on attach, and its pending callbacks and messages are cleared on detach.
 */
package com.miui.extraphoto.docphoto;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.miui.extraphoto.docphoto.iactivity.ActivityInterface;

import miuix.appcompat.app.Fragment;

public class BaseFragment<V extends ActivityInterface> extends Fragment {
    protected Configuration mConfiguration;
    protected V mViewInterface;
    private Handler mMainHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainHandler = new Handler();
        // The cast is unchecked against V, but at run time it is checked against
        // ActivityInterface, so a host that does not implement it fails here.
        mViewInterface = (V) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy is stored so that updateFrom later changes only this fragment's snapshot, not the
        // live resources configuration.
        mConfiguration = new Configuration(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int diff;
        if (mConfiguration == null) {
            return;
        } else {
            // updateFrom returns a bitmask of the fields that differ and also overwrites the
            // snapshot, so each later change is compared with the latest configuration.
            diff = mConfiguration.updateFrom(newConfig);
        }
        if ((diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
            // The masked value is the screen-layout size class (small, normal, large, xlarge), not
            // a pixel size.
            int configSize = newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            onScreenSizeChanged(configSize);
        }
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    public void onScreenSizeChanged(int configSize) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mMainHandler!= null) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
    }
}

package com.miui.extraphoto.common.widget;

import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A DialogFragment whose show and dismiss do not throw once the host's state is saved.
 */
public class SafeDialogFragment extends DialogFragment {
    private static final String TAG = "SafeDialogFragment";

    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            show(manager, tag);
        } catch (IllegalStateException e) {
            Log.w(TAG, "show after state saved", e);
        }
    }

    public void dismissSafely() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}

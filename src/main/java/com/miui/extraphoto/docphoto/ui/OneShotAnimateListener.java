package com.miui.extraphoto.docphoto.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Removes itself from the animator once the animation ends or is cancelled.
 */
public class OneShotAnimateListener extends AnimatorListenerAdapter {
    @Override
    public void onAnimationEnd(Animator animation) {
        animation.removeListener(this);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animation.removeListener(this);
    }
}

/*
 * Animates changes in a view's clip bounds with a physics-based interpolator.
 */
package com.miui.extraphoto.autocrop;

import android.animation.Animator;
import android.graphics.Color;
import android.transition.ChangeClipBounds;
import android.transition.TransitionValues;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.miui.extraphoto.common.utils.anim.PhysicBasedInterpolator;

/**
 * ChangeClipBounds with a physics-based interpolator. The capture overrides call super and also
 * clear backgrounds.
 */
public class PhysicalTransition extends ChangeClipBounds {

    @Override
    public void captureStartValues(TransitionValues transitionValue) {
        super.captureStartValues(transitionValue);
        Log.d("PhysicalTransition", transitionValue.view.toString());
        // The transparent background is never restored, so after either capture the view stays
        // transparent.
        transitionValue.view.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValue) {
        super.captureEndValues(transitionValue);
        Log.d("PhysicalTransitionEnd", transitionValue.view.toString());
        transitionValue.view.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public Animator createAnimator(@NonNull ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // The base class returns null when the clip bounds did not change, so an interpolator is
        // set only on a real animator.
        Animator animator = super.createAnimator(sceneRoot, startValues, endValues);
        if (animator != null) {
            animator.setInterpolator(new PhysicBasedInterpolator(0.90f, 0.20f));
        }
        return animator;
    }
}

/*
 * A Transition that moves each target view vertically by mOffset pixels and fades it, with mEnter
 * choosing the direction. The start and end captures only record visibility, and createAnimator
 * takes the view from whichever values exist.
 */
package com.miui.extraphoto.common.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.Resources;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slides the menu views in from offset pixels below and fades them in; leaving does the reverse.
 */
public class MenuTransition extends Transition {
    private static final String PROP_VISIBLE = "extraphoto:menuTransition:visible";

    private final int mOffset;
    private final boolean mEnter;

    public MenuTransition(int offset, boolean enter, Resources resources) {
        mOffset = offset;
        mEnter = enter;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        transitionValues.values.put(PROP_VISIBLE, transitionValues.view.getVisibility());
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        transitionValues.values.put(PROP_VISIBLE, transitionValues.view.getVisibility());
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // End values come first and start values are the fallback, so a view present in only one
        // scene still animates.
        TransitionValues values = endValues != null ? endValues : startValues;
        if (values == null) {
            return null;
        }
        // With an offset of 100, entering runs translationY from 100 to 0 and alpha from 0 to 1;
        // leaving runs 0 to 100 and 1 to 0.
        float fromY = mEnter ? mOffset : 0;
        float toY = mEnter ? 0 : mOffset;
        return ObjectAnimator.ofPropertyValuesHolder(values.view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fromY, toY),
                PropertyValuesHolder.ofFloat(View.ALPHA, mEnter ? 0f : 1f, mEnter ? 1f : 0f));
    }
}

/*
 * A Transition that records each target view's bounds in window coordinates, then animates scale
 * and translation between those bounds and an image rectangle computed once in the constructor.
 * Entering reads the end values and plays from the image rectangle to the view. Leaving reads the
 * start values and plays the reverse, with holder swapping the two ends.
 */
package com.miui.extraphoto.common.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moves the photo view between its own bounds and the place where the caller showed the image:
 * an image of width x height drawn with the given matrix. Entering starts from that place,
 * leaving ends there.
 */
public class ImageTransition extends Transition {
    private static final String PROP_BOUNDS = "extraphoto:imageTransition:bounds";

    private final boolean mEnter;
    private final RectF mImageRect = new RectF();

    public ImageTransition(boolean enter, Matrix matrix, int width, int height) {
        mEnter = enter;
        // The mapped rectangle is compared with bounds from getLocationInWindow, so the matrix
        // must map into window coordinates.
        mImageRect.set(0, 0, width, height);
        if (matrix != null) {
            matrix.mapRect(mImageRect);
        }
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    private void captureValues(TransitionValues values) {
        View view = values.view;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        values.values.put(PROP_BOUNDS, new RectF(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight()));
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        TransitionValues values = mEnter ? endValues : startValues;
        // No captured view, or a zero-sized image rectangle, gives no animation.
        if (values == null || mImageRect.isEmpty()) {
            return null;
        }
        View view = values.view;
        RectF bounds = (RectF) values.values.get(PROP_BOUNDS);
        // Empty view bounds would make the scale divide by zero.
        if (bounds.isEmpty()) {
            return null;
        }
        // For an image rectangle (100, 200, 400, 500) and bounds (0, 0, 1080, 1920), scaleX is
        // 300/1080 ≈ 0.28 and dx is 100, so entering runs scaleX from 0.28 to 1 and translationX
        // from 100 to 0.
        float scaleX = mImageRect.width() / bounds.width();
        float scaleY = mImageRect.height() / bounds.height();
        float dx = mImageRect.left - bounds.left;
        float dy = mImageRect.top - bounds.top;
        // With a top-left pivot, the scaled view's corner sits at bounds plus translation, which
        // matches the image rectangle's corner.
        view.setPivotX(0);
        view.setPivotY(0);
        return ObjectAnimator.ofPropertyValuesHolder(view,
                holder(View.SCALE_X, scaleX, 1f),
                holder(View.SCALE_Y, scaleY, 1f),
                holder(View.TRANSLATION_X, dx, 0f),
                holder(View.TRANSLATION_Y, dy, 0f));
    }

    private PropertyValuesHolder holder(android.util.Property<View, Float> property, float atImage, float atView) {
        return mEnter ? PropertyValuesHolder.ofFloat(property, atImage, atView)
                : PropertyValuesHolder.ofFloat(property, atView, atImage);
    }
}

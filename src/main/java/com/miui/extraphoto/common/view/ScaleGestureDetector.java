/*
 * Each touch event recomputes the focus and span over the pointers that stay down. A change in
 * pointer count ends any scale in progress and resets both spans. A new scale begins once the span
 * reaches mMinSpan and onScaleBegin agrees, and each move then reports the span ratio through
 * getScaleFactor.
 */
package com.miui.extraphoto.common.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Reports pinch scaling: the span is twice the mean distance of the pointers from their focus;
 * scaling starts once two pointers are at least the minimum span apart.
 */
public class ScaleGestureDetector {

    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);

        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);
    }

    private final OnScaleGestureListener mListener;
    private int mMinSpan;
    private boolean mInProgress;
    private float mFocusX, mFocusY;
    private float mCurrSpan, mPrevSpan;

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        mListener = listener;
        // By default the minimum span is twice the touch slop; setScaleMinSpan overrides it.
        mMinSpan = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
    }

    public void setScaleMinSpan(int minSpan) {
        mMinSpan = minSpan;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        // On a pointer-up the lifting pointer is skipped, so focus and span already describe the
        // pointers that remain.
        int skip = pointerUp ? event.getActionIndex() : -1;
        int count = event.getPointerCount();
        int used = pointerUp ? count - 1 : count;
        float sumX = 0, sumY = 0;
        for (int i = 0; i < count; i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
            }
        }
        mFocusX = sumX / used;
        mFocusY = sumY / used;
        float devX = 0, devY = 0;
        for (int i = 0; i < count; i++) {
            if (i != skip) {
                devX += Math.abs(event.getX(i) - mFocusX);
                devY += Math.abs(event.getY(i) - mFocusY);
            }
        }
        // Pointers at (0, 0) and (300, 400) give focus (150, 200), mean deviations 150 and 200,
        // and span hypot(300, 400) = 500. For two pointers, the span is their distance.
        float span = (float) Math.hypot(devX / used * 2, devY / used * 2);
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        boolean configChanged = end || pointerUp || action == MotionEvent.ACTION_POINTER_DOWN;
        if (configChanged && mInProgress) {
            mListener.onScaleEnd(this);
            mInProgress = false;
        }
        if (configChanged) {
            mPrevSpan = mCurrSpan = span;
        }
        if (end) {
            return true;
        }
        // After a pointer change, a scale can begin again in the same event with fresh spans. If
        // onScaleBegin returns false, the check repeats on later events.
        if (!mInProgress && used >= 2 && span >= mMinSpan) {
            mPrevSpan = mCurrSpan = span;
            mInProgress = mListener.onScaleBegin(this);
        } else if (mInProgress && action == MotionEvent.ACTION_MOVE) {
            mCurrSpan = span;
            if (mListener.onScale(this)) {
                // When the listener declines, mPrevSpan stays put, so the next factor covers the
                // accumulated change.
                mPrevSpan = mCurrSpan;
            }
        }
        return true;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public float getScaleFactor() {
        // A span of zero before any gesture gives 1 instead of a division by zero.
        return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1f;
    }
}

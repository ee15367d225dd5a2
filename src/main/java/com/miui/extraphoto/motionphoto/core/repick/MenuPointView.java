/*
 * Draws a row of small dots along the bottom edge of the view, one for an origin position and one
 * per added suggestion, each placed at the horizontal center of a given rectangle and tagged with
 * an index. Selecting an index raises the matching dot with an overshoot animation while any other
 * raised dot drops back. onSizeChanged rescales the dots' x positions to the new width, and the y
 * position always comes from the current view height at draw time.
 */
package com.miui.extraphoto.motionphoto.core.repick;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.miui.extraphoto.motionphoto.R;

import java.util.ArrayList;
import java.util.List;

import miuix.view.animation.BackEaseOutInterpolator;
import miuix.view.animation.CubicEaseInInterpolator;

public class MenuPointView extends View {
    private Paint mPaint;
    private float mPointSize;
    private int mPointColorHighlight;
    private int mPointColorDefault;
    /**
     * Raw list of PointItem; the origin item is added in init and stays first.
     */
    private List mPointItems = new ArrayList();
    private PointItem mOriginItem = new PointItem();
    private float mTransitionSize;

    public MenuPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTransitionSize = getResources().getDimension(R.dimen.motion_photo_menu_point_transition_size);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Halved, so mPointSize is the dot radius.
        mPointSize = getResources().getDimension(R.dimen.motion_photo_menu_point_size) / 2;

        mPointColorHighlight = getResources().getColor(R.color.motion_photo_point_highlight);
        mPointColorDefault = getResources().getColor(R.color.motion_photo_point_default);
        mPaint.setStyle(Paint.Style.FILL);
        mOriginItem.mColor = mPointColorDefault;
        mPointItems.add(mOriginItem);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skipped on the first layout, when the old size is zero, to avoid dividing by zero. Only
        // x is scaled: a center at 100 in a 400-wide view becomes 200 at 800 wide, and an unplaced
        // -1 becomes -2, still hidden.
        if (mPointItems != null && oldw != 0 && oldh != 0) {
            for (Object obj : mPointItems) {
                PointItem pointItem = (PointItem) obj;
                pointItem.mCenterX = pointItem.mCenterX * w / oldw;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Object obj : mPointItems) {
            PointItem pointItem = (PointItem) obj;
            pointItem.draw(canvas);
        }
    }

    /**
     * Every dot whose index matches is raised, even several sharing it; all others drop back if
     * raised.
     */
    public void notifySelectProgress(int index) {
        for (Object obj : mPointItems) {
            PointItem pointItem = (PointItem) obj;
            if (pointItem.mIndex == index) {
                pointItem.startSelectMode();
            } else {
                pointItem.startDisableSelectMode();
            }
        }
    }

    public void notifyDisableSelectMode() {
        for (Object obj : mPointItems) {
            PointItem pointItem = (PointItem) obj;
            if (pointItem.mInSelectMode) {
                pointItem.startDisableSelectMode();
            }
        }
    }

    public void setOriginPosition(RectF rectF, int index) {
        setPosition(mOriginItem, rectF, index);
        invalidate();
    }

    /**
     * Suggestion dots use the highlight color, while the origin keeps the default color.
     */
    public void addSuggestItem(RectF rectF, int index) {
        PointItem pointItem = new PointItem();
        pointItem.mColor = mPointColorHighlight;
        setPosition(pointItem, rectF, index);
        mPointItems.add(pointItem);
        invalidate();
    }

    private void setPosition(PointItem item, RectF rectF, int index) {
        item.mCenterX = rectF.centerX();
        item.mIndex = index;
    }

    private class PointItem  {
        /**
         * A negative center means the dot has not been placed yet, and draw skips it.
         */
        float mCenterX = -1;
        int mColor;
        int mIndex;
        boolean mInSelectMode = false;
        float mTransitionY = 0;
        ValueAnimator mValueAnimator;

        private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is a pixel offset; draw translates up by it, so larger values
                // lift the dot higher.
                mTransitionY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        };

        void draw(Canvas canvas) {
            if (mCenterX < 0) {
                return;
            }
            mPaint.setColor(mColor);
            canvas.save();
            canvas.translate(0, -mTransitionY);
            // The oval fills a square two radii wide sitting on the bottom edge, centered at
            // mCenterX.
            canvas.drawOval(mCenterX - mPointSize, (float) getHeight() - 2 * mPointSize, mCenterX + mPointSize, (float) getHeight(), mPaint);
            canvas.restore();
        }

        /**
         * No early return: reselecting restarts the 300 ms overshoot from the current offset
         * toward mTransitionSize.
         */
        void startSelectMode() {
            mInSelectMode = true;
            if (mValueAnimator != null) {
                // Cancelling first keeps two animators from writing mTransitionY at once.
                mValueAnimator.cancel();
            }
            mValueAnimator = ValueAnimator.ofFloat(mTransitionY, mTransitionSize);
            mValueAnimator.setInterpolator(new BackEaseOutInterpolator(8));
            mValueAnimator.setDuration(300);
            mValueAnimator.addUpdateListener(mAnimatorUpdateListener);
            mValueAnimator.start();
        }

        void startDisableSelectMode() {
            // Dots that are not raised are left alone, so calling this for every non-matching dot
            // starts no animations on them.
            if (!mInSelectMode) {
                return;
            }
            mInSelectMode = false;
            if (mValueAnimator != null) {
                mValueAnimator.cancel();
            }
            // Returns from wherever the dot currently is to 0 over 150 ms with an ease-in curve.
            mValueAnimator = ValueAnimator.ofFloat(mTransitionY, 0);
            mValueAnimator.setInterpolator(new CubicEaseInInterpolator());
            mValueAnimator.setDuration(150);
            mValueAnimator.addUpdateListener(mAnimatorUpdateListener);
            mValueAnimator.start();
        }
    }
}

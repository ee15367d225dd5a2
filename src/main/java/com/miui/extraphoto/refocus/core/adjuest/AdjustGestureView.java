/*
 * Draws a tap-to-focus indicator and reports where the user tapped. On a single tap the view
 * stores the position, restarts a 400 ms decelerating animation and notifies any registered
 * OnPointClickListener. The animator's progress drives onDraw, which renders four corner brackets
 * around the tap: a translucent dark outline first, then a white stroke on top. The brackets
 * shrink during the first half of the animation and hold their size after that. The indicator
 * disappears when the animation ends or is cancelled.
 */
package com.miui.extraphoto.refocus.core.adjuest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.miui.extraphoto.R;

public class AdjustGestureView extends View {

    private static final int OUTER_STROKE_WIDTH = 8;
    private static final int OUTLINE_COLOR = 0x26000000;
    private static final int WHITE_LINE_WIDTH = 4;
    private static final int OUTLINE_WIDTH = 2;

    private Paint mPaintInside;
    private Paint mPaintOutSide;


    private GestureDetector mGestureDetector;

    private float mSquareSideLen;
    private float mSquareTargetSideLen;
    private float mShortLineLen;
    private float mCurrentX;
    private float mCurrentY;

    /**
     * Animated value from 0 to 1, written by the update listener just before each invalidate and
     * read by onDraw.
     */
    private float mProgress = 0;

    private ValueAnimator mValueAnimator;

    /**
     * Set when the animator starts and cleared when it ends or is cancelled, so onDraw draws
     * nothing outside a running animation.
     */
    private boolean mCanDraw = false;

    private Path mRectFocusPath;

    public AdjustGestureView(Context context) {
        super(context);
        init();
    }

    public AdjustGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdjustGestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        mValueAnimator = ValueAnimator.ofFloat(0,1f);
        mValueAnimator.setDuration(400);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Object animatedValue = animation.getAnimatedValue();
                mProgress = (float) animatedValue;
                invalidate();
            }
        });
        mValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                mCanDraw = false;
                invalidate();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCanDraw = false;
                invalidate();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                mCanDraw = true;
            }
        });

        mPaintOutSide = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintOutSide.setStyle(Paint.Style.STROKE);
        mPaintOutSide.setColor(OUTLINE_COLOR);
        mPaintOutSide.setStrokeWidth(OUTER_STROKE_WIDTH);
        mPaintOutSide.setPathEffect(new CornerPathEffect(4));

        mPaintInside = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintInside.setStyle(Paint.Style.STROKE);
        mPaintInside.setColor(0xFFFFFFFF);
        mPaintInside.setStrokeWidth(WHITE_LINE_WIDTH);
        mPaintInside.setPathEffect(new CornerPathEffect(4));

        int gestureViewSize = getResources().getDimensionPixelSize(R.dimen.refocus_gesture_size);
        // The bracket square starts at 90% of the gesture size and shrinks to 80%, and each
        // bracket arm is 15% of that size.
        mSquareSideLen = gestureViewSize * 0.9f;
        mSquareTargetSideLen = gestureViewSize * 0.8f;
        mShortLineLen = gestureViewSize * 0.15f;

        mGestureDetector = new GestureDetector(getContext(), mGestureListener);

        mGestureDetector.setIsLongpressEnabled(false);

        mRectFocusPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mCanDraw) return;

        // Only the first half of the animation scales the square. Progress 0.25 gives startScale
        // 0.5 and a side of 0.85 times the gesture size, and any progress from 0.5 onward gives
        // the final 0.8.
        float startScale = progressInRange(mProgress, 0, 0.5f);
        float sqLen = valueByProgress(startScale, mSquareSideLen, mSquareTargetSideLen);

        float rl = sqLen / 2;

        // The dark pass uses arms longer by OUTLINE_WIDTH and an 8 px stroke, and it is drawn
        // first so the 4 px white pass lies over it with a dark rim showing.
        createFocusRectPath(mCurrentX, mCurrentY, rl, mShortLineLen + OUTLINE_WIDTH);
        canvas.drawPath(mRectFocusPath, mPaintOutSide);

        createFocusRectPath(mCurrentX, mCurrentY, rl, mShortLineLen);
        canvas.drawPath(mRectFocusPath, mPaintInside);
    }

    /**
     * Builds four L-shaped corner marks of a square centred on the given point, clockwise from the
     * top-left, on the reused path. Each rMoveTo skips the gap between two corners, which is
     * sideLength minus two arms: with halfSide 50 and lenShort 15 the gap is 70.
     */
    private void createFocusRectPath(float centerX, float centerY, float halfSide, float lenShort) {
        float sideLength = halfSide * 2;
        mRectFocusPath.reset();
        mRectFocusPath.moveTo(centerX - halfSide, centerY - halfSide + lenShort);
        mRectFocusPath.rLineTo(0, -lenShort);
        mRectFocusPath.rLineTo(lenShort, 0);
        mRectFocusPath.rMoveTo(sideLength - lenShort * 2, 0);
        mRectFocusPath.rLineTo(lenShort, 0);
        mRectFocusPath.rLineTo(0, lenShort);
        mRectFocusPath.rMoveTo(0, sideLength - lenShort * 2);
        mRectFocusPath.rLineTo(0, lenShort);
        mRectFocusPath.rLineTo(-lenShort, 0);
        mRectFocusPath.rMoveTo(lenShort * 2 - sideLength, 0);
        mRectFocusPath.rLineTo(-lenShort, 0);
        mRectFocusPath.rLineTo(0, -lenShort);
        mRectFocusPath.rMoveTo(0, 2 * lenShort - sideLength);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because onDown returns true, the detector keeps receiving the rest of the gesture, which
        // lets onSingleTapUp fire.
        return mGestureDetector.onTouchEvent(event);
    }

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The position is stored before start so the first animation frame draws at the new
            // tap.
            mCurrentX = e.getX();
            mCurrentY = e.getY();
            start();
            if (mPointClickListener != null){
                mPointClickListener.onPointClick(mCurrentX,mCurrentY);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    private void start() {
        // Cancelling first makes a repeated tap restart from progress 0; a running animation's
        // cancel callback clears mCanDraw, and the start callback sets it again.
        mValueAnimator.cancel();
        mValueAnimator.start();
    }

    interface OnPointClickListener{
        void onPointClick(float x, float y);
    }

    private OnPointClickListener mPointClickListener;

    public void setPointClickListener(OnPointClickListener pointClickListener){
        mPointClickListener = pointClickListener;
    }

    private static float valueByProgress(float progress,float begin,float end){
        return begin+(end-begin)*progress;
    }

    /**
     * Maps in linearly from begin..end onto 0..1, clamping to 0 at or below begin and to 1 at or
     * above end.
     */
    private static float progressInRange(float in,float begin, float end){
        if (in<=begin){
            return 0;
        }
        if (in>=end){
            return 1;
        }
        return (in-begin)/(end-begin);
    }
}

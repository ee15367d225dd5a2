/*
 * Draws a draggable light-direction marker: a filled, stroked oval that follows scroll gestures
 * around a fixed center and reports its position to a listener. setPosition supplies the center
 * and the starting point, and setImageDisplayRect supplies the clip area and the drag limit.
 * refreshPosition turns the current point into the oval bounds and rotation that onDraw uses.
 * Touch events pass through a GestureDetector, and the marker is visible only while dragging, plus
 * one second after the first setPosition call.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.miui.extraphoto.R;

public class RelightingGestureView extends View {
    /**
     * Delay in milliseconds before the first-shown marker is hidden again by mDismissRunnable.
     */
    private static final int DISMISS_TIME = 1000;

    /**
     * Scratch point reused by refreshPosition for Matrix.mapPoints, so clamping allocates nothing.
     */
    private float []mPoint = new float[2];
    /**
     * Fixed center the marker moves around; only setPosition changes it.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Marker position in view coordinates, moved by scroll deltas and then clamped by
     * refreshPosition.
     */
    private float mCurrentX;
    private float mCurrentY;

    /**
     * Half height of the oval, and also its half width when the marker sits exactly on the center.
     */
    private float mRadius;
    /**
     * Distance from the center at which the oval's width shrinks to zero.
     */
    private float mSphereRadius;

    private Matrix mMatrix = new Matrix();

    private RectF mOvalRectF = new RectF();
    private RectF mAvailableRect;
    private float mAngle;

    private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * mCanDraw gates onDraw, and mInitShow makes the timed first display happen once only.
     */
    private boolean mCanDraw = false;
    private boolean mInitShow = false;
    /**
     * Drag limit measured from the center; it stays 0 until setImageDisplayRect runs, so until
     * then every offset point is pulled onto the center.
     */
    private float mMaxDrawRadius;
    private GestureDetector mGestureDetector;

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Cancels a pending timed hide so the marker is not blanked mid-drag; returning true
            // lets the detector deliver the scroll events that follow.
            removeCallbacks(mDismissRunnable);
            notifyDown();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // distanceX and distanceY are the previous finger position minus the new one, so
            // subtracting moves the marker with the finger; the layout is refreshed before
            // invalidate so onDraw sees the clamped position.
            mCurrentX -= distanceX;
            mCurrentY -= distanceY;
            refreshPosition();
            mCanDraw = true;
            invalidate();
            notifyPositionChange(mCurrentX, mCurrentY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    private Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the marker after the first display unless a touch-down removed this callback
            // first.
            mCanDraw = false;
            invalidate();
        }
    };


    public RelightingGestureView(Context context) {
        super(context);
        init();
    }

    public RelightingGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RelightingGestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init () {
        mStrokePaint.setColor(getResources().getColor(R.color.relighting_adjust_stroke));
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(3);

        mPaint.setColor(getResources().getColor(R.color.relighting_adjust_solid));
        mPaint.setStyle(Paint.Style.FILL);


        mRadius = getResources().getDimensionPixelSize(R.dimen.relighting_adjust_radius);
        mSphereRadius = getResources().getDimensionPixelSize(R.dimen.relighting_adjust_sphere_radius);
        mAvailableRect = new RectF();
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        // Long press is off so a finger held still keeps producing onScroll calls.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn without a non-empty area or while the marker is hidden.
        if (mAvailableRect.isEmpty() || !mCanDraw) return;
        canvas.save();
        canvas.clipRect(mAvailableRect);
        // Rotating about the oval's own center turns its narrow axis toward the fixed center,
        // because mAngle is the direction from the marker to the center.
        canvas.rotate(mAngle, mOvalRectF.centerX(), mOvalRectF.centerY());
        canvas.drawOval(mOvalRectF, mPaint);
        canvas.drawOval(mOvalRectF, mStrokePaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; on release or cancel the marker is hidden and
        // notifyUp runs whatever the detector returned.
        boolean ret = mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mCanDraw = false;
                invalidate();
                notifyUp();
                break;
        }
        return ret;
    }

    /**
     * Stores the fixed center and the marker start, then clamps and lays out the oval; only the
     * first call shows the marker and schedules its hide.
     */
    public void setPosition(float centerX, float centerY, float drawCenterX, float drawCenterY) {
        mCenterX = centerX;
        mCenterY = centerY;

        mCurrentX = drawCenterX;
        mCurrentY = drawCenterY;
        refreshPosition();
        if (!mInitShow) {
            mCanDraw = true;
            mInitShow = true;
            invalidate();
            postDelayed(mDismissRunnable, DISMISS_TIME);
        }
    }

    public void setImageDisplayRect(RectF displayRect) {
        mAvailableRect.set(displayRect);
        // The drag limit is 35% of the shorter side, for example a 1000 by 800 rect gives 800 *
        // 0.7 / 2 = 280; setAvailableArea, also run from onSizeChanged, replaces the rect but
        // leaves this limit unchanged.
        mMaxDrawRadius = Math.min(mAvailableRect.width(), mAvailableRect.height()) * 0.7f / 2;
    }


    private void refreshPosition() {
        float currentRadius = getDistance(mCenterX, mCenterY, mCurrentX, mCurrentY);
        if(currentRadius > mMaxDrawRadius) {
            // The point (center - limit, center) is rotated about the center by the angle of the
            // marker-to-center vector, which places it at the limit on the marker's side: center
            // (100,100), marker (100,300), limit 150 gives -90 degrees and maps (-50,100) to
            // (100,250).
            double tempAngle = Math.atan2(mCenterY - mCurrentY, mCenterX - mCurrentX);
            tempAngle = Math.toDegrees(tempAngle);

            mPoint[0] = mCenterX - mMaxDrawRadius;
            mPoint[1] = mCenterY;

            mMatrix.reset();
            mMatrix.postRotate((float) tempAngle, mCenterX, mCenterY);
            mMatrix.mapPoints(mPoint);

            mCurrentX = mPoint[0];
            mCurrentY = mPoint[1];
        }
        currentRadius = getDistance(mCenterX, mCenterY, mCurrentX, mCurrentY);

        mAngle = getAngle(mCenterX, mCenterY, mCurrentX, mCurrentY);

        // The width shrinks linearly with distance and is floored at 0: mRadius 40, mSphereRadius
        // 200, distance 100 gives a half width of 20 against a half height of 40.
        float temp = mRadius - (currentRadius / mSphereRadius) * mRadius;
        float originWidth = mRadius;
        float originHeight = mRadius;
        float currentWidth = temp < 0 ? 0 : temp;
        mOvalRectF.set(mCurrentX - currentWidth, mCurrentY - originHeight , mCurrentX + currentWidth, mCurrentY + originHeight);
    }

    private OnPositionChangeListener mPositionChangeListener;

    private void notifyPositionChange(float currentX, float currentY) {
        if (mPositionChangeListener != null) {
            mPositionChangeListener.onPositionChange(currentX, currentY);
        }
    }

    private void notifyDown() {
        if (mPositionChangeListener != null) {
            mPositionChangeListener.onDown();
        }
    }

    private void notifyUp() {
        if (mPositionChangeListener != null) {
            mPositionChangeListener.onUp();
        }
    }

    public void setPositionChangeListener(OnPositionChangeListener positionChangeListener) {
        mPositionChangeListener = positionChangeListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The clip area falls back to the whole view on every size change.
        setAvailableArea(0, 0, w, h);
    }

    public void setAvailableArea(float left, float top, float width, float height) {
        mAvailableRect.set(left, top, left + width, top + height);
    }

    public interface OnPositionChangeListener {
        void onPositionChange(float currentX, float currentY);

        void onDown();

        void onUp();
    }


    public static float getDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    /**
     * Returns degrees in [0, 360) of the vector from the target to the center; a target directly
     * left of the center gives 0, and one directly above it (smaller y) gives 90.
     */
    public static float getAngle(float fCenterX, float fCenterY, float fTagX, float fTagY){
        double angle = Math.atan2(fCenterY - fTagY, fCenterX - fTagX);
        angle = (Math.toDegrees(angle) + 360) % 360;
        return (float)angle;
    }
}

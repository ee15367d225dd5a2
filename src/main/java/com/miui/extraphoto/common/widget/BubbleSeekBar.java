/*
 * Draws a horizontal slider as a faint track line between two inset ends, a white line up to the
 * current progress and a white thumb circle sized from the view height. On touch, the finger's x
 * is mapped linearly onto 0..mMaxProgress and clamped, and the listener hears start, whole-number
 * changes and stop in that order. At touch down the parent is told not to intercept, so a
 * scrolling container cannot take over the drag.
 */
package com.miui.extraphoto.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A horizontal slider from 0 to the maximum progress; the track leaves an empty part at each end,
 * and the thumb follows the finger.
 */
public class BubbleSeekBar extends View {

    public interface ProgressListener {
        void onStartTrackingTouch(BubbleSeekBar seekBar);

        void onProgressChanged(BubbleSeekBar seekBar, int progress);

        void onStopTrackingTouch(BubbleSeekBar seekBar);
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mMaxProgress = 100;
    /**
     * Kept as a float so the thumb follows the finger smoothly, while listeners only ever see the
     * truncated int.
     */
    private float mCurrentProgress;
    /**
     * Blank inset in pixels at each end of the track, inside the padding; only updateWidth sets
     * it.
     */
    private int mEmptyProgressWidth;
    private ProgressListener mProgressListener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The track is white at alpha 77 of 255, about 30%; both lines are 2 dp wide.
        mTrackPaint.setColor(Color.argb(77, 255, 255, 255));
        mTrackPaint.setStrokeWidth(2 * density);
        mProgressPaint.setColor(Color.WHITE);
        mProgressPaint.setStrokeWidth(2 * density);
    }

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public float getCurrentProgress() {
        return mCurrentProgress;
    }

    public void setCurrentProgress(float progress) {
        // Clamped to 0..mMaxProgress, so with the default maximum -5 becomes 0 and 130 becomes
        // 100.
        mCurrentProgress = Math.max(0, Math.min(progress, mMaxProgress));
        invalidate();
    }

    /**
     * width is the bar's whole width, emptyProgressWidth the part at each end the track leaves out.
     */
    public void updateWidth(int width, int emptyProgressWidth) {
        mEmptyProgressWidth = emptyProgressWidth;
        ViewGroup.LayoutParams params = getLayoutParams();
        // The width is applied only when the view already has layout params; otherwise only the
        // inset changes.
        if (params != null) {
            params.width = width;
            setLayoutParams(params);
        }
        invalidate();
    }

    private float trackStart() {
        return getPaddingLeft() + mEmptyProgressWidth;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - mEmptyProgressWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = trackStart();
        float end = trackEnd();
        // Nothing is drawn when padding and insets leave no track, for example at width 0 before
        // layout.
        if (end <= start) {
            return;
        }
        float y = getHeight() / 2f;
        // With start 20, end 220 and progress 25 of 100, the thumb sits at x = 20 + 200 × 0.25 =
        // 70.
        float x = start + (end - start) * mCurrentProgress / mMaxProgress;
        canvas.drawLine(start, y, end, y, mTrackPaint);
        canvas.drawLine(start, y, x, y, mProgressPaint);
        // The thumb radius is a quarter of the height, so its diameter is half the view height.
        canvas.drawCircle(x, y, getHeight() / 4f, mProgressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mProgressListener != null) {
                    mProgressListener.onStartTrackingTouch(this);
                }
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before stop is reported, so onStopTrackingTouch
                // sees the last progress.
                trackTouch(event.getX());
                if (mProgressListener != null) {
                    mProgressListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return true;
        }
    }

    private void trackTouch(float x) {
        float start = trackStart();
        float end = trackEnd();
        if (end <= start) {
            return;
        }
        // Only a change in the integer part is reported: 42.1 to 42.9 sends nothing, while 42.9 to
        // 43.0 sends 43.
        int old = (int) mCurrentProgress;
        // A touch left of start or right of end clamps to 0 or the maximum through
        // setCurrentProgress.
        setCurrentProgress((x - start) / (end - start) * mMaxProgress);
        if (mProgressListener != null && (int) mCurrentProgress != old) {
            mProgressListener.onProgressChanged(this, (int) mCurrentProgress);
        }
    }
}

/*
 * Draws either the display bitmap or the original bitmap through the BitmapGestureParamsHolder's
 * two matrices: the bitmap matrix first, then the canvas matrix that pinch and scroll change. The
 * holder is given the bitmap size and the view size, and it reports matrix changes back through
 * ParamsChangeListener, which only redraws. Touches go to a scale detector and, while no pinch is
 * in progress, to a gesture detector; each gesture goes to the feature listener when one takes it
 * and otherwise zooms or pans the canvas. Subclasses draw extra content on top through drawChild.
 */
package com.miui.extraphoto.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.miui.extraphoto.common.view.BitmapGestureParamsHolder;
import com.miui.extraphoto.common.view.ScaleGestureDetector;
import com.miui.extraphoto.common.view.SensitiveScaleGestureDetector;

/**
 * Shows a bitmap fitted in the view; two fingers zoom and pan it. A feature listener, when set,
 * gets the one-finger gestures (and the pinch, if its onScaleBegin takes it).
 */
public class BitmapGestureView extends View implements BitmapGestureParamsHolder.ParamsChangeListener {

    public interface FeatureGesListener {
        boolean onDown(MotionEvent event);

        boolean onScaleBegin(ScaleGestureDetector detector);

        boolean onScale(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);

        void onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY);

        void onSingleTapUp(MotionEvent event);

        void onActionUp(float x, float y);
    }

    /**
     * When true, onDraw shows mOriginBitmap in place of mDisplayBitmap, using the same matrices,
     * although only the display bitmap's size is ever passed to the holder.
     */
    protected boolean mDrawOrigin;
    protected Bitmap mOriginBitmap;
    protected Bitmap mDisplayBitmap;
    protected final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    protected final BitmapGestureParamsHolder mBitmapGestureParamsHolder;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private FeatureGesListener mFeatureGesListener;
    /**
     * Set at the start of each pinch from the feature listener's answer and kept for the whole
     * pinch, so onScale and onScaleEnd go to whichever side onScaleBegin chose.
     */
    private boolean mFeatureScaling;

    public BitmapGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBitmapGestureParamsHolder = new BitmapGestureParamsHolder(this, this);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleGestureDetector = new SensitiveScaleGestureDetector(context, new ScaleListener());
    }

    public void setFeatureGestureListener(FeatureGesListener listener) {
        mFeatureGesListener = listener;
    }

    /**
     * Only a non-null bitmap updates the holder's bitmap size; null clears the picture but leaves
     * the last size in place.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mDisplayBitmap = bitmap;
        if (bitmap != null) {
            mBitmapGestureParamsHolder.setBitmapSize(bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    public void setOriginBitmap(Bitmap bitmap) {
        mOriginBitmap = bitmap;
        invalidate();
    }

    /**
     * The origin is set first and the display bitmap second, so the holder gets the size of this
     * bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        setOriginBitmap(bitmap);
        setImageBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return mDisplayBitmap;
    }

    public void drawOrigin(boolean drawOrigin) {
        mDrawOrigin = drawOrigin;
        invalidate();
    }

    /**
     * Only drops the references, with no recycle and no invalidate; onDraw then finds null at its
     * next run and draws nothing.
     */
    public void release() {
        mOriginBitmap = null;
        mDisplayBitmap = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBitmapGestureParamsHolder.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = mDrawOrigin ? mOriginBitmap : mDisplayBitmap;
        // A recycled bitmap is skipped because Canvas throws when asked to draw one.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        // The canvas matrix is concatenated first and the bitmap matrix is passed to drawBitmap,
        // so each bitmap point goes through the bitmap matrix and then through the zoom and pan.
        canvas.concat(mBitmapGestureParamsHolder.mCanvasMatrix);
        canvas.drawBitmap(bitmap, mBitmapGestureParamsHolder.mBitmapToDisplayMatrix, mBitmapPaint);
        canvas.restore();
        // Runs after restore, so whatever a subclass draws is not affected by the canvas zoom or
        // pan.
        drawChild(canvas);
    }

    protected void drawChild(Canvas canvas) {
    }

    @Override
    public void onBitmapMatrixChanged() {
        invalidate();
    }

    @Override
    public void onCanvasMatrixChange() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        // While a pinch is in progress the gesture detector sees no events, so the fingers of a
        // pinch do not also scroll or tap.
        if (!mScaleGestureDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // Every lift or cancel reaches the feature listener, even one that ends a pinch, with the
        // position of the event's first pointer.
        if (mFeatureGesListener != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            mFeatureGesListener.onActionUp(event.getX(), event.getY());
        }
        // Always consumes the event, which keeps the rest of the gesture coming to this view.
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return mFeatureGesListener == null || mFeatureGesListener.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // One-finger scrolls go to the feature listener when it is set; any other scroll pans
            // the canvas only while it is zoomed past 1, and the distances are negated because
            // GestureDetector reports the previous position minus the current one.
            if (mFeatureGesListener != null && e2.getPointerCount() == 1) {
                mFeatureGesListener.onScroll(e1, e2, distanceX, distanceY);
            } else if (mBitmapGestureParamsHolder.getCanvasScale() > 1f) {
                mBitmapGestureParamsHolder.translateCanvas(-distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mFeatureGesListener != null) {
                mFeatureGesListener.onSingleTapUp(e);
            }
            return true;
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mFeatureScaling = mFeatureGesListener != null && mFeatureGesListener.onScaleBegin(detector);
            // Returns true in both cases, so the detector carries on with the pinch whichever side
            // handles it.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mFeatureScaling) {
                return mFeatureGesListener.onScale(detector);
            }
            mBitmapGestureParamsHolder.scaleCanvas(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mFeatureScaling) {
                mFeatureGesListener.onScaleEnd(detector);
            } else if (mBitmapGestureParamsHolder.getCanvasScale() <= 1f) {
                mBitmapGestureParamsHolder.resetCanvas();
            }
        }
    }
}

/*
 * onSizeChanged sets the padded display rectangle and clears the zoom, and setBitmapSize sets the
 * bitmap rectangle; both recompute the fit through updateBitmapMatrix. Gesture code changes only
 * the canvas matrix, through methods that each call the listener. getMatrix combines the two
 * matrices for drawing and hit testing.
 */
package com.miui.extraphoto.common.view;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The geometry of a bitmap shown in a view: the bitmap fits centred in the view's padded area
 * (mBitmapToDisplayMatrix, mBitmapDisplayRect), and the user's zoom and pan come on top
 * (mCanvasMatrix).
 */
public class BitmapGestureParamsHolder {

    public interface ParamsChangeListener {
        void onBitmapMatrixChanged();

        void onCanvasMatrixChange();
    }

    public final RectF mBitmapRect = new RectF();
    public final RectF mDisplayRect = new RectF();
    public final RectF mBitmapDisplayRect = new RectF();
    public final Matrix mBitmapToDisplayMatrix = new Matrix();
    public final Matrix mCanvasMatrix = new Matrix();

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final View mView;
    private final ParamsChangeListener mListener;

    public BitmapGestureParamsHolder(View view, ParamsChangeListener listener) {
        mView = view;
        mListener = listener;
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mDisplayRect.set(mView.getPaddingLeft(), mView.getPaddingTop(),
                w - mView.getPaddingRight(), h - mView.getPaddingBottom());
        mCanvasMatrix.reset();
        updateBitmapMatrix();
    }

    public void setBitmapSize(int width, int height) {
        mBitmapRect.set(0, 0, width, height);
        updateBitmapMatrix();
    }

    private void updateBitmapMatrix() {
        if (mBitmapRect.isEmpty() || mDisplayRect.isEmpty()) {
            // Until both sizes are known the fit is identity, and the listener still hears of the
            // change.
            mBitmapToDisplayMatrix.reset();
        } else {
            // A 2000 x 1000 bitmap in a 1000 x 1000 area scales by 0.5 and lands at (0, 250, 1000,
            // 750).
            mBitmapToDisplayMatrix.setRectToRect(mBitmapRect, mDisplayRect, Matrix.ScaleToFit.CENTER);
        }
        mBitmapToDisplayMatrix.mapRect(mBitmapDisplayRect, mBitmapRect);
        mListener.onBitmapMatrixChanged();
    }

    /**
     * Bitmap coordinates to view coordinates, zoom included.
     */
    public Matrix getMatrix() {
        mMatrix.set(mBitmapToDisplayMatrix);
        // postConcat applies the canvas matrix after the fit, so zoom and pan work in view
        // coordinates. The returned matrix is one reused instance, so a caller that keeps it must
        // copy it.
        mMatrix.postConcat(mCanvasMatrix);
        return mMatrix;
    }

    public void convertPointToBitmapCoordinate(MotionEvent event, float[] point) {
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted, invert leaves inverse at identity, and the point stays
        // in view coordinates.
        getMatrix().invert(inverse);
        point[0] = event.getX();
        point[1] = event.getY();
        inverse.mapPoints(point);
    }

    public float getCanvasScale() {
        mCanvasMatrix.getValues(mValues);
        // MSCALE_X equals the zoom only because the canvas matrix gets nothing but uniform scales
        // and translations.
        return mValues[Matrix.MSCALE_X];
    }

    public void scaleCanvas(float scale, float focusX, float focusY) {
        mCanvasMatrix.postScale(scale, scale, focusX, focusY);
        mListener.onCanvasMatrixChange();
    }

    public void translateCanvas(float dx, float dy) {
        mCanvasMatrix.postTranslate(dx, dy);
        mListener.onCanvasMatrixChange();
    }

    public void resetCanvas() {
        mCanvasMatrix.reset();
        mListener.onCanvasMatrixChange();
    }
}

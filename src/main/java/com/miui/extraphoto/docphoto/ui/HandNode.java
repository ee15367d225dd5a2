/*
 * Base for touch-drawn strokes. receivePosition stores the first point as the start and each later
 * one as the latest end, then passes every point to the subclass with a first-point flag. init
 * runs inside this constructor, before subclass field initializers.
 */
package com.miui.extraphoto.docphoto.ui;

import android.graphics.Matrix;
import android.graphics.PointF;

public abstract class HandNode extends BaseDrawNode {

    protected PointF mStartPoint = new PointF();
    protected PointF mEndPoint = new PointF();
    private boolean mIsInit = false;

    protected Matrix mBitmapDisplayMatrix = new Matrix();

    public HandNode() {
        init();
    }

    /**
     * Keeps the given matrix object itself, not a copy.
     */
    public void setImageDisplayMatrix(Matrix matrix) {
        mBitmapDisplayMatrix = matrix;
    }

    public void receivePosition(float x, float y) {
        if (!mIsInit) {
            mStartPoint.set(x, y);
            mIsInit = true;
            onReceivePosition(x, y, true);
            return;
        }
        mEndPoint.set(x, y);
        onReceivePosition(x, y, false);
    }

    protected abstract void init();

    protected abstract void onReceivePosition(float x, float y, boolean first);

    public abstract void setPaintSize(float size);

}

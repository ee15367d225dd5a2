/*
 * Maps points between processed-bitmap coordinates and view coordinates for refocus.
 * attachCoordinateInfo must run first: it builds a bitmap-to-view matrix from view size,
 * processing size, depth orientation and mirror flag, plus its inverse. The conversion methods
 * overwrite interleaved x,y arrays in place.
 */
package com.miui.extraphoto.refocus.manager;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.refocus.CoordinateProvider;
import com.miui.extraphoto.refocus.PhotoInfoProvider;

public class CoordinateManager implements CoordinateProvider {
    private RectF mViewRect = new RectF();
    private RectF mImageRect = new RectF();
    private RectF mImageDisplayRect = new RectF();
    private float mDegree;
    private boolean mMirror = false;
    private Matrix mBitmapToViewMatrix = new Matrix();
    private Matrix mViewToBitmapMatrix = new Matrix();

    public void attachCoordinateInfo(View imageView, PhotoInfoProvider refocusInfoProvider) {
        mViewRect.set(0, 0, imageView.getWidth(), imageView.getHeight());
        mImageRect.set(0, 0, refocusInfoProvider.getProcessWidth(), refocusInfoProvider.getProcessHeight());
        mDegree = ImageUtils.getDegreeByOrientation(refocusInfoProvider.getDepthDataOrientation());
        mMirror = refocusInfoProvider.isMirror();
        mBitmapToViewMatrix.reset();
        mBitmapToViewMatrix.reset();

        Matrix matrix = new Matrix();
        matrix.postRotate(mDegree);
        // Rotation about the origin gives the rotated bounds, e.g. 4000x3000 at 90 degrees becomes
        // 3000 wide and 4000 tall.
        matrix.mapRect(mImageDisplayRect, mImageRect);
        // CENTER keeps aspect ratio, fitting those bounds inside the view and centering them.
        mBitmapToViewMatrix.setRectToRect(mImageDisplayRect, mViewRect, Matrix.ScaleToFit.CENTER);
        mBitmapToViewMatrix.mapRect(mImageDisplayRect);
        // Applies rotation to bitmap points before the fit.
        mBitmapToViewMatrix.preConcat(matrix);
        if (mMirror) {
            // Flips about the displayed image's center so it stays in place.
            mBitmapToViewMatrix.postScale(-1, 1, mImageDisplayRect.centerX(), mImageDisplayRect.centerY());
        }
        // If the matrix is singular, invert returns false and leaves the old inverse.
        mBitmapToViewMatrix.invert(mViewToBitmapMatrix);
    }

    @Override
    public void convertPointFromBitmapToView(float[] points) {
        this.mBitmapToViewMatrix.mapPoints(points);
    }

    @Override
    public void convertPointFromViewToBitmap(float[] points) {
        this.mViewToBitmapMatrix.mapPoints(points);
    }

    @Override
    public void getImageDisplayRect(RectF out) {
        out.set(mImageDisplayRect);
    }
}

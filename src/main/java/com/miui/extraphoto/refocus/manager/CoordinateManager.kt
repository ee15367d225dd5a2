/*
 * Builds a matrix that maps process-size image coordinates into the view: rotated by the
 * depth-data orientation, fitted and centred, and optionally mirrored. It also keeps the inverse
 * for mapping touch points back to the image. attachCoordinateInfo must run before
 * convertPointFromViewToBitmap; until then both matrices are identity.
 */
package com.miui.extraphoto.refocus.manager

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.miui.extraphoto.common.utils.ImageUtils
import com.miui.extraphoto.refocus.IPhotoInfoProvider

class CoordinateManager {

    private val mViewRect = RectF()
    private val mImageRect = RectF()
    private val mImageDisplayRect = RectF()

    private val mBitmapToViewMatrix = Matrix()
    private val mViewToBitmapMatrix = Matrix()

    private var mMirror: Boolean = false
    private var mDegree: Float = 0f

    private val mTempPoint = FloatArray(2)

    fun attachCoordinateInfo(width: Int, height: Int, photoInfoProvider: IPhotoInfoProvider) {
        mViewRect.set(0f, 0f, width.toFloat(), height.toFloat())
        mImageRect.set(0f, 0f, photoInfoProvider.processWidth.toFloat(), photoInfoProvider.processHeight.toFloat())
        mDegree = ImageUtils.getDegreeByOrientation(photoInfoProvider.depthDataOrientation).toFloat()
        mMirror = photoInfoProvider.isMirror
        // 1.旋转变换
        mBitmapToViewMatrix.reset()
        val rotateMatrix = Matrix()
        rotateMatrix.postRotate(mDegree)
        // Rotation is about the origin, so a 1000x750 image at 90 degrees yields the rect (-750,
        // 0, 0, 1000).
        rotateMatrix.mapRect(mImageDisplayRect, mImageRect)
        // 2.缩放变换
        mBitmapToViewMatrix.setRectToRect(mImageDisplayRect, mViewRect, Matrix.ScaleToFit.CENTER)
        // The rect now holds the fitted image area in view coordinates, and its centre is the axis
        // for the mirror step.
        mBitmapToViewMatrix.mapRect(mImageDisplayRect)
        // 3. 先旋转，再缩放
        mBitmapToViewMatrix.preConcat(rotateMatrix)
        // 4. 水平方向镜像
        if (mMirror) {
            mBitmapToViewMatrix.postScale(-1f, 1f, mImageDisplayRect.centerX(), mImageDisplayRect.centerY())
        }
        // If the matrix is singular, for example for a zero-size view or image, invert returns
        // false and leaves mViewToBitmapMatrix unchanged.
        mBitmapToViewMatrix.invert(mViewToBitmapMatrix)
    }

    fun convertPointFromViewToBitmap(pointF: PointF) {
        mTempPoint[0] = pointF.x
        mTempPoint[1] = pointF.y
        mViewToBitmapMatrix.mapPoints(mTempPoint)
        pointF.x = mTempPoint[0]
        pointF.y = mTempPoint[1]
    }
}

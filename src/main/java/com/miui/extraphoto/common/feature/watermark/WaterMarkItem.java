/*
 * Base for watermark overlays drawn with OpenGL: each item owns a bitmap, optional layout data,
 * its rect on the drawing surface, vertex and texture coordinate arrays, and a GL texture id.
 * Subclasses compute placement in generatePosition, usually through processWaterMarkRect. That
 * method lets them place the mark in an upright frame via onResolveWaterMarkPosition and maps the
 * result back onto the surface.
 */
package com.miui.extraphoto.common.feature.watermark;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.miui.extraphoto.common.utils.ImageUtils;

public abstract class WaterMarkItem {
    final Bitmap mWaterMarkBitmap;
    final WaterMarkPosition mWaterMarkPosition;
    final RectF mWaterMarkRect = new RectF();
    /**
     * Filled from mWaterMarkRect by subclasses through TextureUtils.configGLPositionByRect.
     */
    final float[] mWaterMarkPositions = new float[8];
    final float[] mWaterMarkTextureCood = new float[8];
    /**
     * -1 means no texture has been assigned, and release skips deletion in that case.
     */
    int mTextureId = -1;

    WaterMarkItem(Bitmap bitmap, WaterMarkPosition position) {
        mWaterMarkBitmap = bitmap;
        mWaterMarkPosition = position;
    }

    public Bitmap getWaterMarkBitmap() {
        return mWaterMarkBitmap;
    }

    public WaterMarkPosition getWaterMarkPosition() {
        return mWaterMarkPosition;
    }

    public RectF getWaterMarkRect() {
        return mWaterMarkRect;
    }

    /**
     * Deletes the GL texture, so it has to run on a thread where the owning GL context is current.
     */
    void release() {
        if (mTextureId == -1) {
            return;
        }
        final int[] buffer = new int[1];
        buffer[0] = mTextureId;
        GLES20.glDeleteTextures(1, buffer, 0);
    }

    void processWaterMarkRect(RectF waterMarkRect, RectF imageRect, float width, float height, float margin, float bottom, int orientation) {
        RectF srcRectF = new RectF();
        Matrix orientationMatrix = new Matrix();
        Matrix gravityMatrix = new Matrix();
        // Rotate the surface rect about its centre by the orientation's degree, then shift it so
        // its bounds start at the origin. If that degree is 90, a 1000 x 500 rect maps to (250,
        // -250, 750, 750) and after the shift to (0, 0, 500, 1000), an upright frame.
        orientationMatrix.postRotate(ImageUtils.getDegreeByOrientation(orientation), imageRect.centerX(), imageRect.centerY());
        orientationMatrix.mapRect(srcRectF, imageRect);
        orientationMatrix.postTranslate(-srcRectF.left, -srcRectF.top);
        orientationMatrix.mapRect(srcRectF, imageRect);

        // The subclass places the mark within that upright frame.
        onResolveWaterMarkPosition(waterMarkRect, srcRectF, width, height, margin, bottom);

        // The inverse of the rotate-and-shift carries the placed rect back into surface
        // coordinates; a rotation plus a translation can always be inverted.
        orientationMatrix.invert(gravityMatrix);
        gravityMatrix.mapRect(waterMarkRect);
    }

    /**
     * 计算水印位置信息
     *
     * @param surfaceWidth  OpenGL 的宽
     * @param surfaceHeight OpenGL 的高
     * @param imageWidth    图片的宽度
     * @param imageHeight   图片的高度
     * @param orientation   方向角
     */
    abstract void generatePosition(int surfaceWidth, int surfaceHeight, int imageWidth, int imageHeight, int orientation);

    /**
     * Resolve the watermark position here
     *
     * @param outRect     receives the watermark rect
     * @param targetRect  target rect
     * @param tipWidth    watermark width
     * @param tipHeight   watermark height
     * @param leftMargin  horizontal margin
     * @param rightMargin vertical margin
     */
    abstract void onResolveWaterMarkPosition(RectF outRect,
                                             RectF targetRect,
                                             float tipWidth,
                                             float tipHeight,
                                             float leftMargin,
                                             float rightMargin);
}

/*
 * Displays one bitmap, fitted and centered inside the padded view area, and animates 90-degree
 * turns of it. Two matrices work together. mBitmapToCanvas maps bitmap pixels to view coordinates
 * and holds every finished rotation. mGlobalMatrix is concatenated onto the canvas in onDraw and
 * carries only the rotation and scale in progress; when an animation ends it is folded into
 * mBitmapToCanvas and mBitmapDisplayBounds and then reset. mBitmapDisplayBounds records where the
 * image sits on screen and supplies the pivot and size for the next turn. mCanvasBounds is first
 * filled in onSizeChanged, which refits any bitmap already set.
 */
package com.miui.extraphoto.docphoto.ui;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class EditorView extends View {

    /**
     * Padded drawing area in view coordinates; the image is fitted into it, and its width and
     * height cap the scale applied after a rotation.
     */
    protected RectF mCanvasBounds = new RectF();
    /**
     * Bitmap size as a rect at the origin; only right and bottom are ever written.
     */
    protected RectF mBitmapBounds = new RectF();
    /**
     * Where the image currently lands on screen, after fitting and every finished rotation.
     */
    protected RectF mBitmapDisplayBounds = new RectF();
    protected Matrix mBitmapToCanvas = new Matrix();
    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.DITHER_FLAG
            | Paint.FILTER_BITMAP_FLAG);   //画笔
    protected Bitmap mBitmap;

    private OnRotateListener mOnRotateListener;

    /**
     * True while a rotation animation runs; rotateImage ignores new requests until the end or
     * cancel callback clears it.
     */
    private boolean isRotating = false;

    /**
     * Scratch matrix and rect, used only to measure rotated display bounds when computing a fit
     * scale.
     */
    private Matrix mMatrix = new Matrix();
    private RectF mRect = new RectF();

    /**
     * mRotateDegree is the accumulated rotation reported to callers; mOriginRotateDegree is the
     * starting rotation that resetMatrix applies each time it refits the image.
     */
    private int mRotateDegree, mOriginRotateDegree;

    private PropertyValuesHolder mRotateValues, mScaleValues;//属性值持有者，动画

    private ValueAnimator mCanvasAnimator;

    protected Matrix mGlobalMatrix = new Matrix();//旋转缩放矩阵

    public EditorView(Context context) {
        super(context);
        setBackground(null);
    }

    /**
     * Replaces the image and refits it at once against the current canvas bounds; a null bitmap
     * leaves zero-size bounds and nothing is drawn.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (mBitmap == null) {
            mBitmapBounds.right = 0f;
            mBitmapBounds.bottom = 0f;
        } else {
            mBitmapBounds.right = mBitmap.getWidth();
            mBitmapBounds.bottom = mBitmap.getHeight();
        }
        resetMatrix();
        invalidate();
    }

    /**
     * Sets both the reported and the starting rotation. It reaches the image only at the next
     * resetMatrix, through setImageBitmap or the first onSizeChanged, so call it before those.
     */
    public void setRotateDegree(int degree) {
        mRotateDegree = mOriginRotateDegree = degree;
    }

    public int getRotateDegree() {
        return mRotateDegree;
    }

    /**
     * Returns the live matrix, so a caller that keeps it also sees later rotations.
     */
    public Matrix getImageMatrix() {
        return mBitmapToCanvas;
    }

    public Matrix getGlobalMatrix() {
        return mGlobalMatrix;
    }

    public RectF getBounds() {
        return mCanvasBounds;
    }

    public RectF getDisplayBounds() {
        return mBitmapDisplayBounds;
    }

    /**
     * Refits the bitmap into mCanvasBounds, then applies mOriginRotateDegree. For a rotation, the
     * fitted bounds are turned about their center and shrunk until the turned rect fits the
     * canvas. Example: an 800x600 display in an 800x600 canvas at 90 degrees becomes 600x800,
     * giving scale min(800/600, 600/800) = 0.75.
     */
    protected void resetMatrix() {
        mBitmapToCanvas.setRectToRect(mBitmapBounds, mCanvasBounds, Matrix.ScaleToFit.CENTER);//将图片区域居中缩放到画布区域
        mBitmapDisplayBounds.set(mBitmapBounds);
        mBitmapToCanvas.mapRect(mBitmapDisplayBounds, mBitmapBounds);//计算图片在画布上的显示区域
        if (mOriginRotateDegree != 0 && !getDisplayBounds().isEmpty()) {
            final RectF bounds = getDisplayBounds();
            mMatrix.setRotate(mOriginRotateDegree, bounds.centerX(), bounds.centerY());//旋转角度以及旋转中心，矩阵赋值
            mMatrix.mapRect(mRect, bounds);//旋转后的显示区域
            final float maxScale = Math.min(getBounds().width() / mRect.width(),
                    getBounds().height() / mRect.height());//旋转后适应画布的缩放比例
            mGlobalMatrix.setRotate(mOriginRotateDegree, bounds.centerX(), bounds.centerY());//计算转换全局矩阵
            mGlobalMatrix.postScale(maxScale, maxScale, bounds.centerX(), bounds.centerY());//全局矩阵应用缩放，先旋转后缩放
            getImageMatrix().postConcat(mGlobalMatrix);//拼接所有矩阵（旋转与缩放）
            mGlobalMatrix.mapRect(getDisplayBounds());//应用的矩阵更新DisplayBounds
            // The rotation now lives in mBitmapToCanvas; clearing the global matrix keeps onDraw's
            // canvas concat from applying it a second time.
            mGlobalMatrix.reset();
        }
    }

    /**
     * When both dimensions are AT_MOST, the looser side is shrunk so the view matches the bitmap's
     * aspect ratio, with padding left out. Example: a 1000x1000 limit and a 2000x1000 bitmap give
     * scales 0.5 and 1.0, so height becomes 1000 * 0.5 / 1.0 = 500. Otherwise the view asks for
     * bitmap size plus padding, at least the suggested minimum, resolved against both specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            if (mBitmap != null) {
                //按图片宽高比缩小宽或高，使尺寸与图片比例一致
                float mBitmapWidthScale = (float) widthSize / mBitmap.getWidth();
                float mBitmapHeightScale = (float) heightSize / mBitmap.getHeight();
                if (mBitmapWidthScale > mBitmapHeightScale) {
                    widthSize = (int) (widthSize * mBitmapHeightScale / mBitmapWidthScale);
                } else {
                    heightSize = (int) (heightSize * mBitmapWidthScale / mBitmapHeightScale);
                }
            }
            setMeasuredDimension(widthSize, heightSize);
        } else {
            int w = getPaddingLeft() + getPaddingRight();
            int h = getPaddingTop() + getPaddingBottom();
            if (mBitmap != null) {
                w += mBitmap.getWidth();
                h += mBitmap.getHeight();
            }
            w = Math.max(w, getSuggestedMinimumWidth());
            h = Math.max(h, getSuggestedMinimumHeight());
            setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, 0),
                    resolveSizeAndState(h, heightMeasureSpec, 0));
        }
    }

    /**
     * mGlobalMatrix is applied to the whole canvas, so a rotation in progress turns the image
     * about its displayed center without changing mBitmapToCanvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = canvas.getSaveCount();//记录画布状态
        canvas.concat(mGlobalMatrix);//应用全局矩阵
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, mBitmapToCanvas, mPaint);//绘制图片
        }
        canvas.restoreToCount(count);//恢复画布状态
    }

    /**
     * Recomputes the padded canvas area on every size change but refits the image only the first
     * time, while mCanvasBounds is still empty; later changes keep the existing image matrix and
     * display bounds.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // frame is a new empty Rect, so its top and bottom add zero and the area is just the view
        // size minus padding.
        final Rect frame = new Rect();
        final Rect bounds = frame;

        if (mCanvasBounds.isEmpty()) {
            mCanvasBounds.left = getPaddingLeft();
            mCanvasBounds.top = bounds.top + getPaddingTop();
            mCanvasBounds.right = w - getPaddingRight();
            mCanvasBounds.bottom = h - bounds.bottom - getPaddingBottom();
            resetMatrix();
        } else {
            final RectF bitmapBounds = new RectF();
            bitmapBounds.set(mCanvasBounds);

            mCanvasBounds.left = getPaddingLeft();
            mCanvasBounds.top = bounds.top + getPaddingTop();
            mCanvasBounds.right = w - getPaddingRight();
            mCanvasBounds.bottom = h - bounds.bottom - getPaddingBottom();
        }
        invalidate();//刷新View
    }

    /**
     * Starts a 200 ms animated quarter turn: direction 2 turns +90 degrees, 1 turns -90, and any
     * other value does nothing. The target scale makes the turned image fit the canvas. Example:
     * display bounds of 800x600 in a 1000x800 canvas turn to 600x800, giving min(1000/600,
     * 800/800) = 1. Requests made while a turn is running are dropped.
     */
    public void rotateImage(int direction) {
        if (isRotating) return;
        int rotateDegree = 0;

        if (direction == 2) {
            rotateDegree = 90;
            // Java's % keeps the sign, so turning left from 0 stores -90 rather than 270; stored
            // values stay between -270 and 270.
            mRotateDegree = (mRotateDegree + 90) % 360;
        } else if (direction == 1) {
            rotateDegree = -90;
            mRotateDegree = (mRotateDegree - 90) % 360;
        } else {
            return;
        }
        final RectF bounds = getDisplayBounds();
        mMatrix.setRotate(rotateDegree, bounds.centerX(), bounds.centerY());
        mMatrix.mapRect(mRect, bounds);
        final float maxScale = Math.min(getBounds().width() / mRect.width(),
                getBounds().height() / mRect.height());
        animRotate(rotateDegree, maxScale, 200, new OneShotAnimateListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                EditorView.this.isRotating = false;
                if (mOnRotateListener != null) {
                    mOnRotateListener.onRotateEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                EditorView.this.isRotating = false;
                if (mOnRotateListener != null) {
                    mOnRotateListener.onRotateEnd();
                }
            }
        }).start();
        // The flag and onRotateBegin follow start(); the end and cancel callbacks clear the flag
        // and report onRotateEnd.
        isRotating = true;
        if (mOnRotateListener != null) {
            mOnRotateListener.onRotateBegin();
        }
    }

    //actual animators.
    private Animator animRotate(int rotateDegree, float scale, long duration,
                                final OneShotAnimateListener listener) {
        // The animator and its two value holders are created once and reused; each call only
        // rewrites the duration and the 0-to-degree and 1-to-scale ranges. The update and base end
        // listeners are attached once, here, while the given listener is added on every call.
        if (mCanvasAnimator == null) {
            mCanvasAnimator = new ValueAnimator();
            mRotateValues = PropertyValuesHolder.ofFloat("rotate", 0, 0);
            mScaleValues = PropertyValuesHolder.ofFloat("scale", 0, 0);
            mCanvasAnimator.addUpdateListener(mRotateUpdateListener);
            mCanvasAnimator.addListener(mRotateListener);
            mCanvasAnimator.setInterpolator(new DecelerateInterpolator());
        }

        mCanvasAnimator.setDuration(duration);
        mRotateValues.setFloatValues(0, rotateDegree);
        mScaleValues.setFloatValues(1f, scale);
        mCanvasAnimator.setValues(mRotateValues, mScaleValues);
        if (listener != null) {
            mCanvasAnimator.addListener(listener);
        }
        return mCanvasAnimator;
    }

    /**
     * Each frame rebuilds mGlobalMatrix as a rotation followed by a scale about the display
     * center, so onDraw shows the image part way through the turn.
     */
    private ValueAnimator.AnimatorUpdateListener mRotateUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final RectF bounds = getDisplayBounds();
                    final float centerX = bounds.centerX();
                    final float centerY = bounds.centerY();
                    float scale = (float) animation.getAnimatedValue("scale");
                    float rotate = (float) animation.getAnimatedValue("rotate");
                    mGlobalMatrix.setRotate(rotate, centerX, centerY);
                    mGlobalMatrix.postScale(scale, scale, centerX, centerY);
                    invalidate();
                }
            };

    /**
     * At the end of a turn, the final frame's transform is folded into the image matrix and
     * display bounds and reported through onMatrixChanged, then mGlobalMatrix is reset so the next
     * turn starts from identity.
     */
    private Animator.AnimatorListener mRotateListener =
            new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    EditorView.this.getImageMatrix().postConcat(mGlobalMatrix);
                    mGlobalMatrix.mapRect(getDisplayBounds());
                    if (mOnRotateListener != null) {
                        mOnRotateListener.onMatrixChanged();
                    }
                    mGlobalMatrix.reset();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            };

    /**
     * Drops the bitmap reference, only when it is not already recycled, without recycling it, and
     * detaches the rotate listener.
     */
    public void release() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap = null;
        }
        mOnRotateListener = null;
    }

    public void setOnRotateListener(OnRotateListener listener) {
        mOnRotateListener = listener;
    }

    /**
     * Rotation callbacks: onRotateBegin after a turn starts, onMatrixChanged once its transform is
     * folded in, and onRotateEnd when it ends or is cancelled.
     */
    public interface OnRotateListener {
        void onRotateBegin();

        void onRotateEnd();

        void onMatrixChanged();
    }
}

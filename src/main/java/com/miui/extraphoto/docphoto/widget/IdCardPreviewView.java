/*
 * Displays a bitmap stretched inside a white rounded-corner panel that is sized to the largest
 * portrait A4-proportioned rectangle that fits the space offered. onMeasure works out that panel
 * size from the parent's specs, and onLayout then centers the view within the offered space plus a
 * horizontal margin. onDraw paints the panel into an offscreen layer and composites the bitmap
 * with SRC_IN, so the bitmap only shows inside the rounded shape.
 */
package com.miui.extraphoto.docphoto.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.miui.extraphoto.docphoto.R;

public class IdCardPreviewView extends View {
    private int mCornerRadius;
    private Paint mPaint;
    /**
     * SRC_IN keeps bitmap pixels only where the white panel was already drawn in the layer, which
     * trims the bitmap to the rounded corners.
     */
    private Paint mXferPaint;
    private RectF mViewBound;
    private Bitmap mBitmap;
    private Matrix mDrawMatrix;
    private int mWidth;
    private int mHeight;
    /**
     * mMaxWidth and mMaxHeight hold the space offered in the last measure pass, while mWidth and
     * mHeight hold the A4-fitted size inside it.
     */
    private int mMaxWidth;
    private int mMaxHeight;

    public IdCardPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Resources res = getResources();
        mCornerRadius = res.getDimensionPixelSize(R.dimen.doc_photo_idcard_white_panel_corner_radius);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mXferPaint = new Paint();
        mXferPaint.setAntiAlias(true);
        mXferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mViewBound = new RectF();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mViewBound.left = 0;
        mViewBound.top = 0;
        mViewBound.right = mWidth;
        mViewBound.bottom = mHeight;
        int marginHorizontal = getResources().getDimensionPixelSize(R.dimen.doc_photo_idcard_white_panel_margin_horizontal);
        // Centers the panel in the offered space, e.g. 1000x2000 offered with a 1000x1414 panel
        // gives a left of 0 plus the margin and a top of 293.
        int padding_left = (mMaxWidth - mWidth) / 2;
        int padding_top = (mMaxHeight - mHeight) / 2;
        int l1 = padding_left + marginHorizontal;
        setLeftTopRightBottom(l1, padding_top, l1 + getMeasuredWidth(), padding_top + getMeasuredHeight());
    }

    public void setImages(Bitmap bitmap) {
        mBitmap = bitmap;
        mDrawMatrix = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int boundWidth = MeasureSpec.getSize(widthMeasureSpec);
        int boundHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Recomputes only when the offered size differs from the last fitted size; otherwise the
        // size measured by super stays.
        if (boundWidth != mWidth || boundHeight != mHeight) {
            mMaxWidth = MeasureSpec.getSize(widthMeasureSpec);
            mMaxHeight = MeasureSpec.getSize(heightMeasureSpec);
            mWidth = mMaxWidth;
            mHeight = mMaxHeight;
            // Fit a portrait A4 page (210 x 297) into the available space
            float scale = (float) mMaxWidth / (float) mMaxHeight;
            float w_h_ratio = 210f / 297f;
            // A narrower space keeps the full width, e.g. 1000x2000 has a ratio of 0.5, below
            // 0.707, so the height becomes 1414. A wider space keeps the full height instead.
            if (scale < w_h_ratio) {
                mHeight = (int) (297f * mMaxWidth / 210f);
            } else {
                mWidth = (int) (210f * mMaxHeight / 297f);
            }
            Log.d("IdCardPreviewView", String.format("width :%d,height: %d", mWidth, mHeight));
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
        }
    }

    private Matrix computeMatrix(Bitmap bitmap, int width, int height) {
        Matrix matrix = new Matrix();
        // Scales each axis on its own, so the bitmap fills the view exactly even when that changes
        // its aspect ratio.
        matrix.postScale((float) width / (float) bitmap.getWidth(), (float) height / (float) bitmap.getHeight());
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layer bounds the SRC_IN blend to the panel, so the bitmap is composited only against
        // the rounded rectangle and not against whatever is already on the canvas.
        int saveCount = canvas.saveLayer(mViewBound, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(mViewBound, mCornerRadius, mCornerRadius, mPaint);
        if(mBitmap != null) {
            Matrix  matrix = computeMatrix(mBitmap, getWidth(), getHeight());
            mDrawMatrix = matrix;
            canvas.drawBitmap(mBitmap, matrix, mXferPaint);
        }
        canvas.restoreToCount(saveCount);
    }
}

/*
 * Draws the tick marks of a horizontal f-number slider and turns slide positions into tick
 * indices. HorizontalSlideView asks it for the count, widths, gaps and alignment, and calls draw
 * for each tick. As the position-select listener, it maps a position to an index and reports index
 * changes and touch down and up to a SelectChangeListener. Positions run from 0 at the first tick
 * to 1 at the last. The caller sets the count, default index, current index and enable flag, and
 * selection changes are ignored until setEnable(true).
 */
package com.miui.extraphoto.refocus.core.adjuest.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.miui.extraphoto.R;

public class ExtraSlideFNumberAdapter extends HorizontalSlideView.HorizontalDrawAdapter implements HorizontalSlideView.OnPositionSelectListener {
    private int mTextSize;
    private Drawable mCircleDrawable;
    private Paint mPaint;
    private float mLineHalfHeight;
    private int mLineWidth;
    private int mLineLineGap;
    private int mLineColorDefault;
    private int mLineColorDivider;
    private int mLineDefaultCircleGap;
    private SelectChangeListener mSelectChangeListener;

    private int mCurrentIndex = 0;
    private int mDefaultIndex = 0;
    private int mCount = 1;
    private boolean mEnable;

    public ExtraSlideFNumberAdapter(Context context) {
        initStyle(context);
    }

    private void initStyle(Context context) {
        TypedArray textTypedArray = context.obtainStyledAttributes(R.style.FNumberSingeTextItemTextStyle, new int[]{
                android.R.attr.textSize,
                android.R.attr.textColor,
        });
        mTextSize = textTypedArray.getDimensionPixelSize(textTypedArray.getIndex(0), mTextSize);
        // TypedArray is a pooled object, so it is recycled straight after the one read and must
        // not be touched afterwards.
        textTypedArray.recycle();

        Resources res = context.getResources();
        // Halved because each tick is drawn from -half to +half around the tick's own origin.
        mLineHalfHeight = res.getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_height) / 2f;
        mLineWidth = res.getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_width);
        mLineLineGap = res.getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_line_gap);
        mLineColorDefault = res.getColor(R.color.refocus_adjust_seek_bar_popup_line_color_default);
        mLineColorDivider = res.getColor(R.color.refocus_adjust_seek_bar_popup_line_color_divider);
        mLineDefaultCircleGap = res.getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_default_circle_gap);

        // circle drawable
        mCircleDrawable = res.getDrawable(R.drawable.circle);
        Rect cb = new Rect();
        int halfW = mCircleDrawable.getIntrinsicWidth() / 2;
        int halfH = mCircleDrawable.getIntrinsicHeight() / 2;
        // Centers the circle on the origin; for an intrinsic width of 25, halfW is 12 and the
        // bounds run from -12 to 13, so odd sizes keep their full width.
        cb.set(-halfW, -halfH, mCircleDrawable.getIntrinsicWidth() - halfW, mCircleDrawable.getIntrinsicHeight() - halfH);
        mCircleDrawable.setBounds(cb);

        mPaint = new Paint();
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setTextSize(mTextSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(int index, Canvas canvas, boolean isSelected) {
        int color = mLineColorDefault;
        // Every third tick (0, 3, 6, ...) gets the divider color, and the others keep the default
        // color.
        if (index % 3 == 0) {
            color = mLineColorDivider;
        }

        // The circle marks the default tick only while that tick isn't selected; the translate
        // lifts it by the gap, and restore returns the canvas so the line below is drawn at the
        // tick origin.
        if (index == mDefaultIndex && !isSelected) {
            canvas.save();
            canvas.translate(0, -mLineDefaultCircleGap);
            mCircleDrawable.draw(canvas);
            canvas.restore();
        }
        mPaint.setColor(color);
        canvas.drawLine(0, -mLineHalfHeight, 0, mLineHalfHeight, mPaint);
    }

    @Override
    public float measureWidth(int index) {
        return mLineWidth;
    }

    @Override
    public float measureGap(int index) {
        return mLineLineGap;
    }

    @Override
    public Paint.Align getAlign(int index) {
        return Paint.Align.CENTER;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void onPositionSelect(HorizontalSlideView view, float position) {
        // While disabled, position changes are dropped entirely and mCurrentIndex is not updated.
        if (!mEnable) {
            return;
        }

        int newIndex = mapPositionToIndex(position);
        // The listener receives the old and new index before mCurrentIndex changes. With a count
        // of 25, position 0.5 gives round(12.0) = 12 and 0.52 gives round(12.48) = 12, so the
        // second call fires nothing.
        if (newIndex != mCurrentIndex) {
            if (null != mSelectChangeListener) {
                mSelectChangeListener.onSelectChanged(mCurrentIndex, newIndex);
            }
            mCurrentIndex = newIndex;
        }
    }

    @Override
    public void onActionDown() {
        if (null != mSelectChangeListener) {
            mSelectChangeListener.onActionDown();
        }
    }

    @Override
    public void onActionUp() {
        if (null != mSelectChangeListener) {
            mSelectChangeListener.onActonUp();
        }
    }

    public float mapFNumberToPosition(int fIndex) {
        // Inverse of mapPositionToIndex: with a count of 25, index 6 maps to 6 / 24 = 0.25.
        return fIndex * 1.0f / (mCount - 1);
    }

    private int mapPositionToIndex(float position) {
        return Math.round((mCount - 1) * position);
    }

    public void setDefaultIndex(int defaultIndex) {
        this.mDefaultIndex = defaultIndex;
    }

    /**
     * The count sets the spread that both mapping methods use, so it needs to match the number of
     * stops shown.
     */
    public void setCount(int count) {
        this.mCount = count;
    }

    /**
     * Sets the index without calling the listener, so changes made from code produce no
     * onSelectChanged.
     */
    public void setCurrentIndex(int currentIndex) {
        this.mCurrentIndex = currentIndex;
    }

    public void setEnable(boolean enable) {
        this.mEnable = enable;
    }

    public void setSelectChangeListener(SelectChangeListener selectChangeListener) {
        this.mSelectChangeListener = selectChangeListener;
    }
}

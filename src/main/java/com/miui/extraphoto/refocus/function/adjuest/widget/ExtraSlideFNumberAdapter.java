/*
 * Draws the tick marks of a horizontal slider and turns slide positions into tick indices. The
 * slide view asks for getCount, measureWidth and measureGap to lay out ticks and calls draw for
 * each one. As a position listener, the adapter maps each selected position to an index and
 * reports index changes and touch down/up to a SelectChangeListener. The count, default index,
 * current index and enable flag are set from outside and take effect on the next draw or position
 * event.
 */
package com.miui.extraphoto.refocus.function.adjuest.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.miui.extraphoto.refocus.R;
import com.miui.extraphoto.refocus.core.adjuest.widget.HorizontalSlideView;

public class ExtraSlideFNumberAdapter extends HorizontalSlideView.HorizontalDrawAdapter implements HorizontalSlideView.OnPositionSelectListener{
    private float mLineHalfHeight;
    private int mLineWidth;
    private int mLineLineGap;
    private int mLineColorDefault;
    private int mLineColorDivider;
    private int mLineDefaultCircleGap;
    private int mTextSize;

    private Drawable mCircleDrawable;
    private Paint mPaint;
    private int mCurrentIndex = 0;
    private int mDefaultIndex = 0;

    /**
     * Starts at 1, so every position maps to index 0 until setCount gives a larger value.
     */
    private int mCount = 1;
    /**
     * False by default: position events are ignored until setEnable(true) is called.
     */
    private boolean mEnable;

    private SelectChangeListener mSelectChangeListener;

    public ExtraSlideFNumberAdapter(Context context) {
        initStyle(context);
    }

    private void initStyle(Context context) {
        int []attrs = new int[]{android.R.attr.textSize, android.R.attr.textColor};
        TypedArray typedArray = context.obtainStyledAttributes(R.style.FNumberSingeTextItemTextStyle, attrs);
        // Falls back to the field's current value, 0, when the style gives no dimension.
        mTextSize = typedArray.getDimensionPixelSize(typedArray.getIndex(0), mTextSize);
        typedArray.recycle();
        Resources resources = context.getResources();
        // Stored as half the height so that draw can span the line symmetrically from -half to
        // +half around y = 0.
        mLineHalfHeight = resources.getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_height) / 2F;
        mLineWidth = resources.getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_width);
        mLineLineGap = resources.getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_line_gap);
        mLineColorDefault = resources.getColor(R.color.refocus_adjust_seek_bar_popup_line_color_default);
        mLineColorDivider = resources.getColor(R.color.refocus_adjust_seek_bar_popup_line_color_divider);
        mLineDefaultCircleGap = resources.getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_default_circle_gap);
        mCircleDrawable = resources.getDrawable(R.drawable.circle);
        Rect rect = new Rect();
        // Bounds are centred on the origin, e.g. an intrinsic width of 9 gives offsetX 4 and a
        // horizontal span of -4 to 5, so draw only needs to translate the canvas.
        int offsetX = mCircleDrawable.getIntrinsicWidth() / 2;
        int offsetY = mCircleDrawable.getIntrinsicHeight() / 2;
        rect.set(-offsetX, -offsetY, mCircleDrawable.getIntrinsicWidth() - offsetX, mCircleDrawable.getIntrinsicHeight() - offsetY);
        mCircleDrawable.setBounds(rect);
        mPaint = new Paint();
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setTextSize(mTextSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(int index, Canvas canvas, boolean selected) {
        int lineColor = mLineColorDefault;
        // Indices 0, 3, 6 and so on use the divider colour; all other ticks use the default
        // colour.
        if (index % 3 == 0) {
            lineColor = mLineColorDivider;
        }

        boolean isDefault = index == mDefaultIndex;
        // The default tick gets a circle lifted mLineDefaultCircleGap above the line, but not
        // while that tick is the selected one.
        if (isDefault && !selected) {
            canvas.save();
            canvas.translate(0, -mLineDefaultCircleGap);
            mCircleDrawable.draw(canvas);
            canvas.restore();
        }
        mPaint.setColor(lineColor);
        canvas.drawLine(0, -mLineHalfHeight, 0, mLineHalfHeight, mPaint);
    }

    @Override
    public float measureWidth(int index) {
        return mLineWidth;
    }

    @Override
    public float measureGap(int position) {
        return mLineLineGap;
    }

    @Override
    public Paint.Align getAlign(int position) {
        return Paint.Align.CENTER;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void onPositionSelect(HorizontalSlideView view, float position) {
        if (mEnable) {
            int index = mapPositionToIndex(position);
            if (index != mCurrentIndex) {
                if (mSelectChangeListener != null) {
                    mSelectChangeListener.onSelectChanged(mCurrentIndex, index);
                }
                mCurrentIndex = index;
            }
        }
    }

    @Override
    public void onActionDown() {
        if (mSelectChangeListener != null) {
            mSelectChangeListener.onActionDown();
        }
    }

    @Override
    public void onActionUp() {
        if (mSelectChangeListener != null) {
            mSelectChangeListener.onActonUp();
        }
    }

    /**
     * Scales the position by the last index and rounds, e.g. with mCount 5 a position of 0.6 gives
     * round(2.4) = 2; with mCount 1 every position gives 0.
     */
    private int mapPositionToIndex(float position) {
        return Math.round(position * (mCount -1));
    }

    public void setDefaultIndex(int defaultIndex) {
        this.mDefaultIndex = defaultIndex;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public void setCurrentIndex(int currentIndex) {
        this.mCurrentIndex = currentIndex;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void setSelectChangeListener(SelectChangeListener selectChangeListener) {
        this.mSelectChangeListener = selectChangeListener;
    }
}

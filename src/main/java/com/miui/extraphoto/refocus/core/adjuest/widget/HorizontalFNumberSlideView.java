/*
 * Slide view for f-numbers that paints a selection bar on top of the ticks drawn by
 * HorizontalSlideView, placed at the parent's mOriginX. Each constructor runs init after the
 * parent constructor to load the selected color and the sizes into one Paint used by onDraw.
 */
package com.miui.extraphoto.refocus.core.adjuest.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.miui.extraphoto.R;

public class HorizontalFNumberSlideView extends HorizontalSlideView {
    private int mLineColorSelected;
    private float mLineSelectedHeight;
    private float mLineHalfHeight;
    private float mLineWidth;

    private Paint mPaint;

    public HorizontalFNumberSlideView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalFNumberSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalFNumberSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mLineColorSelected = context.getColor(R.color.refocus_adjust_seek_bar_popup_line_color_selected);
        mLineSelectedHeight = context.getResources().getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_selected_height);
        mLineHalfHeight = context.getResources().getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_height) / 2f;
        // Halved so that the rect from -mLineWidth to +mLineWidth spans the full dimension.
        mLineWidth = context.getResources().getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_width) / 2f;

        mPaint = new Paint();
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setColor(mLineColorSelected);
    }

    @Override
    public boolean canPositionScroll() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The parent draws first so that the bar ends up on top of the ticks.
        super.onDraw(canvas);

        float drawX = mOriginX;
        // The y value is half the view height plus mLineHalfHeight plus 1 px; for a height of 100
        // and a half-height of 10 it is 61. The rect then rises mLineSelectedHeight above this
        // point, with its bottom edge at that y.
        float drawY = (getHeight() / 2f) + mLineHalfHeight + 1;
        canvas.save();
        canvas.translate(drawX, drawY);
        canvas.drawRect(-mLineWidth, -mLineSelectedHeight, mLineWidth, 0, mPaint);
        canvas.restore();
    }

}

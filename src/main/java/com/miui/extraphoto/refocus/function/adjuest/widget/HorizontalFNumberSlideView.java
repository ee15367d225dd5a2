/*
 * Adds a fixed selection marker to the base slide view, drawn after the ticks at mOriginX so it
 * stays put while the ticks scroll beneath it.
 */
package com.miui.extraphoto.refocus.function.adjuest.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.miui.extraphoto.refocus.R;
import com.miui.extraphoto.refocus.core.adjuest.widget.HorizontalSlideView;

public class HorizontalFNumberSlideView extends HorizontalSlideView {
    private float mLineHalfHeight;
    private float mLineWidth;
    private float mLineSelectedHeight;

    private int mLineColorSelected;

    private Paint mPaint;

    public HorizontalFNumberSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mLineColorSelected = context.getColor(R.color.refocus_adjust_seek_bar_popup_line_color_selected);
        mLineSelectedHeight = context.getResources().getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_selected_height);
        mLineHalfHeight = context.getResources().getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_height) / 2F;
        // Holds half the line width, so the marker rectangle, which spans -mLineWidth to
        // +mLineWidth, is one full line width wide.
        mLineWidth = context.getResources().getDimensionPixelSize(R.dimen.refocus_adjust_seek_bar_line_width) / 2F;
        mPaint = new Paint();
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setColor(mLineColorSelected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = mOriginX;
        // The marker's bottom edge sits one pixel below the bottom of the tick lines, which are
        // centred vertically. The rectangle then rises mLineSelectedHeight from that edge.
        float y = getHeight() / 2F + mLineHalfHeight + 1;
        canvas.save();
        canvas.translate(x ,y);
        canvas.drawRect(-mLineWidth, -mLineSelectedHeight, mLineWidth, 0, mPaint);
        canvas.restore();
    }

    @Override
    public boolean canPositionScroll() {
        return true;
    }
}

/*
 * Previews a brush size as a circle centred in the view. setDiameter stores the size and requests
 * a redraw, and setPaintStyle switches between an outline and a filled disc.
 */
package com.miui.extraphoto.docphoto.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.miui.extraphoto.docphoto.R;

public class PaintSizeView extends View {
    private Paint mPaint;
    private int mCurrentDiameter;

    public PaintSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        // Outline thickness comes from a dimension resource; the style stays stroke until
        // setPaintStyle changes it.
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.doc_photo_paint_stroke_size));
        mPaint.setColor(getResources().getColor(R.color.paint_size_stroke_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radius is half the stored diameter, e.g. 40 gives a 20 px circle radius around the
        // canvas centre.
        canvas.drawCircle(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f, mCurrentDiameter / 2.0f, mPaint);
    }

    public void setDiameter(int diameter) {
        mCurrentDiameter = diameter;
        invalidate();
    }

    public void setPaintStyle(Paint.Style style) {
        // No invalidate here, so a new style appears at the next draw, such as the one setDiameter
        // triggers.
        mPaint.setStyle(style);
    }

}

/*
 * Draws a text bubble: a rounded rectangle with a small tail at its bottom-right corner, painted
 * behind the text. init sizes the view once from the current text and reserves bottom padding for
 * the tail, so the text centers inside the rectangle. onDraw rebuilds the rectangle and tail path
 * from the measured size on every draw, then lets the text view paint on top.
 */
package com.miui.extraphoto.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.miui.extraphoto.common.R;

public class BubbleToastView extends AppCompatTextView {
    /**
     * Left and top stay at 0 from construction; only right and bottom are set in onDraw.
     */
    private RectF mBackgroundRect;
    private Paint mBackgroundPaint;
    private Paint mStrokePaint;
    private Path mPath;
    private int mTriangleWidth;
    private int mTriangleHeight;
    private int mWidth;
    private int mHeight;
    private int mTextViewRadius;
    private int mTextPadding;

    public BubbleToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mBackgroundRect = new RectF();
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(getResources().getColor(R.color.common_bubble_toast_bg_color));
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        // SRC makes the fill replace whatever is under it, so the inner half of the stroke drawn
        // just before is overwritten and only its outer half shows as a border.
        mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mTextViewRadius = getResources().getDimensionPixelSize(R.dimen.common_bubble_toast_rect_radius);

        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setColor(getResources().getColor(R.color.common_bubble_toast_stroke_color));
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.common_bubble_toast_stroke_width));
        mPath = new Path();

        mTriangleWidth = getResources().getDimensionPixelSize(R.dimen.common_bubble_toast_triangle_width);
        mTriangleHeight = getResources().getDimensionPixelSize(R.dimen.common_bubble_toast_triangle_height);
        mTextPadding = getResources().getDimensionPixelSize(R.dimen.common_bubble_toast_text_padding_start);
        // Width is fixed from the text present at construction, e.g. text 100px wide with 20px
        // padding gives 140px; text set later is not re-measured here.
        int textWidth = (int) getPaint().measureText(getText().toString());
        setWidth(textWidth + mTextPadding * 2);
        setGravity(Gravity.CENTER);

        // add hint bottom triangle space
        setPadding(0, 0, 0, mTriangleHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mWidth =  getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mBackgroundRect.right = mWidth;
        mBackgroundRect.bottom = mHeight - mTriangleHeight;
        canvas.drawRoundRect(mBackgroundRect, mTextViewRadius, mTextViewRadius, mStrokePaint);
        canvas.drawRoundRect(mBackgroundRect, mTextViewRadius, mTextViewRadius, mBackgroundPaint);
        mPath.reset();
        mPath.moveTo(mWidth - mTriangleWidth, mHeight - mTriangleHeight);
        mPath.lineTo(mWidth - getResources().getDimensionPixelSize(R.dimen.px_11),
                mHeight - getResources().getDimensionPixelSize(R.dimen.px_1));
        mPath.quadTo(mWidth, mHeight + getResources().getDimensionPixelSize(R.dimen.px_3), mWidth,
                mHeight - getResources().getDimensionPixelSize(R.dimen.px_8));
        mPath.lineTo(mWidth, mHeight - mTriangleHeight - mTextViewRadius);

        // Stroked while still open, so no outline is drawn on the closing edge, a diagonal from
        // the right side back to the start point that cuts across the corner.
        canvas.drawPath(mPath, mStrokePaint);
        mPath.close();
        canvas.drawPath(mPath, mBackgroundPaint);
        // Called last so the text paints over the bubble.
        super.onDraw(canvas);
    }
}

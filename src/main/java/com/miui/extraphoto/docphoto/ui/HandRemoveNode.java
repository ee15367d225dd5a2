/*
 * Records a freehand stroke both as a smoothed Path and as the raw list of touch points, and
 * renders it in two ways. draw() uses a blurred stroke, and drawMask() uses the same width with no
 * blur. Points added through onReceivePosition build the path, so both draw methods show only the
 * points received so far. setPaintSize keeps the blur radius in proportion to the width, and
 * setColor recolours only the blurred paint.
 */
package com.miui.extraphoto.docphoto.ui;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.extraphoto.docphoto.R;

import java.util.ArrayList;
import java.util.List;

public class HandRemoveNode extends HandNode {
    private Paint mPaint;

    private Paint mMaskPaint;

    /**
     * Path that both draw methods render once more than one point exists; onReceivePosition builds
     * it.
     */
    private Path mPath = new Path();

    /**
     * Raw points in arrival order; the last entry is the control point for the next curve, and a
     * single entry is drawn as a dot instead of the path.
     */
    private List mPointList = new ArrayList();

    @Override
    protected void init() {
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(78.4F);
        mPaint.setColor(StaticContext.sGetAndroidContext().getResources().getColor(R.color.white));
        // Blur radius starts at one eighth of the width; setPaintSize later keeps it at one tenth.
        mPaint.setMaskFilter(new BlurMaskFilter(9.8F, BlurMaskFilter.Blur.NORMAL));

        // Same geometry as mPaint but with no mask filter, so drawMask produces a hard-edged shape
        // of the same stroke.
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setStyle(Paint.Style.STROKE);
        mMaskPaint.setStrokeJoin(Paint.Join.ROUND);
        mMaskPaint.setStrokeCap(Paint.Cap.ROUND);
        mMaskPaint.setStrokeWidth(78.4F);
        mMaskPaint.setColor(StaticContext.sGetAndroidContext().getResources().getColor(R.color.white));
    }

    @Override
    public void setPaintSize(float size) {
        mPaint.setStrokeWidth(size);
        // Blur scales with width, e.g. size 50 gives a 5 px radius; the mask paint only gets the
        // new width.
        mPaint.setMaskFilter(new BlurMaskFilter(size * 0.1F, BlurMaskFilter.Blur.NORMAL));

        mMaskPaint.setStrokeWidth(size);
    }

    /**
     * Only the blurred display paint changes colour; the mask paint stays white.
     */
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        // With exactly one point the path holds no segment to stroke, so a point is drawn instead;
        // with round caps it shows as a dot of the stroke width.
        if (mPointList.size() == 1) {
            canvas.drawPoint(((PointF) mPointList.get(0)).x,
                    ((PointF) mPointList.get(0)).y, mPaint);
        } else {
            canvas.drawPath(mPath, mPaint);
        }

        canvas.restore();
    }

    public void drawMask(Canvas canvas) {
        canvas.save();

        if (mPointList.size() == 1) {
            canvas.drawPoint(((PointF) mPointList.get(0)).x,
                    ((PointF) mPointList.get(0)).y, mMaskPaint);
        } else {
            canvas.drawPath(mPath, mMaskPaint);
        }

        canvas.restore();
    }

    @Override
    protected void onReceivePosition(float x, float y, boolean lastOne) {
        if (mPath.isEmpty()) {
            // The first point only positions the path; each later point adds a curve.
            mPath.moveTo(x, y);
        } else {
            // Smooth the stroke by curving towards the midpoint of the last and current points.
            PointF lastPoint = (PointF) mPointList.get(mPointList.size() - 1);
            float outPointLastX = lastPoint.x;
            float outPointLastY = lastPoint.y;

            // Example: last point (0,0) and new point (10,20) give a curve with control (0,0) that
            // ends at (5,10), so the path trails the newest point by half a segment.
            mPath.quadTo(outPointLastX, outPointLastY, (outPointLastX + x) / 2, (outPointLastY + y) / 2);
        }

        mPointList.add(new PointF(x, y));
    }
}

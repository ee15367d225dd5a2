/*
 * Records one freehand stroke as a smoothed path and draws it with a wide, round-capped brush
 * whose color and alpha come from resources. Points arrive through HandNode.receivePosition, and
 * draw renders either the path or a single dot.
 */
package com.miui.extraphoto.docphoto.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.extraphoto.docphoto.R;

import java.util.ArrayList;
import java.util.List;

public class HandCurrentNode extends HandNode {

    private List mPointList = new ArrayList();

    private Paint mPaint;
    private Path mPath = new Path();


    @Override
    protected void init() {
        initPaint();
    }

    /**
     * Runs from HandNode's constructor, before this class's field initializers, so it may touch
     * only mPaint, which has no initializer; mPath and mPointList are still null here. setColor
     * also sets alpha, so the resource alpha has to come after it.
     */
    private void initPaint(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(98);
        mPaint.setColor(StaticContext.sGetAndroidContext().getResources()
                .getColor(R.color.doc_photo_handmode_paint_color));
        mPaint.setAlpha(StaticContext.sGetAndroidContext().getResources()
                .getInteger(R.integer.doc_photo_handmode_paint_alpha));
    }

    public void setPaintSize(float size) {
        mPaint.setStrokeWidth(size);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // A path holding only a moveTo draws nothing, so a single touch is drawn as a dot as wide
        // as the stroke.
        if (mPointList.size() == 1) {
            canvas.drawPoint(((PointF) mPointList.get(0)).x,
                    ((PointF) mPointList.get(0)).y, mPaint);
        } else {
            canvas.drawPath(mPath, mPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onReceivePosition(float x, float y, boolean beginPoint) {
        // Each new point ends a quadratic segment at the midpoint between it and the previous
        // point, using the previous point as the control. Example: last (0,0) and new (10,4) add
        // quadTo(0,0,5,2).
        if (mPath.isEmpty()) {
            mPath.moveTo(x, y);
        } else {
            PointF lastPoint = (PointF) mPointList.get(mPointList.size() - 1);
            float cX = lastPoint.x;
            float cY = lastPoint.y;
            mPath.quadTo(cX, cY, (cX + x) / 2, (cY + y) / 2);
        }
        mPointList.add(new PointF(x, y));
    }
}

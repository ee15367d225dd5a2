/*
 * Records a freehand stroke in the same way as HandCurrentNode but paints it with a bitmap shader,
 * so the stroke shows the bitmap's pixels along the path. With no bitmap it acts as an eraser that
 * clears to transparent. setShaderBitmap chooses the mode, points arrive through
 * HandNode.receivePosition, and draw renders them.
 */
package com.miui.extraphoto.docphoto.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

public class HandRecoverNode extends HandNode {

    private Bitmap mBitmap;
    private List mPointList = new ArrayList();
    private Paint mPaint;
    private Path mPath = new Path();


    @Override
    protected void init() {
        initPaint();
    }

    /**
     * No color is set; when a shader is given, it supplies the stroke's pixels. This runs from the
     * base constructor, so mPath and mPointList are not yet assigned.
     */
    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(98);
    }

    public void setPaintSize(float size) {
        mPaint.setStrokeWidth(size);
    }

    /**
     * The shader is sampled in the drawing canvas's coordinates, so the bitmap lines up with
     * strokes only when both share one coordinate space; CLAMP repeats the edge pixels past the
     * bitmap's borders. A null bitmap switches to CLEAR, which erases whatever lies under the
     * stroke.
     */
    public void setShaderBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            mBitmap = null;
            mPaint.setShader(null);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            mBitmap = bitmap;
            mPaint.setShader(new BitmapShader(bitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // A lone point becomes a dot, since a path with only a moveTo renders nothing.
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
        // Same midpoint smoothing as HandCurrentNode: last (2,2) and new (6,10) add
        // quadTo(2,2,4,6).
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

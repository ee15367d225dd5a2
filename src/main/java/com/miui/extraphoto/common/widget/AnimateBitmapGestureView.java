/*
 * Draws the chosen bitmap through the base view's canvas matrix plus an extra enter matrix, and
 * can play a scale-in animation. scaleIn builds fresh Folme value states that run
 * "enter_scale_animate" from 0.8 to 1. Each update rescales mEnterMatrix about the centre of the
 * bitmap display rect and redraws, and completion resets it to identity. The animate listener must
 * be set before scaleIn, because the begin callback calls it directly.
 */
package com.miui.extraphoto.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

public class AnimateBitmapGestureView extends BitmapGestureView {

    public interface AnimateListener {

        void onBegin();
    }

    private AnimState mScaleFrom;
    private AnimState mScaleTo;
    private AnimConfig mScaleConfig;
    private Matrix mEnterMatrix = new Matrix();
    private AnimateListener mAnimateListener;

    public AnimateBitmapGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Draws the origin bitmap when mDrawOrigin is set and it is usable, otherwise the display
        // bitmap. If the chosen bitmap is null or recycled, nothing is drawn.
        if (!mDrawOrigin || mOriginBitmap == null || mOriginBitmap.isRecycled()) {
            if (mDrawOrigin) {
                return;
            } else if (mDisplayBitmap == null || mDisplayBitmap.isRecycled()) {
                return;
            }
        }

        canvas.save();
        canvas.concat(mBitmapGestureParamsHolder.mCanvasMatrix);
        // Concatenated after the canvas matrix, so the enter scale applies in display coordinates.
        // At 0.8, a point 100 px right of the display-rect centre is drawn 80 px right of it.
        canvas.concat(mEnterMatrix);
        canvas.drawBitmap(mDrawOrigin ? mOriginBitmap : mDisplayBitmap, mBitmapGestureParamsHolder.mBitmapToDisplayMatrix, mBitmapPaint);
        canvas.restore();

        drawChild(canvas);
    }


    public void setAnimateListener(AnimateListener animateListener) {
        mAnimateListener = animateListener;
    }

    public void scaleIn() {
        initEnterAnim();
        Folme.useValue().fromTo(mScaleFrom, mScaleTo, mScaleConfig);
    }

    private void initEnterAnim() {
        mScaleFrom = new AnimState("scaleFrom").add("enter_scale_animate", 0.8);
        mScaleTo = new AnimState("scaleTo").add("enter_scale_animate", 1);

        mScaleConfig = new AnimConfig();
        // Gives only the "enter_scale_animate" key its own ease style in place of the default.
        mScaleConfig.setSpecial("enter_scale_animate", EaseManager.getStyle(-2, 0.9f, 0.3f));
        mScaleConfig.addListeners(new TransitionListener() {
            @Override
            public void onBegin(Object toTag) {
                mAnimateListener.onBegin();
            }

            @Override
            public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
                UpdateInfo scaleInfo = UpdateInfo.findByName(updateList, "enter_scale_animate");
                // Uses the same factor on both axes, which keeps the aspect ratio while scaling
                // about the centre.
                mEnterMatrix.setScale(scaleInfo.getFloatValue(), scaleInfo.getFloatValue(),
                        mBitmapGestureParamsHolder.mBitmapDisplayRect.centerX(),
                        mBitmapGestureParamsHolder.mBitmapDisplayRect.centerY());
                invalidate();
            }

            @Override
            public void onComplete(Object toTag) {
                // Clears the enter transform so later draws depend only on the base view's
                // matrices.
                mEnterMatrix.reset();
            }
        });
    }

}

/*
 * Adds an optional entry animation to the editor view when a bitmap is set: the image scales from
 * 1.2 down to 1 about its displayed center while its paint alpha rises from 0 to full. Two miuix
 * Folme value animations drive this. Their update listeners write the scale into the inherited
 * mGlobalMatrix and the alpha into the shared paint, then invalidate. onDraw renders through the
 * same two matrices as the base view.
 */
package com.miui.extraphoto.docphoto.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

public class AnimEditorView extends EditorView {
    private AnimState mAlphaFrom;
    private AnimState mAlphaTo;
    private AnimConfig mAlphaConfig;
    private AnimState mScaleFrom;
    private AnimState mScaleTo;
    private AnimConfig mScaleConfig;
    private boolean mDoAnimate;
    private boolean mEnterAnimateBegin;
    private boolean mEnterAnimateDone;

    public AnimEditorView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing is held back while an animated set has been requested but not begun, so no frame
        // shows the image at full size and opacity first.
        if (mDoAnimate && !mEnterAnimateBegin) {
            return;
        }
        int count = canvas.getSaveCount();
        canvas.concat(mGlobalMatrix);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, mBitmapToCanvas, mPaint);
        }
        canvas.restoreToCount(count);
    }

    /**
     * Fits the bitmap the same way as the base setImageBitmap; with animate true, repainting is
     * left to the animation listeners rather than an immediate invalidate.
     */
    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        mDoAnimate = animate;
        mBitmap = bitmap;
        if (mBitmap == null) {
            mBitmapBounds.right = 0f;
            mBitmapBounds.bottom = 0f;

        } else {
            mBitmapBounds.right = mBitmap.getWidth();
            mBitmapBounds.bottom = mBitmap.getHeight();
        }
        resetMatrix();
        if (mDoAnimate) {
            initEnterAnim();
            mEnterAnimateDone = false;
            mEnterAnimateBegin = true;
            Folme.useValue().fromTo(mScaleFrom, mScaleTo, mScaleConfig);
            Folme.useValue().fromTo(mAlphaFrom, mAlphaTo, mAlphaConfig);
            mGlobalMatrix.reset();
            mEnterAnimateDone = true;
        } else {
            invalidate();
        }

    }

    /**
     * Each animated set creates new states and configs, each with its own update listener, so
     * every set starts again from scale 1.2 and alpha 0.
     */
    private void initEnterAnim(){
        mScaleFrom = new AnimState("scaleFrom").add("enter_scale_animate", 1.2);
        mScaleTo = new AnimState("scaleTo").add("enter_scale_animate", 1);
        mScaleConfig = new AnimConfig().setSpecial("enter_scale_animate", EaseManager.getStyle(-2, 0.9f, 0.3f));
        mAlphaFrom = new AnimState("alphaFrom").add("enter_alpha_animate", 0f);
        mAlphaTo = new AnimState("alphaTo").add("enter_alpha_animate", 1f);
        mAlphaConfig = new AnimConfig().setSpecial("enter_alpha_animate", EaseManager.getStyle(-2, 1.1f, 1.2f));
        mScaleConfig.addListeners(new TransitionListener() {
            public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
                UpdateInfo scale = UpdateInfo.findByName(updateList, "enter_scale_animate");
                mGlobalMatrix.setScale(scale.getFloatValue(), scale.getFloatValue(),
                        mBitmapDisplayBounds.centerX(), mBitmapDisplayBounds.centerY());
                invalidate();
            }
        });
        mAlphaConfig.addListeners(new TransitionListener() {
            public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
                UpdateInfo alpha = UpdateInfo.findByName(updateList, "enter_alpha_animate");
                // Maps the 0..1 animated value onto the 0..255 paint alpha range, e.g. 0.5 gives
                // (int) 127.5 = 127.
                mPaint.setAlpha((int)(alpha.getFloatValue() * 255));
                invalidate();
            }
        });
    }
}

/*
 * Plays a three-stage animation that turns a document region in a photo into its corrected,
 * flattened image. After setBitmap and setDocBitmap trigger a layout, computeRenderInfo fits the
 * photo to the view. It also derives two matrices for the corrected bitmap: one places it over the
 * crop quadrilateral, the other places it upright in a centered 780x1000 box. startAnim then
 * chains three stages: a highlight fade-in of the quadrilateral; a fade of the photo while the
 * corrected bitmap moves between those matrices; and a final move into the area left between title
 * and menu. The Callback hears each stage end through onHighlight, onCorrect and onFinish.
 */
package com.miui.extraphoto.docphoto.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.miui.extraphoto.common.utils.ScreenUtils;
import com.miui.extraphoto.common.view.MatrixEvaluator;
import com.miui.extraphoto.docphoto.R;

public class DocCorrectionView extends View {

    /**
     * Stage flag read by onDraw. The photo starts visible; the animation chain later hides the
     * highlight, shows the corrected bitmap and finally stops drawing the photo.
     */
    private boolean mIsDrawBitmap = true;

    private Matrix mBitmapMatrix;
    private Paint mBitmapPaint = new Paint();

    private Path mCropBound = new Path();
    private Paint mCropBoundPaint = new Paint();
    private RectF mCropBoundRectF = new RectF();
    /**
     * Scale, from 0 to 255, applied to the highlight colors' own alpha; animateBound drives it up
     * from 0 when the highlight starts.
     */
    private int mCropBoundAlpha = 255;

    /**
     * Matrix used to draw the corrected bitmap; during the animations it is replaced on every
     * frame by a blend of the before and after matrices below.
     */
    private Matrix mDocBitmapMatrix;
    private Matrix mBeforeCorrectMatrix;
    private Matrix mAfterCorrectMatrix;

    private Bitmap mDocBitmap;
    /**
     * Eight floats: four x,y corners of the document region in the photo's own pixel coordinates;
     * the photo's fit matrix maps them to the screen.
     */
    private float[] mCropPoints;
    private boolean mIsDrawBound;
    private int mCropBoundStrokeColor;
    private int mCropBoundContentColor;
    private boolean mIsDrawDocBitmap;
    private Bitmap mBitmap;

    private Callback mCallback;

    public DocCorrectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Resources resources = getResources();
        mCropBoundStrokeColor = resources.getColor(R.color.common_highlight_color);
        mCropBoundContentColor = resources.getColor(R.color.common_highlight_15_percent_transparent_color);
        mCropBoundPaint.setAntiAlias(true);
        mCropBoundPaint.setStrokeWidth(5f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Both layout and size changes rebuild the matrices, because they depend on the view's
        // width and height.
        computeRenderInfo();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        computeRenderInfo();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing order matters: the photo is at the bottom, the highlight over it and the
        // corrected bitmap on top.
        if (mIsDrawBitmap && mBitmap != null && !mBitmap.isRecycled() && mBitmapMatrix != null) {
            canvas.drawBitmap(mBitmap, mBitmapMatrix, mBitmapPaint);
        }


        if (mIsDrawBound && mCropBound != null) {

            mCropBound.computeBounds(mCropBoundRectF, false);

            mCropBoundPaint.setStyle(Paint.Style.FILL);
            mCropBoundPaint.setColor(mCropBoundContentColor);
            // Scales the color's own alpha by the animated factor: a factor of 128 roughly halves
            // it, and 0 hides the highlight.
            mCropBoundPaint.setAlpha(Color.alpha(mCropBoundContentColor) * mCropBoundAlpha / 255);
            // The fill covers the axis-aligned bounding box of the quadrilateral, while the stroke
            // traces the quadrilateral itself.
            canvas.drawRect(mCropBoundRectF, mCropBoundPaint);

            mCropBoundPaint.setStyle(Paint.Style.STROKE);
            mCropBoundPaint.setColor(mCropBoundStrokeColor);
            mCropBoundPaint.setAlpha(Color.alpha(mCropBoundStrokeColor) * mCropBoundAlpha / 255);
            canvas.drawPath(mCropBound, mCropBoundPaint);
        }

        if (mIsDrawDocBitmap && mDocBitmap != null && !mDocBitmap.isRecycled() && mDocBitmapMatrix != null) {
            canvas.drawBitmap(mDocBitmap, mDocBitmapMatrix, null);
        }

    }

    public void setBitmap(Bitmap bitmap) {
        // Only stores the bitmap; requestLayout leads to onLayout, where computeRenderInfo builds
        // the matrices.
        mBitmap = bitmap;
        requestLayout();
    }

    public void setDocBitmap(Bitmap bitmap, float[] points) {
        // A null bitmap or null points leave the current state untouched.
        if (bitmap == null || points == null) {
            return;
        }

        // The view owns the document bitmap: the previous one is recycled before it is replaced.
        if (mDocBitmap != null && !mDocBitmap.isRecycled()) {
            mDocBitmap.recycle();
        }

        mDocBitmap = bitmap;
        mCropPoints = points;
        requestLayout();
    }

    private void computeRenderInfo() {
        // Without the photo nothing can be positioned, so the method returns and any earlier
        // matrices stay as they were.
        if (mBitmap == null) {
            return;
        }

        mBitmapMatrix = new Matrix();
        RectF bitmapRect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

        // fit the bitmap into the view
        mBitmapMatrix.setRectToRect(bitmapRect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);


        // The correction matrices and the crop path are built only once both the document bitmap
        // and the points exist; animateBound checks for them before starting.
        if (mCropPoints != null && mDocBitmap != null) {
            float[] dst = new float[8];
            // Moves the crop corners from photo pixels into view coordinates, using the same fit
            // as the drawn photo.
            mBitmapMatrix.mapPoints(dst, mCropPoints);

            // centered 780x1000 area the corrected document is first shown in
            RectF virtualDisplayRect = new RectF();
            // Example: in a 1080-wide view the box spans x 150 to 930; in a 2000-tall view it
            // spans y 500 to 1500.
            virtualDisplayRect.left = (getWidth() - 780) / 2f;
            virtualDisplayRect.right = virtualDisplayRect.left + 780;
            virtualDisplayRect.top = (getHeight() - 1000) / 2f;
            virtualDisplayRect.bottom = virtualDisplayRect.top + 1000;

            RectF bitmapDstRect = new RectF(0, 0, mDocBitmap.getWidth(), mDocBitmap.getHeight());

            float[] bitmapDstPoints = new float[8];
            rectToFloats(bitmapDstRect, bitmapDstPoints);

            Matrix matrix = new Matrix();
            // Fits the corrected bitmap inside that box while keeping its aspect ratio; a
            // 1560x1000 bitmap, for example, scales by 0.5 to 780x500 and is centered vertically.
            matrix.setRectToRect(bitmapDstRect, virtualDisplayRect, Matrix.ScaleToFit.CENTER);
            RectF bitmapFinalRect = new RectF();
            matrix.mapRect(bitmapFinalRect, bitmapDstRect);
            float[] bitmapFinalPoints = new float[8];
            rectToFloats(bitmapFinalRect, bitmapFinalPoints);

            mBeforeCorrectMatrix = new Matrix();
            // With four point pairs, setPolyToPoly gives a perspective mapping. Bitmap corner i,
            // in rectToFloats order (top-left, top-right, bottom-right, bottom-left), lands on
            // crop point i, so the points must follow that corner order.
            mBeforeCorrectMatrix.setPolyToPoly(bitmapDstPoints, 0, dst, 0, 4);

            mAfterCorrectMatrix = new Matrix();
            // Maps the same corners onto the fitted box, which gives the upright end state of the
            // correction stage.
            mAfterCorrectMatrix.setPolyToPoly(bitmapDstPoints, 0, bitmapFinalPoints, 0, 4);

            // The path is rebuilt from scratch so that earlier layouts leave no stale segments.
            mCropBound.reset();
            mCropBound.moveTo(dst[0], dst[1]);
            mCropBound.lineTo(dst[2], dst[3]);
            mCropBound.lineTo(dst[4], dst[5]);
            mCropBound.lineTo(dst[6], dst[7]);
            mCropBound.close();
        }
    }

    /**
     * Writes the corners clockwise from top-left as x,y pairs; the array must hold at least eight
     * entries.
     */
    private void rectToFloats(RectF rectF, float[] floats) {
        floats[0] = rectF.left;
        floats[1] = rectF.top;

        floats[2] = rectF.right;
        floats[3] = rectF.top;

        floats[4] = rectF.right;
        floats[5] = rectF.bottom;

        floats[6] = rectF.left;
        floats[7] = rectF.bottom;
    }

    public void startAnim() {
        // Deferred to the view's message queue; if the matrices are still missing when it runs,
        // animateBound does nothing.
        post(new Runnable() {
            @Override
            public void run() {
                animateBound();
            }
        });
    }

    private void animateBound() {
        if (mCropBound == null || mBeforeCorrectMatrix == null || mAfterCorrectMatrix == null) {
            return;
        }

        ValueAnimator anim = ValueAnimator.ofInt(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The highlight reaches full strength halfway through: fraction 0.25 gives 127,
                // and 0.5 or later gives 255.
                mCropBoundAlpha = Math.min(255, (int) (255 * 2 * animation.getAnimatedFraction()));
                invalidate();
            }
        });

        anim.setDuration(500);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (mCallback != null) {
                    mCallback.onHighlight();
                }
                // Switches from the highlight to the corrected bitmap before the correction stage
                // starts.
                mIsDrawBound = false;
                mIsDrawDocBitmap = true;
                animateCorrection();
            }
        });


        mIsDrawBound = true;
        anim.start();
    }

    private void animateCorrection() {
        // The corrected bitmap starts exactly over the highlighted quadrilateral.
        mDocBitmapMatrix = mBeforeCorrectMatrix;
        AnimatorSet set = new AnimatorSet();
        ValueAnimator bitmapAlphaAnim = ValueAnimator.ofFloat(0, 1);
        bitmapAlphaAnim.setDuration(150);
        bitmapAlphaAnim.setInterpolator(new LinearInterpolator());

        bitmapAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Fades the photo out over 150 ms; at fraction 0.4, for example, its alpha is 153.
                mBitmapPaint.setAlpha((int) (255 * (1 - animation.getAnimatedFraction())));
                invalidate();
            }
        });

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        final MatrixEvaluator evaluator = new MatrixEvaluator();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame builds a fresh matrix between the quadrilateral placement and the
                // upright box.
                mDocBitmapMatrix = evaluator.evaluate(animation.getAnimatedFraction(), mBeforeCorrectMatrix, mAfterCorrectMatrix);
                invalidate();
            }
        });
        anim.setDuration(600);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (mCallback != null) {
                    mCallback.onCorrect();
                }
            }
        });

        // Second end listener: once correction ends, the photo stops being drawn and the move to
        // the final position begins. The callback listener above was added first and runs first.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mIsDrawBitmap = false;
                animToFinalPosition();

            }
        });

        anim.setDuration(300);
        // The photo fade runs to the end before the matrix animation starts.
        set.playSequentially(bitmapAlphaAnim, anim);
        set.start();
    }

    private void animToFinalPosition() {
        // The final area is the view minus the title zone and top margin above and the menu height
        // below; on waterfall screens it is also inset on both sides.
        int titleHeight = getResources().getDimensionPixelOffset(R.dimen.title_zone_height);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.render_margin_top);
        int top = titleHeight + marginTop;
        int bottom = getResources().getDimensionPixelOffset(R.dimen.menu_height);

        int horizontalProtect = 0;

        if (ScreenUtils.isWaterFallScreen()) {
            horizontalProtect = getResources().getDimensionPixelSize(R.dimen.editor_waterfall_screen_horizontal_protect_size);
        }

        final Matrix dstMatrix = new Matrix();
        RectF toRect = new RectF(horizontalProtect, top, getWidth() - horizontalProtect, getHeight() - bottom);
        // mDocBitmap is non-null here, because this stage is only reached after computeRenderInfo
        // built the correction matrices from it.
        RectF bitmapDstRect = new RectF(0, 0, mDocBitmap.getWidth(), mDocBitmap.getHeight());
        dstMatrix.setRectToRect(bitmapDstRect, toRect, Matrix.ScaleToFit.CENTER);

        // Copies the current matrix so the start point stays fixed while mDocBitmapMatrix is
        // replaced on every frame.
        final Matrix srcMatrix = new Matrix(mDocBitmapMatrix);
        final MatrixEvaluator evaluator = new MatrixEvaluator();
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mDocBitmapMatrix = evaluator.evaluate(animation.getAnimatedFraction(), srcMatrix, dstMatrix);
                invalidate();
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (mCallback != null) {
                    mCallback.onFinish();
                }
            }
        });

        anim.setDuration(300);
        anim.start();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Stage notifications, in order: highlight done, correction done, final placement done.
     */
    public interface Callback {
        void onHighlight();

        void onCorrect();

        void onFinish();
    }
}

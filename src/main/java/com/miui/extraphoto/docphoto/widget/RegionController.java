/*
 * Draws and edits a four-corner quadrilateral laid over an image shown by an EditorView. Corners
 * arrive in image pixel coordinates, are held in view coordinates, and are mapped back to image
 * coordinates on request. attachImageView must run before setPoints or getPoints, and setPoints
 * must run before touches or refreshPoints are handled, because those paths rely on the attached
 * view and the point array. A touch grabs the nearest corner and magnifies it. Each move is
 * checked against angle and distance rules before the corner follows the finger inside the image
 * bounds, and lifting the finger shrinks the corner again.
 */
package com.miui.extraphoto.docphoto.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.miui.extraphoto.common.utils.MathUtils;
import com.miui.extraphoto.common.utils.MatrixUtils;
import com.miui.extraphoto.docphoto.OnPointUpdateListener;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.ui.EditorView;

import java.util.Arrays;
import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

public class RegionController extends View {
    private static final String TAG = "RegionController";
    private static final int ANIM_DURATION = 200;
    // 30 degrees in radians
    private static final double MIN_ANGEL = 0.5235987755982988;
    // 150 degrees in radians
    private static final double MAX_ANGEL = 2.617993877991494;
    private static final int DEFAULT_MAX_ALPHA = 255;
    /**
     * 114 is 0x72, the alpha of the initial mask color, so fadeIn ends on the same mask darkness
     * the view starts with.
     */
    private static final int MASK_MAX_ALPHA = 114;

    private Paint mPaint;
    private float mOutlineWidth;
    private Path mOutline;
    private Path mPointOutline;
    private int mOutlineColor = 0xFFFFFFFF;
    /**
     * Mask color, point fill and both radii are static, so every instance shares them; init writes
     * the radii and fadeIn writes the colors.
     */
    private static int mMaskColor = 0x72000000;
    private static int mPointFillingColor = 0x33FFFFFF;
    /**
     * The base corner radius also serves as the minimum gap in the validation rules: a corner must
     * stay one radius from lines and two radii from other corners.
     */
    private static float mPointRadius;
    private static float mPointZoomInRadius;
    private Bitmap mImage;
    /**
     * Holds the latest validity result from validRegion or validatePoint.
     */
    private boolean mValid;
    /**
     * The view which self is attached
     */
    private EditorView mAttachedView;

    /**
     * The four corners are in view coordinates. Corner i has neighbours i-1 and i+1, and i+2 is
     * its opposite.
     */
    private PointInfo[] mPointInfos;
    /**
     * Holds the corner being dragged between ACTION_DOWN and the finger lifting, and null
     * otherwise.
     */
    private PointInfo mTargetPoint;

    /**
     * Move deltas are measured from this position, which is updated on every down and move.
     */
    private PointF mLastEventPosition;
    private OnPointUpdateListener mOnPointsUpdateListener;

    /**
     * Scratch point holding the proposed position of a dragged corner, reused for every move.
     */
    private PointInfo mValidatePointInfo;
    private Matrix mImageMatrix;
    /**
     * The image rectangle in view coordinates, refreshed in onDraw and used to clamp dragged
     * corners.
     */
    private RectF mImageBound;
    /**
     * Set on the first drag move; nothing in this class clears it.
     */
    private boolean mIsPointMoved;

    public static class PointInfo {
        public float x;
        public float y;
        public int index;
        public Animator zoomInAnim;
        public Animator zoomOutAnim;
        /**
         * The radius is read from the static when the PointInfo is built, so a newly created point
         * starts at the base size.
         */
        public float radius = mPointRadius;

        public boolean zoomInStatus() {
            // A point counts as zoomed only once its radius exceeds the base by more than 0.02
            // pixels; otherwise it draws as a plain filled circle.
            return radius - mPointRadius > 0.02;
        }
    }

    public RegionController(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mOutline = new Path();
        // The corner effect is set on the shared paint, so the stroked quadrilateral outline is
        // drawn with rounded corners.
        CornerPathEffect cornerPathEffect = new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.doc_photo_adjust_region_path_radius));
        mPaint.setPathEffect(cornerPathEffect);
        mPointOutline = new Path();
        mOutlineWidth = getResources().getDimension(R.dimen.doc_photo_adjust_line_width);
        mPointRadius = getResources().getDimension(R.dimen.doc_photo_adjust_point_radius);
        mPointZoomInRadius = getResources().getDimension(R.dimen.doc_photo_adjust_point_radius_zoomin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Clears the cached bound and matrix so they are rebuilt from the new view instead of the
     * previous one.
     */
    public void attachImageView(EditorView imageView, Bitmap image) {
        mAttachedView = imageView;
        mImage = image;
        mImageBound = null;
        mImageMatrix = null;
    }

    public void setOnPointsUpdateListener(OnPointUpdateListener listener) {
        mOnPointsUpdateListener = listener;
    }

    /**
     * Maps the current corners through the attached view's global matrix and replaces them with
     * new PointInfo objects. The new objects carry the base radius and no animator references.
     * mPointInfos must already be set by setPoints.
     */
    public void refreshPoints() {
        float[] values = new float[8];
        for (int i = 0; i < mPointInfos.length; i++) {
            values[i * 2] = mPointInfos[i].x;
            values[i * 2 + 1] = mPointInfos[i].y;
        }
        // mapPoints transforms the array in place, pairing entries as x,y.
        mAttachedView.getGlobalMatrix().mapPoints(values);
        for (int i = 0; i < 4; i++) {
            PointInfo point = new PointInfo();
            point.index = i;
            point.x = values[i * 2];
            point.y = values[i * 2 + 1];
            mPointInfos[i] = point;
        }
        invalidate();
    }

    /**
     * Takes eight floats (four x,y corners in image pixels), maps them into view coordinates with
     * the attached view's image matrix, checks the shape, and reports the result through onInit.
     */
    public void setPoints(float[] values) {
        int width = 0;
        int height = 0;
        if (mImage != null) {
            width = mImage.getWidth();
            height = mImage.getHeight();
        }

        // Any null or wrongly sized input falls back to the full image. For a 400x300 image the
        // corners become (400,0), (400,300), (0,300), (0,0), which runs clockwise from top-right.
        // With no bitmap all eight values are zero.
        if (values == null || values.length != 8) {
            values = new float[8];
            values[0] = width;
            values[1] = 0;
            values[2] = width;
            values[3] = height;
            values[4] = 0;
            values[5] = height;
            values[6] = 0;
            values[7] = 0;
            Log.d(TAG, "float length is not allowed, adjusted to the origin image");
        }
        // Throws IllegalArgumentException when attachImageView has not run, before any mapping
        // happens.
        checkStatus();
        float[] transformed = new float[8];
        // The copy keeps the caller's array unchanged by the in-place mapPoints below.
        System.arraycopy(values, 0, transformed, 0, transformed.length);
        Log.d(TAG, "receive points is: " + Arrays.toString(transformed));
        Matrix matrix = getImageMatrix();
        matrix.mapPoints(transformed);
        // The array is allocated once and reused; each call replaces all four entries with fresh
        // PointInfo objects.
        if (mPointInfos == null) {
            mPointInfos = new PointInfo[4];
        }
        for (int i = 0; i < 4; i++) {
            PointInfo point = new PointInfo();
            point.index = i;
            point.x = transformed[i * 2];
            point.y = transformed[i * 2 + 1];
            mPointInfos[i] = point;
        }
        mValid = validRegion(mPointInfos);
        if (mOnPointsUpdateListener != null) {
            mOnPointsUpdateListener.onInit(mValid);
        }
        invalidate();
    }

    /**
     * Returns the corners in image pixel coordinates by applying the inverse of the attached
     * view's current image matrix to the stored view coordinates.
     */
    public float[] getPoints() {
        if (mPointInfos == null) {
            Log.e(TAG, "mPointInfos is null, returning default points");
            // Eight zeros are returned when no points have been set.
            return new float[8];
        }
        float[] points = new float[8];
        for (int i = 0; i < mPointInfos.length; i++) {
            points[i * 2] = mPointInfos[i].x;
            points[i * 2 + 1] = mPointInfos[i].y;
        }
        Matrix inversedMatrix = getInversedImageMatrix();
        inversedMatrix.mapPoints(points);
        Log.d(TAG, "return points is: " + Arrays.toString(points));
        return points;
    }

    /**
     * 0xFFFFFF has alpha zero, so outline and fill become transparent white and the mask becomes
     * fully transparent. The overlay shows nothing until fadeIn raises the alphas.
     */
    public void colorBeforeFadeIn() {
        mOutlineColor = 0xFFFFFF;
        mPointFillingColor = 0xFFFFFF;
        mMaskColor = 0;
    }

    /**
     * Animates three alpha channels from 0 to their targets over ANIM_DURATION. Each update
     * rebuilds the colors with fixed RGB values and redraws.
     */
    public void fadeIn() {
        AnimState from = new AnimState("alphaFrom");
        from.add("mask_animate", 0);
        from.add("outline_animate", 0);
        from.add("circle_animate", 0);
        AnimState to = new AnimState("alphaTo");
        // 255 * 114 / 255 = 114 (0x72) for the mask, and 255 * 0x33 / 255 = 51 (0x33) for the
        // fill, which match the initial static colors.
        to.add("mask_animate", DEFAULT_MAX_ALPHA * MASK_MAX_ALPHA / 255);
        to.add("outline_animate", DEFAULT_MAX_ALPHA);
        to.add("circle_animate", DEFAULT_MAX_ALPHA * 0x33 / 255);
        AnimConfig config = new AnimConfig().setEase(EaseManager.getStyle(6, ANIM_DURATION));
        config.addListeners(new TransitionListener() {
            @Override
            public void onUpdate(Object toTag, Collection<UpdateInfo> list) {
                // Only values present in this update are applied; a color whose name is missing
                // keeps its last value.
                if (UpdateInfo.findByName(list, "mask_animate") != null) {
                    mMaskColor = Color.argb(UpdateInfo.findByName(list, "mask_animate").getIntValue(), 0, 0, 0);
                }
                if (UpdateInfo.findByName(list, "outline_animate") != null) {
                    mOutlineColor = Color.argb(UpdateInfo.findByName(list, "outline_animate").getIntValue(), 0xFF, 0xFF, 0xFF);
                }
                if (UpdateInfo.findByName(list, "circle_animate") != null) {
                    mPointFillingColor = Color.argb(UpdateInfo.findByName(list, "circle_animate").getIntValue(), 0xFF, 0xFF, 0xFF);
                }
                invalidate();
            }
        });
        Folme.useValue().fromTo(from, to, config);
    }

    public boolean isPointMoved() {
        return mIsPointMoved;
    }

    private void checkStatus() {
        if (mAttachedView == null) {
            throw new IllegalArgumentException("image view must set first");
        }
    }

    /**
     * Copies the attached view's matrix into a new Matrix, so later mapping never alters the
     * view's own matrix. It throws like checkStatus when no view is attached.
     */
    private Matrix getImageMatrix() {
        checkStatus();
        Matrix matrix = new Matrix();
        matrix.set(mAttachedView.getImageMatrix());
        mImageMatrix = matrix;
        return matrix;
    }

    private Matrix getInversedImageMatrix() {
        return MatrixUtils.inverseMatrix(getImageMatrix());
    }

    /**
     * Maps the bitmap rectangle through the image matrix into view coordinates. With no bitmap it
     * returns an empty rectangle at the origin.
     */
    private RectF getImageBound() {
        if (mImage == null) {
            mImageBound = new RectF(0, 0, 0, 0);
            return mImageBound;
        }
        RectF rect = new RectF(0, 0, mImage.getWidth(), mImage.getHeight());
        getImageMatrix().mapRect(rect);
        mImageBound = rect;
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bound is refreshed each frame before the null check, so clamping in validatePoint
        // uses the image position from the most recent draw.
        mImageBound = getImageBound();
        if (mPointInfos == null) {
            return;
        }

        mOutline.reset();
        mOutline.moveTo(mPointInfos[0].x, mPointInfos[0].y);
        mOutline.lineTo(mPointInfos[1].x, mPointInfos[1].y);
        mOutline.lineTo(mPointInfos[2].x, mPointInfos[2].y);
        mOutline.lineTo(mPointInfos[3].x, mPointInfos[3].y);
        mOutline.close();
        int save = canvas.save();
        // Clipping with DIFFERENCE limits drawColor to the area outside the quadrilateral, which
        // dims everything but the selection. Restoring removes the clip before the circles are
        // drawn.
        canvas.clipPath(mOutline, Region.Op.DIFFERENCE);
        canvas.drawColor(mMaskColor);
        canvas.restoreToCount(save);
        // The circles are drawn first and the outline stroke last, so the edges pass over the
        // circles.
        for (int i = 0; i < 4; i++) {
            drawCircle(canvas, mPointInfos[i]);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mOutlineColor);
        mPaint.setStrokeWidth(mOutlineWidth);
        canvas.drawPath(mOutline, mPaint);
    }

    /**
     * A zoomed point with a bitmap shows a magnifier inside its circle. Otherwise the circle is
     * filled with the translucent fill color. A stroked ring is added in both cases.
     */
    private void drawCircle(Canvas canvas, PointInfo point) {
        if (point.zoomInStatus() && mImage != null) {
            int save = canvas.save();
            mPointOutline.reset();
            mPointOutline.addCircle(point.x, point.y, point.radius, Path.Direction.CCW);
            canvas.clipPath(mPointOutline);
            Matrix matrix = new Matrix();
            // The image matrix runs first and the 3x scale about the corner runs second. An image
            // detail drawn 2 px right and 1 px below the corner therefore appears 6 px right and 3
            // px below it inside the circle.
            matrix.setScale(3, 3, point.x, point.y);
            matrix.preConcat(getImageMatrix());
            canvas.drawBitmap(mImage, matrix, null);
            canvas.restoreToCount(save);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mPointFillingColor);
            canvas.drawCircle(point.x, point.y, point.radius, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mOutlineWidth);
        mPaint.setColor(mOutlineColor);
        canvas.drawCircle(point.x, point.y, point.radius, mPaint);
    }

    /**
     * Returns the corner closest to the touch with no distance limit, so a touch anywhere grabs a
     * corner. On equal distances the lower index wins. It returns null only when no points exist.
     */
    private PointInfo getTargetPoint(MotionEvent event) {
        if (mPointInfos == null) {
            return null;
        }
        PointInfo target = null;
        for (int i = 0; i < 4; i++) {
            PointInfo point = mPointInfos[i];
            if (target != null && !(MathUtils.dst(event.getX(), event.getY(), target.x, target.y)
                    > MathUtils.dst(event.getX(), event.getY(), point.x, point.y))) {
                continue;
            }
            target = point;
        }
        return target;
    }

    /**
     * For each corner, checks that the angle between its neighbours is at least MIN_ANGEL. It also
     * checks that the corner lies at least one radius from the line through its neighbours and at
     * least two radii from each neighbour.
     */
    private boolean validRegion(PointInfo[] pointInfos) {
        if (pointInfos == null || pointInfos.length != 4) {
            return false;
        }
        for (int i = 0; i < pointInfos.length; i++) {
            PointInfo point = pointInfos[i];
            PointInfo prev = pointInfos[moduloToRange(i - 1)];
            PointInfo next = pointInfos[moduloToRange(i + 1)];
            double angle = angle(prev, point, next);
            if (angle < MIN_ANGEL) {
                return false;
            }
            double distance = dstToLine(point, prev, next);
            if (distance < mPointRadius) {
                return false;
            }
            if (dst(point, prev) < mPointRadius * 2
                    || dst(point, next) < mPointRadius * 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works out where the dragged corner would land and returns whether that shape is valid.
     * Separately, it moves the corner there, clamped to the image bound, when the move is allowed.
     * Validity and movability are independent, so a corner can move into an invalid shape, which
     * the caller then reports as false.
     */
    private boolean validatePoint(MotionEvent event, PointF prevEventPosition, PointInfo point, PointInfo[] pointInfos) {
        if (point == null) {
            return false;
        }
        int index = point.index;
        if (mValidatePointInfo == null) {
            mValidatePointInfo = new PointInfo();
        }
        // The proposed position is the corner plus the finger's delta since the last event, not
        // the finger's absolute position.
        float dx = event.getX() - prevEventPosition.x;
        float dy = event.getY() - prevEventPosition.y;
        mValidatePointInfo.x = point.x + dx;
        mValidatePointInfo.y = point.y + dy;
        PointInfo prev = pointInfos[moduloToRange(index - 1)];
        PointInfo next = pointInfos[moduloToRange(index + 1)];
        PointInfo opposite = pointInfos[moduloToRange(index + 2)];

        double angle1 = angle(prev, mValidatePointInfo, next);
        double angle2 = angle(opposite, prev, mValidatePointInfo);
        double angle3 = angle(mValidatePointInfo, next, opposite);
        double angle4 = angle(next, opposite, prev);

        Log.d(TAG, String.format("angle ltr:%f,olt:%f,tro:%f,rol:%f", angle1, angle2, angle3, angle4));

        //validate angle
        boolean valid = true;
        // Every one of the four corner angles of the proposed shape must lie between MIN_ANGEL and
        // MAX_ANGEL inclusive.
        if ((angle1 < MIN_ANGEL || angle1 > MAX_ANGEL)
                || (angle2 < MIN_ANGEL || angle2 > MAX_ANGEL)
                || (angle3 < MIN_ANGEL || angle3 > MAX_ANGEL)
                || (angle4 < MIN_ANGEL || angle4 > MAX_ANGEL)) {
            valid = false;
            Log.d(TAG, "there is angle less than 30 degree or large than 150 degree ");
        }
        // The moved corner must keep at least one radius from the infinite lines through
        // prev-next, next-opposite and prev-opposite.
        if (dstToLine(mValidatePointInfo, prev, next) < mPointRadius
                || dstToLine(mValidatePointInfo, next, opposite) < mPointRadius
                || dstToLine(mValidatePointInfo, prev, opposite) < mPointRadius) {
            valid = false;
            Log.d(TAG, "cross opposite side or neighbour side extension");
        }

        //validate move
        int sum = 0;
        // Counts how many of the four angles come out negative. Two or more blocks the move.
        if (angle1 < 0) {
            sum++;
        }
        if (angle2 < 0) {
            sum++;
        }
        if (angle3 < 0) {
            sum++;
        }
        if (angle4 < 0) {
            sum++;
        }
        boolean moveable = true;
        if (sum >= 2) {
            moveable = false;
            Log.d(TAG, "cross quadrilateral");
        }
        double dst1 = dst(mValidatePointInfo, prev);
        double dst2 = dst(mValidatePointInfo, next);
        double dst3 = dst(mValidatePointInfo, opposite);
        // A move is refused only when it brings the corner closer to another corner and ends
        // within two radii of it. Moving away from a corner that is already close is allowed.
        if (((dst(point, prev) > dst1) && dst1 <= mPointRadius * 2)
                || ((dst(point, next) > dst2) && dst2 <= mPointRadius * 2)
                || ((dst(point, opposite) > dst3) && dst3 <= mPointRadius * 2)) {
            moveable = false;
            Log.d(TAG, "too close to other point");
        }
        if (moveable) {
            // The corner is clamped to the image rectangle. With a bound of left 10 and right 500,
            // a proposed x of 520 becomes 500.
            point.x = Math.max(mImageBound.left, Math.min(mImageBound.right, mValidatePointInfo.x));
            point.y = Math.max(mImageBound.top, Math.min(mImageBound.bottom, mValidatePointInfo.y));
            invalidate();
        }
        Log.d(TAG, String.format("point valid: %b,moveable: %b", valid, moveable));
        return valid;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result of super is ignored. Returning true for handled events keeps the rest of the
        // gesture coming to this view.
        super.onTouchEvent(event);
        if (mPointInfos == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                PointInfo target = getTargetPoint(event);
                if (target == null) {
                    return false;
                }
                // A shrink still in progress is cancelled so it does not fight the new zoom-in
                // over the radius.
                if (target.zoomOutAnim != null && target.zoomOutAnim.isRunning()) {
                    target.zoomOutAnim.cancel();
                    target.zoomOutAnim = null;
                }
                target.zoomInAnim = zoomInAnim(target);
                mTargetPoint = target;
                updateLastEvent(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                PointInfo target = mTargetPoint;
                if (target == null) {
                    return false;
                }
                mIsPointMoved = true;
                // mValid is overwritten on every move, and the listener receives the same value.
                mValid = validatePoint(event, mLastEventPosition, target, mPointInfos);
                if (mOnPointsUpdateListener != null) {
                    mOnPointsUpdateListener.onUpdate(mValid);
                }
                // The last position updates even when the move was refused, so a refused delta is
                // dropped rather than applied later.
                updateLastEvent(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                PointInfo target = mTargetPoint;
                if (target == null) {
                    return false;
                }
                if (target.zoomInAnim != null && target.zoomInAnim.isRunning()) {
                    target.zoomInAnim.cancel();
                    target.zoomInAnim = null;
                }
                // The zoom-out starts from the current radius, so an interrupted zoom-in shrinks
                // from wherever it stopped.
                target.zoomOutAnim = zoomOutAnim(target);
                target.zoomOutAnim.start();
                mTargetPoint = null;
                if (mOnPointsUpdateListener != null) {
                    mOnPointsUpdateListener.onFingerUp();
                }
                break;
            }
        }
        return true;
    }

    private void updateLastEvent(MotionEvent event) {
        if (mLastEventPosition == null) {
            mLastEventPosition = new PointF();
        }
        mLastEventPosition.x = event.getX();
        mLastEventPosition.y = event.getY();
    }

    /**
     * Builds, without starting, an animator that shrinks the radius back to the base. Its
     * reference is cleared when it ends, and a cancel also ends it.
     */
    private ValueAnimator zoomOutAnim(final PointInfo point) {
        ValueAnimator animator = ValueAnimator.ofFloat(point.radius, mPointRadius);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                point.zoomOutAnim = null;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                point.radius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // The duration scales with the remaining distance over the zoomed radius. With base 10 and
        // zoomed 30, a full shrink from 30 takes 20 / 30 * 200 = 133 ms.
        int duration = (int) ((point.radius - mPointRadius) / mPointZoomInRadius * ANIM_DURATION);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Starts an animator that grows the radius to the zoomed size and clears its reference when it
     * ends.
     */
    private ValueAnimator zoomInAnim(final PointInfo point) {
        ValueAnimator animator = ValueAnimator.ofFloat(point.radius, mPointZoomInRadius);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                point.zoomInAnim = null;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                point.radius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // With base 10 and zoomed 30, growing from 10 takes 133 ms. Growing from 20 after an
        // interrupted shrink takes 10 / 30 * 200 = 66 ms.
        int duration = (int) ((mPointZoomInRadius - point.radius) / mPointZoomInRadius * ANIM_DURATION);
        animator.setDuration(duration);
        animator.start();
        return animator;
    }

    private int moduloToRange(int i) {
        // Neighbour and opposite indices such as index - 1 or index + 2 pass through here with the
        // range 0 to 4.
        return MathUtils.moduloToRange(i, 0, 4);
    }

    private static double dst(PointInfo p1, PointInfo p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Divides the determinant of the vectors (point - first) and (second - first) by the edge
     * length, which gives the perpendicular distance to the infinite line through both edge
     * points. A point beyond either end is measured to the line's extension.
     */
    private static double dstToLine(PointInfo point, PointInfo edgeLtr, PointInfo edgeRtl) {
        return Math.abs(MathUtils.det(point.x - edgeLtr.x, point.y - edgeLtr.y, edgeRtl.x - edgeLtr.x, edgeRtl.y - edgeLtr.y)
                / dst(edgeLtr, edgeRtl));
    }

    /**
     * Measures the angle at the middle point between the vectors pointing to next and to prev.
     */
    private static double angle(PointInfo prev, PointInfo point, PointInfo next) {
        return MathUtils.angle(next.x - point.x, next.y - point.y, prev.x - point.x, prev.y - point.y);
    }
}

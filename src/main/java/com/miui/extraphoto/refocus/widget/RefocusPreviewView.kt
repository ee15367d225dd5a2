/*
 * Shows an image and, on a single tap, briefly draws a focus bracket of four corner marks centred
 * on the tapped point. A tap stores the coordinates, restarts the animator through start() and
 * passes the point to the registered OnPointClickListener. The animator's update listener writes
 * mProgress and invalidates the view. Its start, cancel and end callbacks switch mCanDraw, so
 * onDraw paints the bracket only while an animation is running. Each frame rebuilds the shared
 * mRectFocusPath twice: first as a wider, translucent dark outline, then as the white line on top.
 */
package com.miui.extraphoto.refocus.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.miui.extraphoto.refocus.R

class RefocusPreviewView(context: Context, attributeSet: AttributeSet?) : AppCompatImageView(context, attributeSet) {
    private val OUTLINE_COLOR = 0x26000000
    private val OUTLINE_WIDTH = 2
    private val WHITE_LINE_WIDTH = 4
    /**
     * This is 4 + 2*2 = 8 pixels, so the dark stroke shows 2 pixels past each side of the white
     * stroke.
     */
    private val OUTER_STROKE_WIDTH = WHITE_LINE_WIDTH + OUTLINE_WIDTH * 2

    internal var mCurrentX = 0f
    internal var mCurrentY = 0f
    /**
     * The listener gets this same PointF instance on every tap, and the next tap overwrites it.
     */
    internal val mCurrentPoint = PointF()
    private var mCanDraw = false
    private var mProgress = 0f
    private var mSquareSideLen = 0f
    private var mSquareTargetSideLen = 0f
    private var mShortLineLen = 0f
    private lateinit var mPaintOutSide: Paint
    private lateinit var mPaintInside: Paint
    private lateinit var mValueAnimator: ValueAnimator
    private lateinit var mGestureDetector: GestureDetector
    private lateinit var mRectFocusPath: Path
    internal var mPointClickListener: OnPointClickListener? = null
    private val mGestureListener: GestureDetector.OnGestureListener = object : GestureDetector.OnGestureListener {
        // Returning true claims the gesture; otherwise the detector would not get the rest of the
        // event stream and onSingleTapUp would never fire.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onShowPress(e: MotionEvent) {
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            mCurrentX = e.x
            mCurrentY = e.y
            mCurrentPoint[mCurrentX] = mCurrentY
            start()
            if (null != mPointClickListener) {
                mPointClickListener?.onPointClick(mCurrentPoint)
            }
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return false
        }

        override fun onLongPress(e: MotionEvent) {
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            return false
        }
    }

    init {
        init()
    }

    private fun init() {
        mValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        mValueAnimator.duration = 400
        mValueAnimator.interpolator = DecelerateInterpolator()
        mValueAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
            mProgress = valueAnimator.animatedValue as Float
            invalidate()
        }
        mValueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animator: Animator) {
                mCanDraw = false
                invalidate()
            }

            override fun onAnimationEnd(animator: Animator) {
                mCanDraw = false
                invalidate()
            }

            override fun onAnimationStart(animator: Animator) {
                mCanDraw = true
            }
        })
        mPaintOutSide = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaintOutSide.style = Paint.Style.STROKE
        mPaintOutSide.color = OUTLINE_COLOR
        mPaintOutSide.strokeWidth = OUTER_STROKE_WIDTH.toFloat()
        mPaintOutSide.pathEffect = CornerPathEffect(WHITE_LINE_WIDTH.toFloat())
        mPaintInside = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaintInside.style = Paint.Style.STROKE
        mPaintInside.color = Color.WHITE
        mPaintInside.strokeWidth = WHITE_LINE_WIDTH.toFloat()
        mPaintInside.pathEffect = CornerPathEffect(WHITE_LINE_WIDTH.toFloat())
        val size = resources.getDimensionPixelSize(R.dimen.refocus_gesture_size)
        // For example, if refocus_gesture_size is 100 px, the bracket starts 90 px wide, settles
        // at 80 px, and each corner arm is 15 px long.
        mSquareSideLen = size * 0.9f
        mSquareTargetSideLen = size * 0.8f
        mShortLineLen = size * 0.15f
        mGestureDetector = GestureDetector(context, mGestureListener)
        // Long-press detection is off, so holding a finger down does not go to onLongPress.
        mGestureDetector.setIsLongpressEnabled(false)
        mRectFocusPath = Path()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!mCanDraw) {
            return
        }
        // Only the first half of the animation shrinks the bracket. A progress of 0.25 maps to
        // 0.5, giving a side of 0.85 of the gesture size. From 0.5 on, the side stays at the 0.8
        // target until the animation ends and the bracket disappears.
        val progress = progressInRange(mProgress, 0f, .5f)
        val value = valueByProgress(progress, mSquareSideLen, mSquareTargetSideLen)
        val borderLen = value / 2
        // The outline pass makes each corner arm longer by OUTLINE_WIDTH, so its dark edge also
        // covers the arm ends of the white pass drawn next. The path is rebuilt for each pass
        // because both passes share mRectFocusPath.
        createFocusRectPath(mCurrentX, mCurrentY, borderLen, mShortLineLen + OUTLINE_WIDTH)
        canvas.drawPath(mRectFocusPath, mPaintOutSide)
        createFocusRectPath(mCurrentX, mCurrentY, borderLen, mShortLineLen)
        canvas.drawPath(mRectFocusPath, mPaintInside)
    }

    /**
     * Builds four separate L-shaped corner marks with arms shortLineLen long, on a square whose
     * half side is borderLen. Relative moves jump over the 2*borderLen - 2*shortLineLen gap
     * between corners, so no edge is drawn between them.
     */
    private fun createFocusRectPath(centerX: Float, centerY: Float, borderLen: Float, shortLineLen: Float) {
        val borderDisLen = borderLen * 2
        mRectFocusPath.reset()
        // 左上角
        mRectFocusPath.moveTo(centerX - borderLen, centerY - borderLen + shortLineLen)
        mRectFocusPath.rLineTo(0f, -shortLineLen)
        mRectFocusPath.rLineTo(shortLineLen, 0f)
        // 右上角
        mRectFocusPath.rMoveTo(borderDisLen - 2 * shortLineLen, 0f)
        mRectFocusPath.rLineTo(shortLineLen, 0f)
        mRectFocusPath.rLineTo(0f, shortLineLen)
        // 右下角
        mRectFocusPath.rMoveTo(0f, borderDisLen - 2 * shortLineLen)
        mRectFocusPath.rLineTo(0f, shortLineLen)
        mRectFocusPath.rLineTo(-shortLineLen, 0f)
        // 左下角
        mRectFocusPath.rMoveTo(-borderDisLen + 2 * shortLineLen, 0f)
        mRectFocusPath.rLineTo(-shortLineLen, 0f)
        mRectFocusPath.rLineTo(0f, -shortLineLen)
        // Moves the pen back to the starting point without drawing anything.
        mRectFocusPath.rMoveTo(0f, -borderDisLen + 2 * shortLineLen)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every touch goes through the detector, so only a single tap changes the view's state.
        return mGestureDetector.onTouchEvent(event!!)
    }

    internal fun start() {
        // Cancelling first makes a repeated tap restart the bracket from full size. The cancel
        // callback clears mCanDraw, and the start callback sets it again.
        mValueAnimator.cancel()
        mValueAnimator.start()
    }

    fun setPointClickListener(pointClickListener: OnPointClickListener?) {
        mPointClickListener = pointClickListener
    }

    interface OnPointClickListener {
        fun onPointClick(point: PointF)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the animation so that no more invalidate calls happen after the view leaves the
        // window.
        mValueAnimator.cancel()
    }

    /**
     * Maps progress linearly from [rangeStart, rangeEnd] onto [0, 1] and clamps values outside
     * that range. rangeEnd must be greater than rangeStart.
     */
    private fun progressInRange(progress: Float, rangeStart: Float, rangeEnd: Float): Float {
        return if (progress <= rangeStart) {
            0f
        } else if (progress >= rangeEnd) {
            1f
        } else {
            (progress - rangeStart) / (rangeEnd - rangeStart)
        }
    }

    private fun valueByProgress(progress: Float, min: Float, max: Float): Float {
        // Linear interpolation. min may be larger than max, as in onDraw, where the side shrinks
        // from 0.9 to 0.8 of the size.
        return min + progress * (max - min)
    }
}

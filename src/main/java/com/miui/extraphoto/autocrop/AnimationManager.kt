/*
 * Drives the shared-element enter transition and the zoom animations for the auto-crop screen.
 * tryConfigAnimationMode must run first, because it requests the activity-transitions window
 * feature and decides mDoEnterTransition. postActivityCreate then reads the preview size and
 * matrix from the intent, names the shared views and postpones entering. startTransition installs
 * an ImageTransition as the shared-element enter transition and then releases the postponed entry.
 * Separately, startScaleAnimation zooms a target view in from the photo's on-screen bounds while
 * the photo view, redrawn as a captioned rounded bitmap, shrinks onto it and then hides, and
 * startShowAnimation fades a bottom group in.
 */
package com.miui.extraphoto.autocrop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.transition.Transition
import android.transition.TransitionSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.miui.extraphoto.common.compat.SystemUiUtil
import com.miui.extraphoto.common.permission.PermissionCheckHelper
import com.miui.extraphoto.common.permission.PermissionUtils
import com.miui.extraphoto.common.transition.ImageTransition
import com.miui.extraphoto.common.utils.ScreenUtils
import miuix.animation.Folme
import miuix.animation.IVisibleStyle
import miuix.animation.base.AnimConfig
import miuix.animation.controller.AnimState
import miuix.animation.listener.TransitionListener
import miuix.animation.property.ViewProperty
import miuix.appcompat.app.AppCompatActivity
import miuix.view.animation.CubicEaseInOutInterpolator

class AnimationManager(private val mActivity: AppCompatActivity) {
    private var mDoEnterTransition = false
    private var mPhotoViewName: String? = null
    private var mMenuViewName: String? = null
    private var mImageHeight = 0
    private var mImageWidth = 0
    private var mMatrix = Matrix()

    private val mEnterDuration = 330L
    private val fromRect = Rect()

    companion object {
        private const val TAG = "AnimationManager"
    }

    /**
     * Returns true only when all four hold: the window feature request succeeds, the launching
     * intent sets extra_has_transition, the chooser is not in compat mode, and no runtime
     * permission is still ungranted. Window.requestFeature has to be called before the content
     * view is set, so this belongs early in onCreate.
     */
    fun tryConfigAnimationMode(isCompatChooser: Boolean): Boolean {
        SystemUiUtil.setDrawSystemBarBackground(mActivity.window)
        mDoEnterTransition = mActivity.window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
                && mActivity.intent.getBooleanExtra("extra_has_transition", false)
                && !isCompatChooser && !haveUnGrantedPermissions()

        // These names are loaded even when no transition runs. postActivityCreate assigns them to
        // the views, and configureEnterTransition targets the photo name.
        mPhotoViewName = mActivity.getString(R.string.extra_photo_common_transition_image_view)
        mMenuViewName = mActivity.getString(R.string.extra_photo_common_transition_menu_view)
        return mDoEnterTransition
    }

    /**
     * True only when the activity implements PermissionCheckCallback and at least one of its
     * runtime permissions is ungranted. A null or empty list on either side counts as nothing
     * pending.
     */
    private fun haveUnGrantedPermissions(): Boolean {
        if (mActivity is PermissionCheckHelper.PermissionCheckCallback) {
            val permissions = (mActivity as PermissionCheckHelper.PermissionCheckCallback).runtimePermissions
            if (permissions != null && permissions.isNotEmpty()) {
                val denied = PermissionUtils.getUngrantedPermissions(mActivity, permissions)
                if (denied != null && denied.isNotEmpty()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Does nothing unless tryConfigAnimationMode enabled the transition. It puts the photo view
     * into the sender's preview matrix before the first frame. The size extras default to 0 when
     * absent.
     */
    fun postActivityCreate(photoView: ImageView, uselessView: View) {
        if (!mDoEnterTransition) return

        val intent = mActivity.intent
        mImageWidth = intent.getIntExtra("extra_preview_image_width", 0)
        mImageHeight = intent.getIntExtra("extra_preview_image_height", 0)
        val small = intent.getFloatArrayExtra("extra_preview_image_matrix")
        mMatrix.setValues(small)
        photoView.transitionName = mPhotoViewName
        photoView.imageMatrix = mMatrix
        photoView.getDrawingRect(fromRect)
        uselessView.transitionName = mMenuViewName
        // Holds the window's enter transition until startTransition calls
        // startPostponedEnterTransition.
        mActivity.postponeEnterTransition()
    }


    fun hasTransition(): Boolean {
        return this.mDoEnterTransition
    }

    /**
     * Has no effect unless the transition was enabled. The transition set is installed before the
     * postponed entry is released, so it is in place when the entry resumes.
     */
    fun startTransition(enterListener: Transition.TransitionListener) {
        if (mDoEnterTransition) {
            configureEnterTransition(enterListener)
            Log.d(TAG, "startPostponedEnterTransition")
            mActivity.startPostponedEnterTransition()
        }
    }

    /**
     * Only the view carrying mPhotoViewName is targeted. ImageTransition receives the matrix and
     * image size read in postActivityCreate, both the transition and the set last mEnterDuration
     * (330 ms), and the caller's listener is attached to the set.
     */
    private fun configureEnterTransition(enterListener: Transition.TransitionListener) {
        val enterTransitions = TransitionSet()
        val imageTransition: Transition = ImageTransition(true, mMatrix, mImageWidth, mImageHeight)
        imageTransition.interpolator = CubicEaseInOutInterpolator()
        imageTransition.addTarget(mPhotoViewName)
        imageTransition.duration = mEnterDuration
        enterTransitions.duration = mEnterDuration
        enterTransitions.addTransition(imageTransition)
        enterTransitions.addListener(enterListener)
        mActivity.window.sharedElementEnterTransition = enterTransitions
    }

    /**
     * xScale is the displayed image width divided by a target width of half the small screen width
     * minus marginEnd and offsetY. For example, a 1080 px screen with marginEnd 40 and offsetY 20
     * gives 540 - 60 = 480, so a 960 px wide image yields xScale 2.0. The target view then starts
     * at twice its size, and the photo view ends at half scale.
     */
    fun startScaleAnimation(
        anchorView: ImageView,
        displayBitmap: Bitmap,
        targetView: View,
        marginEnd: Int,
        offsetY: Int,
        mContentHeadFlipped: Boolean
    ) {
        targetView.visibility = View.VISIBLE
        val fromRect = getBitmapPositionInsideImageView(anchorView)
        val toRect = Rect()
        targetView.getHitRect(toRect)
        Log.d(
            TAG,
            String.format("startScaleAnimation fromRect:%s, toRect:%s", fromRect.toString(), toRect.toString())
        )
        val mTargetWidth: Int =
            (ScreenUtils.getPhysicalScreenSmallWidthPx(mActivity) / 2 - marginEnd - offsetY)
        val xScale: Float = fromRect.width() * 1f / mTargetWidth
        // The target starts shifted left by offsetY and down by the gap between the image top and
        // its own top. Its horizontal pivot sits at offsetY, or at fromRect.width() - offsetY when
        // flipped, so it grows from the matching side.
        doZoomAnimationForRecyclerView(
            targetView, xScale,
            -offsetY,
            fromRect.top - toRect.top,
            if (mContentHeadFlipped) fromRect.width() - offsetY else offsetY
        )
        // The caption is drawn on a mutable ARGB_8888 copy, so displayBitmap stays untouched. The
        // copy is recycled when the photo view's animation completes.
        val textBitmap: Bitmap = displayBitmap.copy(Bitmap.Config.ARGB_8888, true)
        anchorView.setImageDrawable(createRoundTextBitmap(textBitmap, xScale, mContentHeadFlipped))
        // The X target moves the image's horizontal centre onto the centre of a target-width box
        // offset by offsetY, negated unless flipped. The Y target subtracts the top offset that a
        // 1/xScale shrink about the image centre leaves, so the scaled image's top meets
        // toRect.top.
        doZoomAnimationForTransitionView(
            anchorView, textBitmap, xScale,
            if (mContentHeadFlipped) {
                (fromRect.left + fromRect.width() / 2 - mTargetWidth / 2f - offsetY)
            } else {
                (-(fromRect.left + fromRect.width() / 2 - mTargetWidth / 2f - offsetY))
            },
            - (fromRect.top + fromRect.height() / 2 - fromRect.height() / (2 * xScale) - toRect.top)
        )
    }

    /**
     * Estimates the drawable's shown bounds in the view's own coordinates by scaling its intrinsic
     * size with the matrix scale and centring it. It assumes a centred image and ignores the
     * matrix translation. For example, a 1000x800 drawable at scale 0.9 in a 1080x1200 view gives
     * 900x720 at (90, 240). A null view or drawable yields an empty Rect.
     */
    private fun getBitmapPositionInsideImageView(imageView: ImageView?): Rect {
        val ret: Rect = Rect()
        if (null == imageView || null == imageView.drawable) {
            return ret
        }
        val p = FloatArray(9)
        imageView.imageMatrix.getValues(p)
        // Index 0 is Matrix.MSCALE_X.
        val xScale = p[0]
        val yScale = p[Matrix.MSCALE_Y]
        val d: Drawable = imageView.drawable
        val origW = d.intrinsicWidth
        val origH = d.intrinsicHeight
        val actW = Math.round(origW * xScale)
        val actH = Math.round(origH * yScale)
        val imgViewW = imageView.width
        val imgViewH = imageView.height
        val top = (imgViewH - actH) / 2
        val left = (imgViewW - actW) / 2
        ret.left = left
        ret.top = top
        ret.right = left + actW
        ret.bottom = top + actH

        return ret
    }

    /**
     * The marginEnd argument is used as the starting X translation. The view is jumped to the
     * enlarged, transparent, shifted from state and animated back to its laid-out position at full
     * opacity over at least mEnterDuration.
     */
    private fun doZoomAnimationForRecyclerView(
        view: View,
        scale: Float,
        marginEnd: Int,
        translationY: Int,
        pivotXThis: Int
    ) {
        // A pivotY of 0 keeps the top edge fixed while scaling, which the Y offset computed in
        // startScaleAnimation relies on.
        view.pivotX = pivotXThis.toFloat()
        view.pivotY = 0f
        val from: AnimState = AnimState("from")
            .add(ViewProperty.TRANSLATION_X, marginEnd)
            .add(ViewProperty.TRANSLATION_Y, translationY)
            .add(ViewProperty.SCALE_X, scale)
            .add(ViewProperty.SCALE_Y, scale)
            .add(ViewProperty.ALPHA, 0f)
        val to: AnimState = AnimState("to")
            .add(ViewProperty.TRANSLATION_X, 0f)
            .add(ViewProperty.TRANSLATION_Y, 0f)
            .add(ViewProperty.SCALE_X, 1f)
            .add(ViewProperty.SCALE_Y, 1f)
            .add(ViewProperty.ALPHA, 1f)
        Folme.useAt(view).state().setTo(from).to(
            to, *arrayOf<AnimConfig>(
                AnimConfig()
                    .setEase(-2, 0.9f, 0.3f)
                    .setMinDuration(mEnterDuration)
                    .addListeners(
                        object : TransitionListener() {
                            override fun onComplete(toTag: Any?) {
                                super.onComplete(toTag)
                                Log.d(TAG, "recyclerview animation onComplete")
                            }

                            override fun onBegin(toTag: Any?) {
                                Log.d(TAG, "recyclerview animation onBegin")
                                super.onBegin(toTag)
                            }
                        }
                    )
            )
        )
    }

    /**
     * Runs the reverse of the target's zoom: the view goes from identity to 1/scale with the given
     * translation, staying opaque. No pivot is set here.
     */
    private fun doZoomAnimationForTransitionView(
        transitionView: View,
        textBitmap: Bitmap,
        scale: Float,
        translationX: Float,
        translationY: Float
    ) {
        val animState: AnimState = AnimState("transitionViewFrom")
            .add(ViewProperty.TRANSLATION_X, 0f)
            .add(ViewProperty.TRANSLATION_Y, 0f)
            .add(ViewProperty.SCALE_X, 1f)
            .add(ViewProperty.SCALE_Y, 1f)
            .add(ViewProperty.ALPHA, 1f)
        val targetState: AnimState = AnimState("transitionViewTo")
            .add(ViewProperty.TRANSLATION_X, translationX)
            .add(ViewProperty.TRANSLATION_Y, translationY)
            .add(ViewProperty.SCALE_X, 1 / scale)
            .add(ViewProperty.SCALE_Y, 1 / scale)
            .add(ViewProperty.ALPHA, 1f)
        Folme.useAt(transitionView).state().setTo(animState).to(
            targetState, *arrayOf<AnimConfig>(
                AnimConfig()
                    .setEase(-2, 0.9f, 0.3f)
                    .setMinDuration(mEnterDuration)
                    .addListeners(
                        object : TransitionListener() {
                            override fun onComplete(toTag: Any?) {
                                super.onComplete(toTag)
                                Log.d(TAG, "transitionView animation onComplete")
                                // The view is hidden before the bitmap is recycled, so it no
                                // longer draws the drawable that wraps that bitmap.
                                transitionView.visibility = View.GONE
                                textBitmap.recycle()
                            }

                            override fun onBegin(toTag: Any?) {
                                super.onBegin(toTag)
                                Log.d(TAG, "transitionView animation onBegin")
                            }
                        }
                    )
            )
        )
    }

    /**
     * Draws the caption in white with a drop shadow onto the given bitmap, then wraps the bitmap
     * in a rounded drawable. Text size, corner radius and margins are multiplied by scale because
     * the view is later shrunk by 1/scale, so they end at their dimension sizes on screen. When
     * flipped, the text is placed from the right edge using bounds.right.
     */
    private fun createRoundTextBitmap(bitmap: Bitmap, scale: Float, mContentHeadFlipped: Boolean): Drawable {
        val text = mActivity.getString(R.string.auto_crop_origin_photo)
        val textSize =
            (mActivity.resources.getDimensionPixelSize(R.dimen.auto_crop_ratio_item_textview_size) * scale)
        val radius =
            (mActivity.resources.getDimensionPixelSize(R.dimen.px_18) * scale)
        val canvas = Canvas(bitmap)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.WHITE
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = textSize
        textPaint.isDither = true
        textPaint.setShadowLayer(5f, 0f, 2f, mActivity.getColor(R.color.drop_shadow_color))
        textPaint.typeface = Typeface.create("mipro-medium", Typeface.NORMAL)
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        val matrix = textPaint.fontMetrics
        val x = mActivity.resources.getDimensionPixelSize(R.dimen.auto_crop_ratio_item_textview_margin_start)
            .toFloat() * scale
        // The baseline sits the bottom margin above the bitmap's bottom, moved up by half the text
        // height and down by half the descent.
        val y: Float =
            (bitmap.height - mActivity.resources.getDimensionPixelSize(R.dimen.auto_crop_ratio_item_textview_margin_bottom)
                .toFloat() * scale - bounds.height() / 2 + matrix.bottom / 2)
        Log.d(TAG, "y $y bounds$bounds| matrix top${matrix.top} bottom${matrix.bottom}")
        canvas.drawText(text, if (mContentHeadFlipped) (bitmap.width - bounds.right - x) else x, y, textPaint)
        val drawable = RoundedBitmapDrawableFactory.create(mActivity.resources, bitmap)
        drawable.cornerRadius = radius
        drawable.setAntiAlias(true)
        return drawable
    }

    /**
     * Makes the group visible, then snaps it to the hidden alpha of 0 and fades it to 1. The
     * caller's listener receives the show animation's callbacks.
     */
    fun startShowAnimation(bottomZoneViewGroup: ViewGroup, listener: TransitionListener) {
        bottomZoneViewGroup.visibility = View.VISIBLE
        Folme.useAt(bottomZoneViewGroup)
            .visible()
            .setAlpha(1f, IVisibleStyle.VisibleType.SHOW)
            .setAlpha(0f, IVisibleStyle.VisibleType.HIDE)
            .setHide()
            .show(*arrayOf<AnimConfig>(AnimConfig().setEase(6, 200f).addListeners(listener)))
    }

}

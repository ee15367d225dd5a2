/*
 * Defines the base node of a tree of pendants that is sized, placed and drawn into a bitmap. snap
 * runs one pass. measure resolves width and height from layoutParams and intrinsicSize, layout
 * lets subclasses place children, and drawBackground then the subclass's doDraw paint onto a
 * BpCanvas over the output bitmap. The with... builders change the node in place and return it for
 * chaining. Parent links let getGlobalRect add offsets up to the root, and a layer-group filter
 * lets one tree be snapped per group.
 */
package com.xiaomi.pendant

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size

import com.xiaomi.pendant.canvas.BpCanvas
import com.xiaomi.pendant.canvas.ICanvas

import kotlin.math.min

abstract class Pendant {
    val id: String
    /**
     * Set by PendantGroup.add; getGlobalRect follows these links up to the root.
     */
    var parent: Pendant? = null

    /**
     * left and top are relative to the parent and are set by the parent's layout; width and height
     * change only through measure.
     */
    var left: Int = 0
    var top: Int = 0
    var width: Int = 0
        private set
    var height: Int = 0
        private set
    val right: Int
        get() = left + width
    val bottom: Int
        get() = top + height

    /**
     * The shader branch of drawBackground turns filtering and anti-aliasing off on this paint, and
     * nothing in this class turns them back on.
     */
    private val paint = Paint().apply {
        isFilterBitmap = true
        isAntiAlias = true
    }

    var layoutParams: PendantLayoutParams = PendantLayoutParams()
        private set
    private var background: PendantBackground = PendantBackground()
    /**
     * Empty means this pendant draws for any requested group; see matchLayerGroup.
     */
    private var layerGroup: String = ""

    constructor(id: String = "") {
        this.id = id
    }

    open fun findPendant(id: String): Pendant? {
        return if (this.id == id) this else null
    }

    /**
     * Recurses to the root. A child at (10, 20) inside a parent whose global rect starts at (100,
     * 0) yields a rect starting at (110, 20).
     */
    open fun getGlobalRect(): Rect {
        if (parent == null) {
            return Rect(left, top, right, bottom)
        }
        val rect = parent!!.getGlobalRect()
        return Rect(
            rect.left + left,
            rect.top + top,
            rect.left + right,
            rect.top + bottom
        )
    }

    // -999 leaves the current value unchanged
    open fun with(
        width: Int = -999,
        height: Int = -999,
        gravity: Int = -999,
        leftOffset: Int = -999,
        topOffset: Int = -999
    ): Pendant {
        if (width != -999) {
            layoutParams.width = width
        }
        if (height != -999) {
            layoutParams.height = height
        }
        if (gravity != -999) {
            layoutParams.gravity = gravity
        }
        if (leftOffset != -999) {
            layoutParams.leftOffset = leftOffset
        }
        if (topOffset != -999) {
            layoutParams.topOffset = topOffset
        }
        return this
    }

    open fun withBackground(color: Int): Pendant {
        val background = PendantBackground()
        background.color = color
        this.background = background
        return this
    }

    open fun withBackground(
        color: Int,
        image: Bitmap?,
        texture: Bitmap?,
        shader: BitmapShader? = null
    ): Pendant {
        val background = PendantBackground()
        background.color = color
        background.image = image
        background.texture = texture
        background.shader = shader
        this.background = background
        return this
    }

    open fun withLayerGroup(layerGroup: String): Pendant {
        this.layerGroup = layerGroup
        return this
    }

    open fun intrinsicSize(): Size {
        return Size(0, 0)
    }

    /**
     * Must run before layout and drawing, since width and height stay 0 until it does. A layout
     * width of -2 with widthMeasureSpec 500 gives 500, and the default -1 gives the intrinsic
     * width.
     */
    fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val intrinsicSize = intrinsicSize()
        var measureWidth = layoutParams.width
        var measureHeight = layoutParams.height

        // -2 takes the measure spec, other negative values the intrinsic size
        if (measureWidth != -2) {
            measureWidth = if (measureWidth < 0) intrinsicSize.width else measureWidth
        } else {
            measureWidth = widthMeasureSpec
        }

        if (measureHeight != -2) {
            measureHeight = if (measureHeight < 0) intrinsicSize.height else measureHeight
        } else {
            measureHeight = heightMeasureSpec
        }

        // -3 keeps the intrinsic aspect ratio
        if (layoutParams.width == -3 && intrinsicSize.height > 0) {
            measureWidth =
                intrinsicSize.width * measureHeight / intrinsicSize.height
        }
        if (layoutParams.height == -3 && intrinsicSize.width > 0) {
            measureHeight =
                intrinsicSize.height * measureWidth / intrinsicSize.width
        }

        this.width = measureWidth
        this.height = measureHeight
    }

    open fun layout(width: Int, height: Int) {

    }

    fun drawBackground(
        canvas: ICanvas,
        layerGroup: String
    ) {
        if (!matchLayerGroup(layerGroup)) {
            return
        }
        // Skips colours whose top alpha byte is zero, so a fully transparent colour draws nothing.
        if (background.color and -0x1000000 != 0) {
            canvas.drawColor(background.color)
        }
        // Without an image the method stops here, so the shader branch is reached only when an
        // image is also set.
        val image = background.image ?: return

        dstRect.set(0f, 0f, width.toFloat(), height.toFloat())
        // A 540x720 pendant gets scale 540 / 1080 = 0.5, so the shader pattern is drawn at half
        // size.
        if (background.shader != null) {
            // shader is scaled relative to a 1080 px reference size
            scale = min(width, height) / 1080f
            matrix.setScale(scale, scale)
            background.shader!!.setLocalMatrix(matrix)
            paint.shader = background.shader
            paint.isFilterBitmap = false
            paint.isAntiAlias = false
            canvas.drawRect(
                dstRect.left,
                dstRect.top,
                width.toFloat(),
                height.toFloat(),
                paint
            )
        } else {
            canvas.drawBitmap(image, null, dstRect, paint)
        }
    }

    private var dstRect = RectF()
    private val matrix = Matrix()
    private var scale = 1f

    abstract fun doDraw(
        canvas: ICanvas,
        layerGroup: String
    )

    /**
     * A null or empty request matches everything, and so does an empty group on this pendant;
     * otherwise the two strings must be equal.
     */
    protected fun matchLayerGroup(requestLayerGroup: String?): Boolean {
        if (requestLayerGroup.isNullOrEmpty()) {
            return true
        }
        if (layerGroup.isEmpty()) {
            return true
        }
        return layerGroup == requestLayerGroup
    }


    fun snap(
        /** output bitmap, or make a new one if null pass */
        bitmap: Bitmap? = null,
        /** color space of a new bitmap, sRGB if null */
        colorSpace: ColorSpace? = null,
        /** width used when the width wraps content */
        widthMeasureSpec: Int = 0,
        /** height used when the height wraps content */
        heightMeasureSpec: Int = 0,
        /** which layer group to draw */
        layerGroup: String = ""
    ): Bitmap {
        // Order matters: layout and bitmap creation use the width and height that measure has just
        // set. A supplied bitmap is drawn into as it is, whatever its size.
        measure(widthMeasureSpec, heightMeasureSpec)
        layout(width, height)
        val output = bitmap ?: Bitmap.createBitmap(
            width, height,
            Bitmap.Config.ARGB_8888, true,
            colorSpace ?: ColorSpace.get(ColorSpace.Named.SRGB)
        )
        val canvas = BpCanvas(output)
        drawBackground(canvas, layerGroup)
        doDraw(canvas, layerGroup)
        return output
    }

    /**
     * With the defaults, -1 sizes take the intrinsic size. Gravity 5 sets none of the bits the
     * groups test (0x20, 8, 0x10, 2), so the child sits at its offsets from the top-left.
     */
    class PendantLayoutParams(
        var width: Int = -1,
        var height: Int = -1,
        var gravity: Int = 5,
        var leftOffset: Int = 0,
        var topOffset: Int = 0
    )

    companion object
}

/*
 * Draws one bitmap as a leaf pendant, which can be rotated, faded, composited with a Porter-Duff
 * mode, or replaced by a scaled shader fill. intrinsicSize, called from measure, sets the source
 * rect to the whole bitmap and reports swapped sides for rotations that are not multiples of 180.
 * doDraw relies on that src, so measure must run before it.
 */
package com.xiaomi.pendant

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size

import com.xiaomi.pendant.canvas.ICanvas

import kotlin.math.min

class PendantBitmap : Pendant {
    private val bitmap: Bitmap
    private val rotate: Int

    private var src: Rect
    private var dst: RectF

    constructor(
        bitmap: Bitmap,
        rotate: Int,
        id: String,
        alpha: Float,
        shader: BitmapShader?
    ) : super(id) {
        this.bitmap = bitmap
        this.rotate = rotate
        this.src = Rect(0, 0, 0, 0)
        this.dst = RectF(0f, 0f, 0f, 0f)
        if (shader != null) {
            paint.shader = shader
        }
        // alpha is scaled to 0..255 and truncated, so 0.5 becomes 127.
        paint.alpha = (255 * alpha).toInt()
    }

    constructor(
        bitmap: Bitmap,
        rotate: Int,
        id: String,
        alpha: Float,
        shader: BitmapShader?,
        forbidSrc: Boolean,
        porterDuffMode: PorterDuff.Mode?
    ) : this(bitmap, rotate, id, alpha, shader) {
        // These run after the property initializers, so they override the defaults. With forbidSrc
        // true, doDraw draws nothing while the parent still paints this pendant's background.
        this.forbidSrc = forbidSrc
        this.porterDuffMode = porterDuffMode
    }

    override fun intrinsicSize(): Size {
        src = Rect(0, 0, bitmap.width, bitmap.height)
        // Any rotate that is not a multiple of 180 swaps the sides, so a 400x300 bitmap at rotate
        // 90 reports 300x400.
        return if (rotate % 180 != 0) {
            Size(bitmap.height, bitmap.width)
        } else {
            Size(bitmap.width, bitmap.height)
        }
    }

    override fun doDraw(
        canvas: ICanvas,
        requestLayerGroup: String
    ) {
        if (!matchLayerGroup(requestLayerGroup) || forbidSrc) {
            return
        }
        save = canvas.save()
        canvas.rotate(rotate.toFloat(), width / 2f, height / 2f)
        if (rotate % 180 != 0) {
            // Rotation pivots on the pendant centre, and this shift centres the swapped
            // height-by-width rect on that pivot, so once turned it covers the width-by-height
            // box. For 300x400 the shift is (-50, 50) and the bitmap is drawn into 400x300.
            canvas.translate((width - height) / 2f, (height - width) / 2f)
            dst = RectF(0f, 0f, height.toFloat(), width.toFloat())
        } else {
            dst = RectF(0f, 0f, width.toFloat(), height.toFloat())
        }
        val porterDuffMode = this.porterDuffMode
        if (porterDuffMode != null) {
            // The xfermode stays on the paint for every later draw.
            paint.xfermode = PorterDuffXfermode(porterDuffMode)
        }
        if (paint.shader != null) {
            scale = min(width, height) / 1080f
            matrix.setScale(scale, scale)
            paint.shader!!.setLocalMatrix(matrix)
            paint.isFilterBitmap = false
            paint.isAntiAlias = false
            canvas.drawRect(
                dst.left,
                dst.top,
                dst.right,
                dst.bottom,
                paint
            )
        } else {
            canvas.drawBitmap(bitmap, src, dst, paint)
        }
        // Undoes the rotate and translate so that siblings drawn afterwards are not affected.
        canvas.restoreToCount(save)
    }

    private var matrix = Matrix()
    private var scale = 1f
    private var paint = Paint().apply {
        isFilterBitmap = true
        isAntiAlias = true
    }
    private var forbidSrc = false
    private var porterDuffMode: PorterDuff.Mode? = null
    private var save: Int = 0
}

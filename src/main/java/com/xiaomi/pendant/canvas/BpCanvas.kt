/*
 * Adapts ICanvas onto an Android Canvas bound to one bitmap, so every call draws straight into
 * that bitmap.
 */
package com.xiaomi.pendant.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

class BpCanvas(private val bitmap: Bitmap) : ICanvas {
    /**
     * Created once per wrapper; Canvas requires the bitmap to be mutable.
     */
    private val canvas: Canvas =
        Canvas(
            bitmap
        )

    override fun drawColor(color: Int) {
        canvas.drawColor(color)
    }

    override fun drawBitmap(bitmap: Bitmap, rect: Rect?, dst: RectF, paint: Paint?) {
        canvas.drawBitmap(bitmap, rect, dst, paint)
    }

    /**
     * Returns the save count to pass to restoreToCount, which undoes any rotate, translate or
     * clipRect applied after this save.
     */
    override fun save(): Int {
        return canvas.save()
    }

    override fun rotate(degrees: Float, px: Float, py: Float) {
        canvas.rotate(degrees, px, py)
    }

    override fun restoreToCount(saveCount: Int) {
        canvas.restoreToCount(saveCount)
    }

    override fun translate(dx: Float, dy: Float) {
        canvas.translate(dx, dy)
    }

    override fun clipRect(left: Int, top: Int, right: Int, bottom: Int) {
        canvas.clipRect(left, top, right, bottom)
    }

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        canvas.drawText(text, x, y, paint)
    }

    /**
     * Draws at the drawable's own bounds under the current transform and clip, so set the bounds
     * before calling.
     */
    override fun drawDrawable(drawable: Drawable) {
        drawable.draw(canvas)
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        canvas.drawRect(left, top, right, bottom, paint)
    }
}

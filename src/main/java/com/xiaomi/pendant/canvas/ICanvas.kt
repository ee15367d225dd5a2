/*
 * Declares the drawing calls a pendant makes, named and typed like android.graphics.Canvas
 * methods; the count that save returns is the value restoreToCount takes back.
 */
package com.xiaomi.pendant.canvas

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * What a pendant draws on.
 */
interface ICanvas {
    fun drawColor(color: Int)
    fun drawBitmap(bitmap: Bitmap, rect: Rect?, dst: RectF, paint: Paint?)
    fun save(): Int
    fun rotate(degrees: Float, px: Float, py: Float)
    fun restoreToCount(saveCount: Int)
    fun translate(dx: Float, dy: Float)
    fun clipRect(left: Int, top: Int, right: Int, bottom: Int)
    fun drawText(text: String, x: Float, y: Float, paint: Paint)
    fun drawDrawable(drawable: Drawable)
    fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint)
}

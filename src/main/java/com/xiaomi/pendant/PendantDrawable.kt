/*
 * Wraps an Android Drawable as a leaf pendant: its intrinsic size feeds measure, and on each draw
 * it is stretched to the measured width and height before being passed to the canvas.
 */
package com.xiaomi.pendant

import android.graphics.drawable.Drawable
import android.util.Size

import com.xiaomi.pendant.canvas.ICanvas

class PendantDrawable(private val drawable: Drawable) : Pendant() {
    override fun intrinsicSize(): Size {
        return Size(drawable.intrinsicWidth, drawable.intrinsicHeight)
    }

    override fun doDraw(
        canvas: ICanvas,
        requestLayerGroup: String
    ) {
        if (!matchLayerGroup(requestLayerGroup)) {
            return
        }
        drawable.setBounds(0, 0, width, height)
        draw(drawable, canvas)
    }

    private fun draw(drawable: Drawable, canvas: ICanvas) {
        canvas.drawDrawable(drawable)
    }
}

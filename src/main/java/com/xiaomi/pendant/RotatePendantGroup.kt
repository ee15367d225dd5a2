/*
 * Wraps a single child and draws it turned by a fixed angle. intrinsicSize measures only
 * children[0], so at least one child must be added first. It reports that child's size swapped
 * when rotate is not a multiple of 180. For the same case layout passes swapped dimensions to the
 * base layout, and doDraw rotates about the centre and then centres the child again.
 */
package com.xiaomi.pendant

import android.util.Size
import com.xiaomi.pendant.canvas.ICanvas

class RotatePendantGroup(private val rotate: Int) : PendantGroup() {
    private var groupWidth = 0
    private var groupHeight = 0
    override fun intrinsicSize(): Size {
        (children[0] as Pendant).measure(width, height)
        groupWidth = (children[0] as Pendant).width
        groupHeight = (children[0] as Pendant).height
        return if (rotate % 180 != 0) {
            Size(groupHeight, groupWidth)
        } else {
            Size(groupWidth, groupHeight)
        }
    }

    override fun layout(width: Int, height: Int) {
        if (rotate % 180 != 0) {
            super.layout(height, width)
        } else {
            super.layout(width, height)
        }
    }

    override fun doDraw(canvas: ICanvas, requestLayerGroup: String) {
        if (!matchLayerGroup(requestLayerGroup)) {
            return
        }
        canvas.rotate(rotate.toFloat(), width / 2f, height / 2f)
        if (rotate % 180 != 0) {
            // For example, width 40 and height 100 with rotate 90 translate by (-30, 30).
            canvas.translate((width - height).toFloat() / 2, (height - width).toFloat() / 2)
        }
        super.doDraw(canvas, requestLayerGroup)
    }
}

/*
 * Stacks child pendants in one shared box and rotates the whole group when it is drawn.
 * intrinsicSize measures every child and uses the largest width plus leftOffset and the largest
 * height plus topOffset as the box, rounds both to even, and swaps them when rotate is not a
 * multiple of 180. layout then places each child inside that box by its gravity bits. layout reads
 * groupWidth and groupHeight as intrinsicSize last wrote them, so intrinsicSize has to run first
 * or children are aligned against a zero box.
 */
package com.xiaomi.pendant

import android.util.Size
import com.xiaomi.pendant.canvas.ICanvas
import kotlin.math.max

/**
 * 层叠挂件组。
 * 可以设置每个挂件的对齐方式、在容器的中心偏移、组容器的旋转角度。
 */
class PendantGroupOverlap(private val rotate: Int, id: String) : PendantGroup(id) {
    private var groupWidth = 0
    private var groupHeight = 0

    // 根据所有Pendant的leftOffset，topOffset，width，height，确定groupWidth和groupHeight
    override fun intrinsicSize(): Size {
        groupWidth = 0
        groupHeight = 0
        children.forEach {
            (it as Pendant).measure(width, height)
            groupWidth = max(groupWidth, it.width + it.layoutParams.leftOffset)
            groupHeight = max(groupHeight, it.height + it.layoutParams.topOffset)
        }
        // Adding the remainder rounds an odd positive size up to even, e.g. 101 + 1 = 102.
        groupWidth += groupWidth % 2
        groupHeight += groupHeight % 2
        return if (rotate % 180 != 0) {
            Size(groupHeight, groupWidth)
        } else {
            Size(groupWidth, groupHeight)
        }
    }

    // 将Pendant摆放到各自的位置
    override fun layout(width: Int, height: Int) {
        children.forEach {
            val pendant = it as Pendant
            pendant.measure(width, height)
            if (rotate % 180 != 0) {
                pendant.layout(pendant.height, pendant.width)
            } else {
                pendant.layout(pendant.width, pendant.height)
            }
            val gravity = pendant.layoutParams.gravity
            // 0x20 水平居中，8 靠右，否则靠左
            pendant.left = when {
                // Centred example: groupWidth 100, child width 30 and leftOffset 4 give 50 - 15 +
                // 4 = 39, which the snapping below trims to 38.
                gravity and 0x20 != 0 -> groupWidth / 2 - pendant.width / 2 + pendant.layoutParams.leftOffset
                gravity and 8 != 0 -> groupWidth - pendant.width + pendant.layoutParams.leftOffset
                else -> pendant.layoutParams.leftOffset
            }
            // 0x10 垂直居中，2 靠下，否则靠上
            pendant.top = when {
                gravity and 0x10 != 0 -> groupHeight / 2 - pendant.height / 2 + pendant.layoutParams.topOffset
                gravity and 2 != 0 -> groupHeight - pendant.height + pendant.layoutParams.topOffset
                else -> pendant.layoutParams.topOffset
            }
            // Subtracting the remainder snaps a positive coordinate down to even, e.g. 39 becomes
            // 38, to match the even group size.
            pendant.left -= pendant.left % 2
            pendant.top -= pendant.top % 2
        }
    }

    override fun doDraw(canvas: ICanvas, requestLayerGroup: String) {
        if (!matchLayerGroup(requestLayerGroup)) {
            return
        }
        // The canvas turns about this group's centre; for a quarter turn the translate then shifts
        // the origin by half the width and height difference, e.g. width 40 and height 100 give
        // (-30, 30), so that the unrotated child box, whose sides are swapped, is centred again.
        canvas.rotate(rotate.toFloat(), width / 2f, height / 2f)
        if (rotate % 180 != 0) {
            canvas.translate((width - height) / 2f, (height - width) / 2f)
        }
        super.doDraw(canvas, requestLayerGroup)
    }
}

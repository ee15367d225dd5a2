/*
 * Lays child pendants out top to bottom in a column and rotates the column when it is drawn.
 * intrinsicSize sums each child's height plus topOffset for the height and takes the widest width
 * plus leftOffset. It rounds both to even and swaps them when rotate is not a multiple of 180.
 * layout goes through the children in list order with a running top, so each child starts below
 * the one before it, and aligns each child horizontally inside the groupWidth that intrinsicSize
 * stored. doDraw rotates about the centre in the same way as the overlap group.
 */
package com.xiaomi.pendant

import android.util.Size
import com.xiaomi.pendant.canvas.ICanvas
import kotlin.math.max

/**
 * 垂直线性挂件组。
 * 可以设置每个挂件的对齐方式、在容器的中心偏移、组容器的旋转角度。
 */
class PendantGroupVertical(private val rotate: Int, id: String) : PendantGroup(id) {
    private var groupWidth = 0
    private var groupHeight = 0

    // 根据所有Pendant的leftOffset，topOffset，width，height，确定groupWidth和groupHeight
    override fun intrinsicSize(): Size {
        groupWidth = 0
        groupHeight = 0
        children.forEach {
            (it as Pendant).measure(width, height)
            groupWidth = max(groupWidth, it.width + it.layoutParams.leftOffset)
            groupHeight += it.height + it.layoutParams.topOffset
        }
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
        var top = 0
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
                gravity and 0x20 != 0 -> groupWidth / 2 - pendant.width / 2 + pendant.layoutParams.leftOffset
                gravity and 8 != 0 -> groupWidth - pendant.width + pendant.layoutParams.leftOffset
                else -> pendant.layoutParams.leftOffset
            }
            // 组高度为-2时按2（靠下）或0x10（垂直居中）对齐，否则依次向下排列
            pendant.top = when {
                // When this group's own layoutParams.height is -2, bottom or centre gravity aligns
                // the child against the height passed to layout instead of stacking it, e.g.
                // height 200, child 40 and offset 0 put the child at top 160 for bottom gravity.
                layoutParams.height == -2 && gravity and 2 != 0 -> height - pendant.height + pendant.layoutParams.topOffset
                layoutParams.height == -2 && gravity and 0x10 != 0 -> height / 2 - pendant.height / 2 + pendant.layoutParams.topOffset
                else -> top + pendant.layoutParams.topOffset
            }
            pendant.left -= pendant.left % 2
            pendant.top -= pendant.top % 2
            // The running top advances by height plus topOffset even for a child aligned by bottom
            // or centre gravity, which keeps it equal to the sum used in intrinsicSize.
            top += pendant.height + pendant.layoutParams.topOffset
        }
    }

    override fun doDraw(canvas: ICanvas, requestLayerGroup: String) {
        if (!matchLayerGroup(requestLayerGroup)) {
            return
        }
        // A quarter turn is followed by a shift of half the width and height difference, which
        // centres the unrotated column again inside the swapped bounds.
        canvas.rotate(rotate.toFloat(), width / 2f, height / 2f)
        if (rotate % 180 != 0) {
            canvas.translate((width - height) / 2f, (height - width) / 2f)
        }
        super.doDraw(canvas, requestLayerGroup)
    }
}

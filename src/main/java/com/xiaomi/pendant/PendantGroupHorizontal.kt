/*
 * Lays children out in a single row from left to right and can rotate the whole row as one unit.
 * intrinsicSize measures every child to sum their widths and take the tallest height, and stores
 * the results in groupWidth and groupHeight. layout reads groupHeight for vertical gravity, so it
 * depends on measure having run first. doDraw turns the canvas before the inherited per-child
 * drawing.
 */
package com.xiaomi.pendant

import android.util.Size

import com.xiaomi.pendant.canvas.ICanvas

class PendantGroupHorizontal(private val rotate: Int, id: String) : PendantGroup(id) {
    override fun intrinsicSize(): Size {
        groupWidth = 0
        groupHeight = 0
        // The specs are this group's width and height from its previous measure, 0 before the
        // first, because measure calls intrinsicSize before setting them.
        children.forEach { pendant ->
            pendant.measure(width, height)
            groupWidth += pendant.width + pendant.layoutParams.leftOffset
            groupHeight = groupHeight.coerceAtLeast(pendant.height + pendant.layoutParams.topOffset)
        }
        // Rounds up to an even number, so a total of 301 becomes 302.
        groupWidth += groupWidth % 2
        groupHeight += groupHeight % 2

        if (rotate % 180 != 0) {
            return Size(groupHeight, groupWidth)
        } else return Size(groupWidth, groupHeight)
    }

    override fun layout(width: Int, height: Int) {
        var right = 0
        children.forEach({pendant ->
            pendant.measure(width, height)
            if (rotate % 180 != 0) {
                // In a rotated row, each child's layout receives its sides swapped.
                pendant.layout(pendant.height, pendant.width)
            } else {
                pendant.layout(pendant.width, pendant.height)
            }

            // gravity bits: 0x20 centre horizontally, 8 right, 0x10 centre vertically, 2 bottom
            val gravity = pendant.layoutParams.gravity

            // horizontal gravity only applies when the group width is -2 (wrap content)
            when {
                this.layoutParams.width == -2
                        && gravity and 8 != 0 -> {
                    pendant.left = width - pendant.width + pendant.layoutParams.leftOffset
                }
                this.layoutParams.width == -2
                        && gravity and 0x20 != 0 -> {
                    pendant.left = width / 2 - pendant.width / 2 + pendant.layoutParams.leftOffset
                }
                else -> {
                    // Otherwise children follow one another. Widths 100 and 200 with leftOffsets 0
                    // and 10 give lefts 0 and 110, and right ends at 310.
                    pendant.left = right + pendant.layoutParams.leftOffset
                }
            }

            when {
                gravity and 0x10 != 0 -> {
                    pendant.top = groupHeight / 2 - pendant.height / 2 + pendant.layoutParams.topOffset
                }
                gravity and 2 != 0 -> {
                    pendant.top = groupHeight - pendant.height + pendant.layoutParams.topOffset
                }
                else -> {
                    pendant.top = pendant.layoutParams.topOffset
                }
            }

            // pendant position is aligned to even numbers
            pendant.left = pendant.left - (pendant.left % 2)
            pendant.top = pendant.top - (pendant.top % 2)

            right += pendant.width + pendant.layoutParams.leftOffset
        })
    }

    override fun doDraw(canvas: ICanvas, requestLayerGroup: String) {
        if (!matchLayerGroup(requestLayerGroup)) {
            return
        }
        // This transform is not restored here; an enclosing PendantGroup.doDraw restores it after
        // drawing this child.
        canvas.rotate(rotate.toFloat(), width / 2f, height / 2f)
        if (rotate % 180 != 0) {
            canvas.translate((width - height) / 2f, (height - width) / 2f)
        }
        super.doDraw(canvas, requestLayerGroup)
    }

    private var groupWidth = 0
    private var groupHeight = 0
}

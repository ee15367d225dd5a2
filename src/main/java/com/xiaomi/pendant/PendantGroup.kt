/*
 * Holds child pendants in insertion order and places each inside the group's box by gravity bits
 * and offsets. layout measures every child with the group's size as its spec, lays the child out,
 * then sets its left and top. doDraw draws the children in the same order, each translated to its
 * position and clipped to its size, so later children paint over earlier ones.
 */
package com.xiaomi.pendant

import com.xiaomi.pendant.canvas.ICanvas

open class PendantGroup : Pendant {
    constructor(id: String = ""): super(id)

    val children = ArrayList<Pendant>()

    /**
     * Null is ignored. The same child may be added more than once, and its parent is set to this
     * group for getGlobalRect.
     */
    fun add(child: Pendant?): PendantGroup {
        if (child == null) {
            return this
        }
        children.add(child)
        child.parent = this
        return this
    }

    /**
     * Searches depth-first in child order, so the first match wins when ids repeat.
     */
    override fun findPendant(id: String): Pendant? {
        if (id == this.id) {
            return this
        }

        for (pendant in children) {
            val found = pendant.findPendant(id)
            if (found != null) {
                return found
            }
        }
        return null
    }

    override fun with(
        width: Int,
        height: Int,
        gravity: Int,
        leftOffset: Int,
        topOffset: Int
    ): PendantGroup {
        super.with(width, height, gravity, leftOffset, topOffset)
        return this
    }

    override fun withBackground(color: Int): PendantGroup {
        super.withBackground(color)
        return this
    }

    override fun layout(width: Int, height: Int) {
        children.forEach({pendant ->
            pendant.measure(width, height)
            pendant.layout(pendant.width, pendant.height)

            // gravity bits: 0x20 centre horizontally, 8 right, 0x10 centre vertically, 2 bottom
            val gravity = pendant.layoutParams.gravity
            when {
                // Horizontal centring takes precedence over right alignment when both bits are
                // set. With width 1080, a child 301 wide and offset 0, left is 540 - 150 = 390.
                gravity and 0x20 != 0 -> {
                    pendant.left = width / 2 - pendant.width / 2 + pendant.layoutParams.leftOffset
                }
                gravity and 8 != 0 -> {
                    pendant.left = width - pendant.width + pendant.layoutParams.leftOffset
                }
                else -> {
                    pendant.left = pendant.layoutParams.leftOffset
                }
            }

            when {
                gravity and 0x10 != 0 -> {
                    pendant.top = height / 2 - pendant.height / 2 + pendant.layoutParams.topOffset
                }
                gravity and 2 != 0 -> {
                    pendant.top = height - pendant.height + pendant.layoutParams.topOffset
                }
                else -> {
                    pendant.top = pendant.layoutParams.topOffset
                }
            }

            // pendant position is aligned to even numbers
            pendant.left = pendant.left - (pendant.left % 2)
            // Kotlin % keeps the sign, so 391 becomes 390 and -3 becomes -2; both coordinates
            // round toward zero.
            pendant.top = pendant.top - (pendant.top % 2)
        })
    }

    override fun doDraw(
        canvas: ICanvas,
        requestLayerGroup: String
    ) {
        if (!matchLayerGroup(requestLayerGroup)) {
            return
        }
        children.forEach({pendant ->
            val save = canvas.save()
            canvas.translate(pendant.left.toFloat(), pendant.top.toFloat())
            // Clipping keeps each child's background and content inside its measured box.
            canvas.clipRect(0, 0, pendant.width, pendant.height)
            pendant.drawBackground(canvas, requestLayerGroup)
            pendant.doDraw(canvas, requestLayerGroup)
            canvas.restoreToCount(save)
        })
    }
}

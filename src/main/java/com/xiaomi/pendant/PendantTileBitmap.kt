/*
 * Fills its area with tiles cut from one bitmap, each chosen and rotated at random. Each draw
 * seeds Random from the current time, so the pattern can differ from one draw to the next.
 */
package com.xiaomi.pendant

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.xiaomi.pendant.canvas.ICanvas
import kotlin.random.Random

class PendantTileBitmap(
    private val bitmap: Bitmap,
    private val tileWidth: Int,
    private val tileHeight: Int
) : Pendant() {

    private val halfWidth = bitmap.width / 2
    private val halfHeight = bitmap.height / 2

    override fun doDraw(canvas: ICanvas, requestLayerGroup: String) {
        if (!matchLayerGroup(requestLayerGroup)) {
            return
        }
        val random = Random(System.currentTimeMillis())
        val src = Rect()
        val dst = RectF()
        val paint = Paint()

        // Tiles sit on a grid that starts at 0 and steps by tileWidth and tileHeight, so the last
        // row or column can reach past width or height.
        for (y in 0 until height step tileHeight) {
            for (x in 0 until width step tileWidth) {
                // srcPos picks one of five start points: the top-left, the centre, the left
                // middle, the top middle or the quarter point. For a 200x100 bitmap, position 4
                // gives (50, 25). The source rect is one tile in size from that point.
                val pos = srcPos(random.nextInt(5))
                src.set(pos.first, pos.second, pos.first + tileWidth, pos.second + tileHeight)
                // Saving and restoring around each tile keeps this tile's rotation of 0 to 329
                // degrees about its own centre from carrying over to the next tile.
                val save = canvas.save()
                canvas.rotate(
                    random.nextInt(330).toFloat(),
                    x.toFloat() + tileWidth / 2f, y.toFloat() + tileHeight / 2f)
                dst.set(x.toFloat(), y.toFloat(), x + tileWidth.toFloat(), y + tileHeight.toFloat())
                canvas.drawBitmap(bitmap, src, dst, paint)
                canvas.restoreToCount(save)
            }
        }
    }

    private fun srcPos(position: Int) = when (position) {
        0 -> Pair(0, 0)
        1 -> Pair(halfWidth, halfHeight)
        2 -> Pair(0, halfHeight)
        3 -> Pair(halfWidth, 0)
        4 -> Pair(halfWidth / 2, halfHeight / 2)
        else -> Pair(0, 0)
    }
}

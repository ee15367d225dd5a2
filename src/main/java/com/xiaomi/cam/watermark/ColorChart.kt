/*
 * Draws palette swatches as bitmaps, either as rows or columns of rectangles or as a row of
 * circles. Each shape is filled with a main color that ColorExtractor pulls from a source bitmap
 * in the requested order. The default variants draw the same layouts in a fixed light gray without
 * extracting any colors. Bitmap size comes from the tile count, tile size and spacing. Shape i is
 * offset by i times the tile size plus the spacing.
 */
package com.xiaomi.cam.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.xiaomi.cam.watermark.ColorExtractor.ORDER
import com.xiaomi.cam.watermark.ColorExtractor.ORIENTATION
import com.xiaomi.util.Log

object ColorChart {
    fun createDefaultColorRect(
        num: Int,
        tileWidth: Int,
        tileHeight: Int,
        space: Int,
        orientation: ORIENTATION,
    ): Bitmap {
        // Horizontal example: num 3, tileWidth 40 and space 10 give a width of 3*40 + 2*10 = 140
        // and a height of tileHeight. Vertical swaps the roles of width and height.
        val w = if (orientation == ORIENTATION.VERTICAL) tileWidth else num * tileWidth + (num - 1) * space
        val h = if (orientation == ORIENTATION.VERTICAL) num * tileHeight + (num - 1) * space else tileHeight
        val bm = Bitmap.createBitmap(
            w,
            h,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bm)
        val p = Paint()
        p.style = Paint.Style.FILL
        p.color = Color.parseColor("#FFEFEFEF")
        for (i in 0..num) {
            p.color = Color.parseColor("#FFEFEFEF")
            if (orientation == ORIENTATION.VERTICAL) {
                // Tile i starts at i * (tileHeight + space). With tileHeight 40 and space 10 the
                // tops are at 0, 50 and 100.
                canvas.drawRect(
                    0f,
                    i * (tileHeight + space).toFloat(),
                    tileWidth.toFloat(),
                    (i * (tileHeight + space) + tileHeight).toFloat(),
                    p
                )
            } else {
                canvas.drawRect(
                    i * (tileWidth + space).toFloat(),
                    0f,
                    (i * (tileWidth + space) + tileWidth).toFloat(),
                    tileHeight.toFloat(),
                    p
                )
            }
        }
        return bm
    }

    fun createRect(
        bitmap: Bitmap,
        num: Int,
        tileWidth: Int,
        tileHeight: Int,
        space: Int,
        order: ORDER,
        orientation: ORIENTATION,
    ): Bitmap {
        Log.d(
            "ColorChart",
            "createRect: bitmap: ${bitmap.width}x${bitmap.height}" +
                " num: $num tile: $tileWidth x $tileHeight space: $space $order $orientation"
        )
        // Uses the same size formula as createDefaultColorRect, so a placeholder and an extracted
        // chart have the same size for the same arguments.
        val w = if (orientation == ORIENTATION.VERTICAL) tileWidth else num * tileWidth + (num - 1) * space
        val h = if (orientation == ORIENTATION.VERTICAL) num * tileHeight + (num - 1) * space else tileHeight
        val bm = Bitmap.createBitmap(
            w,
            h,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bm)
        val colorExtractor = ColorExtractor()
        // Tiles are drawn in the order of the returned colors. If fewer than num colors come back,
        // the remaining tiles stay transparent, since a new ARGB_8888 bitmap starts fully
        // transparent.
        val colors = colorExtractor.extractMainColors(bitmap, num, order)
        val p = Paint()
        p.style = Paint.Style.FILL
        // i counts the tiles drawn so far and sets the offset of the next tile.
        var i = 0
        colors.forEach {
            val color = it
            p.color = color
            if (orientation == ORIENTATION.VERTICAL) {
                canvas.drawRect(
                    0f,
                    i * (tileHeight + space).toFloat(),
                    tileWidth.toFloat(),
                    (i * (tileHeight + space) + tileHeight).toFloat(),
                    p
                )
            } else {
                canvas.drawRect(
                    i * (tileWidth + space).toFloat(),
                    0f,
                    (i * (tileWidth + space) + tileWidth).toFloat(),
                    tileHeight.toFloat(),
                    p
                )
            }
            i++
        }
        return bm
    }

    fun createCircle(bitmap: Bitmap, num: Int, radius: Int, space: Int, order: ORDER): Bitmap {
        Log.d(
            "ColorChart",
            "createCircle: bitmap: ${bitmap.width}x${bitmap.height}" +
                " num: $num radius: $radius space: $space $order"
        )
        // The width fits num circles of diameter 2*radius with space between them. num 4, radius
        // 20 and space 8 give 4*40 + 3*8 = 184 by 40.
        val bm = Bitmap.createBitmap(
            num * radius * 2 + (num - 1) * space,
            radius * 2,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bm)
        val colorExtractor = ColorExtractor()
        val colors = colorExtractor.extractMainColors(bitmap, num, order)
        val p = Paint()
        p.style = Paint.Style.FILL
        // Anti-aliasing smooths the circle edges against the transparent background.
        p.isAntiAlias = true
        var i = 0
        colors.forEach {
            val color = it
            p.color = color
            // Circle i is centered at i * (2*radius + space) + radius. With radius 20 and space 8
            // the centers are at x = 20, 68, 116 and 164, all at y = radius.
            canvas.drawCircle(
                (i * (radius * 2 + space) + radius).toFloat(),
                radius.toFloat(),
                radius.toFloat(),
                p
            )
            i++
        }
        return bm
    }

    fun createDefaultColorCircle(num: Int, radius: Int, space: Int): Bitmap {
        // Same size formula as createCircle, so a placeholder can stand where an extracted circle
        // row will go.
        val bm = Bitmap.createBitmap(
            num * radius * 2 + (num - 1) * space,
            radius * 2,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bm)
        val p = Paint()
        p.style = Paint.Style.FILL
        p.isAntiAlias = true
        p.color = Color.parseColor("#FFEFEFEF")
        for (i in 0..num) {
            canvas.drawCircle(
                (i * (radius * 2 + space) + radius).toFloat(),
                radius.toFloat(),
                radius.toFloat(),
                p
            )
        }
        return bm
    }
}

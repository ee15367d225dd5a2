/*
 * Produces small blurred bitmaps and linear gradient bitmaps. blurBitmap shrinks the source so
 * that its longer side is at most 100 pixels, then runs a CandySDK tilt-blur pipeline on the copy.
 * After that it can pass the copy through a luminance pipeline to brighten or darken it. Each
 * CandySDK instance is configured, used once and released within the same call.
 * parseGradientColorParams turns a "gradient_color(...)" string into a GradientColorParam, which
 * genGradientColorBitmap scales to a target size and paints.
 */
package com.xiaomi.cam.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Shader
import android.util.Size

import com.xiaomi.milab.filtersdk.CandySDK
import com.xiaomi.util.Log

import kotlin.math.max

object AlgoUtil {
    private fun createCandyBlur(): CandySDK {
        val candySDK = CandySDK(5)
        candySDK.configPipeline("TiltBlurEffect;level=3")
        candySDK.updatePipeline("TiltBlurEffect;;BlurRadius=4.0")
        return candySDK
    }

    private fun createCandyLuminance(): CandySDK {
        val candySDK = CandySDK(5)
        candySDK.configPipeline("ChangeLuminance")
        return candySDK
    }

    fun blurBitmap(srcImg: Bitmap, mode: Int): Bitmap {
        val maxSide = max(srcImg.width, srcImg.height)
        // For example, a 4000x3000 image gives s = 0.025 and a 100x75 copy. An image whose sides
        // are both at most 100 keeps a scale of 1.
        val s = if (maxSide > 100) 100.0f / maxSide else 1.0f
        val st = System.currentTimeMillis()
        val dstImage = Bitmap.createScaledBitmap(srcImg, (srcImg.width * s).toInt(), (srcImg.height * s).toInt(), false)

        val candySDK = createCandyBlur()
        candySDK.process(dstImage, null)
        candySDK.release()

        // The luminance step runs after the blur, on the same small bitmap, and changes it in
        // place.
        when (mode) {
            1 -> brighten(dstImage)
            2 -> darken(dstImage)
            else -> {}
        }
        Log.d("BlurUtil", "processBitmap: cost: ${System.currentTimeMillis() - st}")
        return dstImage
    }

    fun genGradientColorBitmap(size: Size, param: GradientColorParam): Bitmap {
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        // The start and end points are fractions of the bitmap size. On a 200x50 bitmap, start
        // (0,0) and end (1,0) run the gradient left to right across all 200 pixels. CLAMP repeats
        // the edge colors beyond the end points.
        val shader = LinearGradient(
            param.start.x * size.width,
            param.start.y * size.height,
            param.end.x * size.width,
            param.end.y * size.height,
            param.colors,
            param.positions,
            Shader.TileMode.CLAMP
        )
        paint.shader = shader
        canvas.drawRect(
            0f,
            0f,
            size.width.toFloat(),
            size.height.toFloat(),
            paint
        )
        return bitmap
    }

    /**
     * Creates, runs and releases its own pipeline on each call, and changes dstImage in place.
     */
    private fun processLuminance(dstImage: Bitmap, ratio: Float, offset: Float) {
        val candySDK = createCandyLuminance()
        val st = System.currentTimeMillis()
        candySDK.updatePipeline("ChangeLuminance;ratio=${ratio};offset=${offset}")
        candySDK.process(dstImage, null)
        candySDK.release()
        Log.d("BlurUtil", "processLuminance: cost: ${System.currentTimeMillis() - st}")
    }

    /**
     * brighten and darken both use ratio -0.5 and differ only in the offset, 0.5 here and 0.0 in
     * darken.
     */
    private fun brighten(dstImage: Bitmap) {
        processLuminance(dstImage, -0.5f, 0.5f)
    }

    private fun darken(dstImage: Bitmap) {
        processLuminance(dstImage, -0.5f, 0.0f)
    }

    /**
     * Expected form, for example "gradient_color(0, 0, 1, 0, 2, #FF0000, #0000FF, 0, 1)". This
     * gives start (0,0), end (1,0), a count of 2, then two colors and two positions. A string that
     * fails the check makes require throw IllegalArgumentException.
     */
    fun parseGradientColorParams(p: String): GradientColorParam {
        require(p.isNotEmpty() && p.startsWith("gradient_color")) {
            "parseGradientColorParams: $p"
        }
        // Keeps only the text between the first '(' and the last ')', then splits it on commas and
        // trims each piece.
        val ps = p.substringAfter('(').substringBeforeLast(')').split(',').map { s -> s.trim() }
        var idx = 0
        val sx = ps[idx++].toFloat()
        val sy = ps[idx++].toFloat()
        val ex = ps[idx++].toFloat()
        val ey = ps[idx++].toFloat()
        val colorSize = ps[idx++].toInt()
        // The fifth value is the color count. Too few entries make subList throw
        // IndexOutOfBoundsException, and a bad number throws NumberFormatException.
        val colors = ps.subList(idx, idx + colorSize)
        idx += colorSize
        // Positions are read using the color count, because LinearGradient needs a positions array
        // of the same length as the colors array.
        val posSize = ps.subList(idx, idx + colorSize)
        return GradientColorParam(
            PointF(sx, sy),
            PointF(ex, ey),
            colors.map { Color.parseColor(it) }.toIntArray(),
            posSize.map { f -> f.toFloat() }.toFloatArray()
        )
    }

    /**
     * Points are fractions of the target bitmap size. Positions pair one-to-one with colors.
     */
    data class GradientColorParam(
        val start: PointF,
        val end: PointF,
        val colors: IntArray,
        val positions: FloatArray,
    )
}

/*
 * Picks a few dominant colors from a bitmap by median cut. The image is shrunk to about
 * maxPixelCount pixels, sent through a JPEG round trip, and its ARGB pixels are placed in one
 * ColorCube. The cube with the largest RGB volume is split along its widest channel, again and
 * again, until numColors cubes exist or a cube cannot split. Each cube's average color, paired
 * with its pixel count, is then ordered by luma as ORDER asks and returned as color ints.
 */
package com.xiaomi.cam.watermark

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.android.camera.log.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.sqrt

class ColorExtractor {
    /**
     * Lightness layouts used by sortColors. CONVEX puts the lightest colors in the middle and
     * CONCAVE puts the darkest there; the int values are not read in this class.
     */
    enum class ORDER(private val value: Int) {
        ASCEND(1), DESCEND(2), CONVEX(3), CONCAVE(4)
    }

    enum class ORIENTATION(private val value: Int) {
        HORIZONTAL(1), VERTICAL(2)
    }

    companion object {
    }

    // 提取主色调
    fun extractMainColors(
        bitmap: Bitmap,
        numColors: Int,
        order: ORDER = ORDER.DESCEND,
        maxPixelCount: Int = 4900,
    ): List<Int> {
        val scaledPixels = getScaledPixels(bitmap, maxPixelCount)
        if (scaledPixels.isEmpty()) return emptyList()

        val colorCubes = mutableListOf(ColorCube(scaledPixels))
        // Each pass takes out the cube with the largest volume and adds back its two halves, so
        // the count grows by one. A cube with fewer than two pixels makes split return null; it is
        // put back and the loop ends, so fewer than numColors colors can come back.
        while (colorCubes.size < numColors) {
            // The sort is stable, so cubes with equal volume keep their list order.
            if (colorCubes.size > 1) colorCubes.sortByDescending { it.getVolume() }
            val cubeToSplit = colorCubes.removeAt(0)
            val splitCubes = cubeToSplit.split()
            if (splitCubes == null) { colorCubes.add(cubeToSplit); break }
            colorCubes.add(splitCubes.first)
            colorCubes.add(splitCubes.second)
        }
        val result = colorCubes.mapNotNull { it.averageColor }
            .filter { it.first > 0 }
        val sortedColors = sortColors(result, order)
        return sortedColors.take(numColors).map { it.second }
    }

    private fun sortColors(
        colorPairs: List<Pair<Int, Int>>,
        order: ORDER,
    ): List<Pair<Int, Int>> {
        when (order) {
            ORDER.ASCEND -> {
                return colorPairs.sortedWith { color1, color2 ->
                    val lightness1 = colorLight(color1.second)
                    val lightness2 = colorLight(color2.second)
                    lightness1.compareTo(lightness2)
                }
            }

            ORDER.DESCEND -> {
                return colorPairs.sortedWith { color1, color2 ->
                    val lightness1 = colorLight(color1.second)
                    val lightness2 = colorLight(color2.second)
                    lightness2.compareTo(lightness1)
                }
            }

            // Sorts ascending first, then sortConvex lays the result out so lightness rises toward
            // the middle and falls after it.
            ORDER.CONVEX -> {
                val sortedColors = sortColors(colorPairs, ORDER.ASCEND)
                return sortConvex(sortedColors)
            }

            ORDER.CONCAVE -> {
                val sortedColors = sortColors(colorPairs, ORDER.DESCEND)
                return sortConvex(sortedColors)
            }
        }
    }

    // 偶数下标的元素依次放在前半部分，奇数下标的元素倒序放在后半部分
    private fun sortConvex(colors: List<Pair<Int, Int>>): List<Pair<Int, Int>> {
        val len = colors.size
        val result = ArrayList<Pair<Int, Int>>(len)
        for (i in 0 until len) {
            // Even source indexes fill the front in order, and an index past the end is mirrored
            // back onto the odd ones in reverse. For five items, i = 3 gives 6, which is mirrored
            // to 10 - 1 - 6 = 3, so the order is 0, 2, 4, 3, 1.
            var index = i * 2
            if (index >= len) {
                index = len * 2 - 1 - index
            }
            result.add(colors[index])
        }
        return result
    }

    private fun getScaledPixels(bitmap: Bitmap, maxPixelCount: Int): List<Int> {
        val (width, height) = calculateScaleSize(bitmap, maxPixelCount)
        // Passing false turns off filtering, so each scaled pixel samples the source pixels
        // directly instead of blending them.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
        // The scaled bitmap is compressed to JPEG and decoded again, and the pixels come from that
        // decoded copy. The row stride equals width, and the copy is recycled once its pixels are
        // in the array.
        val newPixels = scaledBitmap
            .getBytes()
            .run { BitmapFactory.decodeByteArray(this, 0, this.size) }
            .run {
                val pixels = IntArray(width * height)
                this.getPixels(pixels, 0, width, 0, 0, width, height)
                this.recycle()
                pixels
            }
            .toList()

        return newPixels
    }

    // 以JPEG格式压缩位图，失败时返回空数组
    fun Bitmap.getBytes(quality: Int = 100): ByteArray {
        return try {
            // use closes the stream after the bytes are taken; an IOException is logged and yields
            // an empty array.
            ByteArrayOutputStream().use { stream ->
                compress(Bitmap.CompressFormat.JPEG, quality, stream)
                stream.toByteArray()
            }
        } catch (e: IOException) {
            Log.e("ColorExtractor", "getBytes: ${e.message}")
            ByteArray(0)
        }
    }

    // 按原图宽高比计算缩放后尺寸，使像素总数不超过maxPixelCount
    private fun calculateScaleSize(bitmap: Bitmap, maxPixelCount: Int): Pair<Int, Int> {
        val ratio = bitmap.width.toDouble() / bitmap.height
        // Solving w * h = maxPixelCount with w = h * ratio gives h = sqrt(max / ratio). For
        // 4000x3000 and 4900, ratio is 1.333, h = sqrt(3675) = 60 and w = 80, so 4800 pixels.
        // Truncation keeps the total at or below the limit.
        val scaledHeight = sqrt(maxPixelCount / ratio).toInt()
        val scaledWidth = (scaledHeight * ratio).toInt()
        com.xiaomi.util.Log.d(
            "ColorExtractor",
            "calculateScaleSize: ${bitmap.width}x${bitmap.height} -> $scaledWidth x $scaledHeight"
        )
        return scaledWidth to scaledHeight
    }

    // 亮度
    private fun colorLight(color: Int): Float {
        // Weighted sum of R, G and B with the Rec. 601 luma weights. White gives 255, and pure red
        // gives about 76.2.
        return (color shr 16 and 0xff) * 0.299f + (color shr 8 and 0xff) * 0.587f + (color and 0xff) * 0.114f
    }

    /**
     * Holds a list of ARGB pixels. Its per-channel min..max ranges, the volume and the average
     * color are all computed once, at construction.
     */
    private class ColorCube(private val pixels: List<Int>) {
        private val redRange: IntRange
        private val greenRange: IntRange
        private val blueRange: IntRange
        private val volume: Int
        val averageColor: Pair<Int, Int>?

        init {
            val ranges = findColorRanges()
            redRange = ranges[0]..ranges[1]
            greenRange = ranges[2]..ranges[3]
            blueRange = ranges[4]..ranges[5]
            // Each span is max minus min, so pixels that share one value in any channel give a
            // volume of zero.
            volume =
                (redRange.last - redRange.first) * (greenRange.last - greenRange.first) * (blueRange.last - blueRange.first)
            averageColor = calculateAverageColor()
        }

        fun getVolume(): Int = volume

        fun split(): Pair<ColorCube, ColorCube>? {
            if (pixels.size < 2) return null
            val rRange = redRange.last - redRange.first
            val gRange = greenRange.last - greenRange.first
            val bRange = blueRange.last - blueRange.first
            val maxRange = max(rRange, max(gRange, bRange))
            // If two spans tie for the largest, red wins over green and green wins over blue.
            val sortedPixels = when (when (maxRange) {
                rRange -> Channel.RED
                gRange -> Channel.GREEN
                else -> Channel.BLUE
            }) {
                Channel.RED -> pixels.sortedBy { it shr 16 and 0xFF }
                Channel.GREEN -> pixels.sortedBy { it shr 8 and 0xFF }
                Channel.BLUE -> pixels.sortedBy { it and 0xFF }
            }
            // With an odd count the second half gets the extra pixel; for example, 5 pixels split
            // into 2 and 3.
            val splitIndex = sortedPixels.size / 2
            val firstCube = ColorCube(sortedPixels.subList(0, splitIndex))
            val secondCube = ColorCube(sortedPixels.subList(splitIndex, sortedPixels.size))
            return Pair(firstCube, secondCube)
        }

        private fun findColorRanges(): IntArray {
            // The bounds start inverted, so the first pixel sets both the minimum and the maximum
            // of each channel.
            var minR = 255;
            var maxR = 0
            var minG = 255;
            var maxG = 0
            var minB = 255;
            var maxB = 0
            for (pixel in pixels) {
                val r = (pixel shr 16) and 0xff
                val g = (pixel shr 8) and 0xff
                val b = pixel and 0xff
                if (r < minR) minR = r
                if (r > maxR) maxR = r
                if (g < minG) minG = g
                if (g > maxG) maxG = g
                if (b < minB) minB = b
                if (b > maxB) maxB = b
            }
            return intArrayOf(minR, maxR, minG, maxG, minB, maxB)
        }

        private fun calculateAverageColor(): Pair<Int, Int>? {
            if (pixels.isEmpty()) return Pair(0, 0)
            var avgR = 0;
            var avgG = 0;
            var avgB = 0
            for (pixel in pixels) {
                avgR += (pixel shr 16) and 0xff
                avgG += (pixel shr 8) and 0xff
                avgB += pixel and 0xff
            }
            avgR /= pixels.size
            avgG /= pixels.size
            avgB /= pixels.size
            // Each channel is the integer mean, truncated: red values 10 and 13 give 23 / 2 = 11.
            // Alpha is forced to 0xff, and the pair's first value is the pixel count.
            return Pair(pixels.size, 0xff shl 24 or (avgR shl 16) or (avgG shl 8) or avgB)
        }

        private enum class Channel {
            RED, GREEN, BLUE
        }
    }
}

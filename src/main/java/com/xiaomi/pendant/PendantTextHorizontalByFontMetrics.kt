/*
 * Measures and draws text that is split into lines at newline characters. intrinsicSize sets
 * textWidth to the widest line, rounded up, and the height to one line spacing (descent minus
 * ascent) per line. doDraw uses that textWidth as the anchor for alignment, so intrinsicSize must
 * run before drawing.
 */
package com.xiaomi.pendant

import android.graphics.Paint
import android.util.Size
import com.xiaomi.pendant.canvas.ICanvas
import kotlin.math.ceil

/**
 * 基于FontMetrics的文字挂件实现
 * 支持换行，支持文字绘制和对齐
 */
open class PendantTextHorizontalByFontMetrics(
    text: String,
    paint: Paint
) : PendantTextHorizontal(text, paint) {
    private val lines = text.split("\n")

    override fun intrinsicSize(): Size {
        paint.getTextBounds(text, 0, text.length, textBounds)
        textWidth = lines.maxOf {
            ceil(paint.measureText(it)).toInt()
        }
        return Size(
            textWidth,
            ((paint.descent() - paint.ascent()) * lines.size).toInt()
        )
    }

    override fun doDraw(canvas: ICanvas, requestLayerGroup: String) {
        if (!matchLayerGroup(requestLayerGroup)) {
            return
        }
        val lineIntervals = paint.descent() - paint.ascent()
        // Starting at minus ascent puts the first baseline low enough that glyph tops begin at y
        // 0; each later line moves down by one line spacing.
        var offsetY = -paint.ascent()
        lines.forEach {
            when (paint.textAlign) {
                // With CENTER alignment the paint centres each line on textWidth / 2, so shorter
                // lines sit centred within the widest one.
                Paint.Align.CENTER -> canvas.drawText(it, textWidth / 2f, offsetY, paint)
                Paint.Align.RIGHT -> canvas.drawText(it, textWidth.toFloat(), offsetY, paint)
                else -> canvas.drawText(it, 0f, offsetY, paint)
            }
            offsetY += lineIntervals
        }
    }
}

/*
 * Draws text on a rounded rectangle background whose padding, stroke and corner radii are all
 * multiplied by ratio. The init block calls mutate on the drawable so that the changes to stroke,
 * fill and radii stay with this instance. It uses the updateRadius values for LEN_MEDIUM and
 * rectRadius in every other case. It then adds the background and the text as children in that
 * order. intrinsicSize adds the scaled gap on each side to the text size.
 */
package com.xiaomi.pendant

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.Size
import androidx.core.content.ContextCompat
import com.xiaomi.pendant.provider.DeviceNameLengthType
import kotlin.math.ceil

class RoundRectPendant(
    context: Context,
    text: String,
    rectTextPaint: Paint,
    private val rectTextWidthGap: Int = 10,
    private val rectTextHeightGap: Int = 10,
    strokeWidth: Int = 2,
    rectRadius: FloatArray = floatArrayOf(8f, 8f, 8f, 8f, 8f, 8f, 8f, 8f),
    updateRadius: FloatArray = floatArrayOf(6f, 6f, 6f, 6f, 6f, 6f, 6f, 6f),
    private val ratio: Float,
    strokeColor: Int = Color.TRANSPARENT,
    fillColor: Int = Color.TRANSPARENT,
    deviceNameLengthType: DeviceNameLengthType = DeviceNameLengthType.LEN_SHORT
) : PendantGroup() {
    private val pendantText = PendantTextHorizontalByFontMetrics(text, rectTextPaint)
    /**
     * The text is measured once, when this object is built, and intrinsicSize keeps reporting that
     * stored size.
     */
    private val size: Size = pendantText.intrinsicSize()
    init {
        val roundRectangle =
            ContextCompat.getDrawable(context, R.drawable.rect_text)!! as GradientDrawable
        roundRectangle.mutate()
        // The stroke width is rounded up after scaling, e.g. 2 * 1.2 = 2.4 becomes 3.
        roundRectangle.setStroke(ceil(strokeWidth * ratio).toInt(), strokeColor)
        roundRectangle.setColor(fillColor)
        roundRectangle.cornerRadii = when (deviceNameLengthType) {
            DeviceNameLengthType.LEN_MEDIUM -> {
                updateRadius.map {
                    it * ratio
                }.toFloatArray()
            }
            else -> {
                rectRadius.map {
                    it * ratio
                }.toFloatArray()
            }
        }
        add(PendantDrawable(roundRectangle).with(-2, -2, 48))
        add(pendantText.with(gravity = 48))
    }

    override fun intrinsicSize(): Size {
        // Example: text of 120x40 with gap 10 and ratio 1.5 gives 120 + 30 = 150 by 40 + 30 = 70.
        return Size(
            size.width + (rectTextWidthGap * 2 * ratio).toInt(),
            size.height + (rectTextHeightGap * 2 * ratio).toInt()
        )
    }


}

/*
 * Keeps a text string and its paint for a text pendant; subclasses fill textBounds and textWidth
 * when they measure.
 */
package com.xiaomi.pendant

import android.graphics.Paint
import android.graphics.Rect

/**
 * 文字挂件。
 */
abstract class PendantTextHorizontal(val text: String, val paint: Paint) : Pendant() {
    var textBounds = Rect()
        private set
    var textWidth = 0
}

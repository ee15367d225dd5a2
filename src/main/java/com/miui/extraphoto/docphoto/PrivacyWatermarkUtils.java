/*
 * Draws a repeated, semi-transparent grey text watermark over a page canvas with a single static
 * method.
 */
package com.miui.extraphoto.docphoto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

public class PrivacyWatermarkUtils {
    private static final float ANGLE = -30f;

    /**
     * Tiles text diagonally over the w x h page, turned by a further degree around its centre.
     */
    public static void drawWatermark(Canvas canvas, String text, int w, int h, int degree) {
        if (canvas == null || TextUtils.isEmpty(text) || w <= 0 || h <= 0) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(0x59, 0x80, 0x80, 0x80));
        paint.setTextSize(Math.min(w, h) / 18f);
        // Columns are the text width plus three text sizes apart and rows five text sizes apart; a
        // 1080 × 1920 page gives text size 60 and rows 300 apart.
        float stepX = paint.measureText(text) + paint.getTextSize() * 3;
        float stepY = paint.getTextSize() * 5;
        // The grid covers a square as wide as the page diagonal, centred on the page, so after
        // rotation it still reaches every corner.
        float diagonal = (float) Math.hypot(w, h);
        canvas.save();
        canvas.rotate(ANGLE + degree, w / 2f, h / 2f);
        for (float y = (h - diagonal) / 2; y < (h + diagonal) / 2; y += stepY) {
            for (float x = (w - diagonal) / 2; x < (w + diagonal) / 2; x += stepX) {
                canvas.drawText(text, x, y, paint);
            }
        }
        canvas.restore();
    }
}

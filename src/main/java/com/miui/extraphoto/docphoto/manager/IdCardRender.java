/*
 * Builds one page image from the front and back photos of an ID card. Each side is cropped and
 * enhanced by the DocProcessor, stretched to a fixed card aspect ratio, turned landscape if it is
 * portrait, and clipped to rounded corners. Each card is drawn centred horizontally on a white
 * canvas: the front at one third of the height, the back at two thirds. A watermark is then drawn
 * over the whole page. render drives this flow, drawCardBitmap masks each card, and computeMatrix
 * with icCardWidth sets each card's size and position.
 */
package com.miui.extraphoto.docphoto.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.miui.extraphoto.docphoto.PrivacyWatermarkUtils;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess.DocumentType;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess.EnhanceType;

public class IdCardRender {
    private DocProcessor mDocProcessor;
    private Paint mPaint;
    private Paint mXferPaint;

    public IdCardRender(DocProcessor processor) {
        mDocProcessor = processor;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mXferPaint = new Paint();
        mXferPaint.setAntiAlias(true);
        // SRC_IN keeps the bitmap's pixels only where the layer already has opaque paint, so
        // drawing it over the white rounded rectangle clips the card to that rounded shape.
        mXferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public Bitmap render(int w, int h, Bitmap frontImage,
            Bitmap backImage, float[] frontCorners, float[] backCorners, String watermark) {
        Bitmap front = mDocProcessor.doCropAndEnhance(frontImage, frontCorners, EnhanceType.FILTER_ID_CARD, DocumentType.ID_CARD, false);
        Bitmap back = mDocProcessor.doCropAndEnhance(backImage, backCorners, EnhanceType.FILTER_ID_CARD, DocumentType.ID_CARD, false);

        // 合并正面和反面
        Canvas canvas = new Canvas();
        // The page takes the back side's colour space when one is available and sRGB otherwise; it
        // is created mutable so the canvas can draw into it.
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888, true, back != null && back.getColorSpace() != null ? back.getColorSpace() : ColorSpace.get(ColorSpace.Named.SRGB));
        canvas.setBitmap(bitmap);
        canvas.drawColor(Color.WHITE);

        // A side whose crop returned null is skipped, which leaves that band of the page plain
        // white.
        if (front != null) {
            drawCardBitmap(canvas, front, true);
        }
        if (back != null) {
            drawCardBitmap(canvas, back, false);
        }

        // draw watermark
        PrivacyWatermarkUtils.drawWatermark(canvas, watermark, w, h, 0);

        return bitmap;
    }

    private void drawCardBitmap(Canvas canvas, Bitmap bitmap, boolean isFront) {
        int w = canvas.getWidth();
        // The corner radius is 3.18/85.6 of the card width; on a 2100 px canvas the card is 856 px
        // wide and the radius is 31.8 px.
        int h = canvas.getHeight();
        // 圆角
        float radius = icCardWidth(w) * 3.18f / 85.6f;

        // 改为横向，并且水平放在中间
        Matrix mtx = computeMatrix(bitmap, w, h, isFront);

        // rect is the bitmap's bounds mapped into canvas space, which is the card's final
        // rectangle on the page. saveLayer limits the offscreen layer to it, and restoreToCount
        // composites the masked card back onto the page.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mtx.mapRect(rect);
        int saveCount = canvas.saveLayer(rect, null, Canvas.ALL_SAVE_FLAG);
        mPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(rect, radius, radius, mPaint);
        canvas.drawBitmap(bitmap, mtx, mXferPaint);
        canvas.restoreToCount(saveCount);
    }

    private Matrix computeMatrix(Bitmap bitmap, int w, int h, boolean isFront) {
        // inRatioFixed is the short side over the long side in either orientation, and inLength is
        // the long side; a 1000×600 bitmap gives 0.6 and 1000.
        float bitmapRatio = (float) bitmap.getHeight() / bitmap.getWidth();
        float inRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        float inRatioFixed = Math.min(bitmapRatio, inRatio);
        int inLength = Math.max(bitmap.getHeight(), bitmap.getWidth());

        int iCw = icCardWidth(w);
        // scale maps the long side to the card width, and the y scale below sets the short side to
        // 0.6306075 of that width. The output is therefore card-shaped whatever the input aspect:
        // 1000×600 on a 2100 px canvas gives x scale 0.856 and y scale ≈0.8997, so the card is
        // 856×≈540.
        float scale = iCw * 1.0f / inLength;

        // change to land
        Matrix mtx = new Matrix();
        // Centring the bitmap on the origin first makes the rotation and scaling act around its
        // middle, so the final translate places that middle directly.
        mtx.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        if (bitmap.getWidth() < bitmap.getHeight()) {
            // We only rotate vertical images
            mtx.postRotate(-90f, 0f, 0f);
        }
        // 0.6306075 is the ID card height / width ratio
        mtx.postScale(scale, 0.6306075f * scale / inRatioFixed);
        // The card centre goes to mid-width and to h/3 for the front or 2h/3 for the back;
        // (isFront ? -1 : 1) / 6f is float division, so the offset is ±h/6.
        mtx.postTranslate(w / 2f, h * (0.5f + (isFront ? -1 : 1) / 6f));

        return mtx;
    }

    private int icCardWidth(int w) {
        // The card width is 85.6/210 of the canvas width, truncated to int; 2100 gives 856.
        return (int) (1.0f * w * 85.6f / 210);
    }
}

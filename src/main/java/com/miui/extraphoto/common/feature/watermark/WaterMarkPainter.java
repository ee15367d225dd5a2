/*
 * Draws watermark items onto a photo bitmap. The constructor asks WaterMarkManager for the items,
 * and each item works out its position from the display size, the original size and the
 * orientation. canvasDrawWaterMark then uses those positions. A single Madrid-type item builds a
 * new, larger bitmap that frames or extends the photo; every other case draws each item straight
 * into the given bitmap. release frees the items' resources after drawing.
 */
package com.miui.extraphoto.common.feature.watermark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.miui.extraphoto.common.utils.ImageUtils;

import java.util.Iterator;
import java.util.List;

/**
 * for painting watermark into bitmap
 */

public class WaterMarkPainter {
    /**
     * Raw list filled by the manager; the code casts each element to WaterMarkItem.
     */
    private List mWaterMarkItems;
    private int mOrientation;
    private int mWidth;
    private int mHeight;
    private int mOriginWidth;
    private int mOriginHeight;

    public List<WaterMarkItem> getWaterMarkItems() {
        return mWaterMarkItems;
    }

    /**
     * Positions are computed here, once, so a different size or orientation needs a new painter.
     */
    public WaterMarkPainter(Resources resources, int width, int height, int originWidth, int originHeight, int orientation, WaterMarkManager waterMarkManager) {
        mWaterMarkItems = waterMarkManager.generateWaterMarkItems(resources);
        mWidth = width;
        mHeight = height;
        mOriginWidth = originWidth;
        mOriginHeight = originHeight;
        mOrientation = orientation;
        generatePositions();
    }

    private void generatePositions() {
        if(!mWaterMarkItems.isEmpty()) {
            Iterator iterator = mWaterMarkItems.iterator();
            while(iterator.hasNext()) {
                WaterMarkItem item = (WaterMarkItem)iterator.next();
                item.generatePosition(mWidth, mHeight, mOriginWidth, mOriginHeight, mOrientation);
            }
        }

    }

    /**
     * True only when the list holds exactly one item and that item is a WaterMarkItemMadrid; an
     * empty or multi-item list gives false.
     */
    public boolean isMadridWaterMark() {
        return mWaterMarkItems.size() == 1 && mWaterMarkItems.get(0) instanceof WaterMarkItemMadrid;
    }

    /**
     * With no items, origin is returned untouched. The Madrid branches return a new bitmap. The
     * general path draws into origin itself, so origin must be mutable for Canvas to accept it.
     */
    public Bitmap canvasDrawWaterMark(Bitmap origin) {
        if(!mWaterMarkItems.isEmpty()) {
            // Anti-aliasing plus bitmap filtering, for smoother scaling.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if (isMadridWaterMark()) {
                Bitmap newBitmap = null;
                Bitmap waterMark = ((WaterMarkItem) mWaterMarkItems.get(0)).mWaterMarkBitmap;
                if(WaterMarkManager.isFourSideMadridWaterMark(((WaterMarkItem) mWaterMarkItems.get(0)).mWaterMarkPosition.getSubImage().type)) {
                    // Turns the photo upright first so the frame is laid out in display
                    // orientation; the result is rotated back by 360 - degree at the end.
                    int degree = ImageUtils.getDegreeByOrientation(mOrientation);
                    if (degree != 0) origin = ImageUtils.generateBitmapWithDegree(origin, degree);
                    SubImage info = ((WaterMarkItem) mWaterMarkItems.get(0)).mWaterMarkPosition.getSubImage();
                    int srcWidth = waterMark.getWidth();
                    int srcHeight = waterMark.getHeight();
                    // The frame is as wide as the sub-image plus padding on both sides and keeps
                    // the watermark's aspect ratio. For example, info.width 1000 and paddingX 50
                    // give 1100, and a 2000x2400 watermark then gives a height of 1320.
                    float border = info.width + info.paddingX * 2;
                    RectF dstRect = new RectF(0, 0, border, (int) ((float) srcHeight / srcWidth * border));
                    newBitmap = Bitmap.createBitmap((int) dstRect.width(), (int) dstRect.height(), origin.getConfig());
                    Canvas canvas = new Canvas(newBitmap);
                    canvas.drawBitmap(waterMark, null, dstRect, paint);

                    // The photo is scaled to exactly the sub-image size and placed at the padding
                    // offset, over the frame already drawn.
                    Bitmap compressed = Bitmap.createScaledBitmap(origin, info.width, info.height, true);
                    canvas.drawBitmap(compressed, info.paddingX, info.paddingY, paint);
                    compressed.recycle();

                    if (degree != 0)
                        return ImageUtils.generateBitmapWithDegree(newBitmap, 360 - degree);
                    return newBitmap;
                } else if(WaterMarkManager.isOneSideMadridWaterMark(((WaterMarkItem) mWaterMarkItems.get(0)).mWaterMarkPosition.getSubImage().type)) {

                    // Rotating the photo's bounds gives its upright size; for example, a 4000x3000
                    // photo at 90 degrees maps to 3000x4000.
                    RectF src = new RectF(0, 0, origin.getWidth(), origin.getHeight());
                    RectF dst = new RectF();
                    Matrix matrix = new Matrix();
                    int degree = ImageUtils.getDegreeByOrientation(mOrientation);
                    matrix.postRotate(degree);
                    matrix.mapRect(dst, src);

                    // Height of the strip added below the photo, scaled so the watermark spans the
                    // full width: a 1000x200 watermark on a 3000-wide photo gives 600, so the new
                    // bitmap is 3000x4600.
                    int to = (int) (dst.width() / waterMark.getWidth() * waterMark.getHeight());
                    newBitmap = Bitmap.createBitmap((int)dst.width(), (int)(dst.height() + to), origin.getConfig());
                    Canvas canvas = new Canvas(newBitmap);
                    matrix = new Matrix();
                    matrix.postRotate(degree);
                    Bitmap originCopy = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
                    canvas.drawBitmap(originCopy, 0, 0, paint);

                    // draw waterMark
                    Rect sr = new Rect(0, 0, waterMark.getWidth(), waterMark.getHeight());
                    // The strip fills everything below the upright photo.
                    Rect dt = new Rect(0, (int)dst.height(), newBitmap.getWidth(), newBitmap.getHeight());
                    canvas.drawBitmap(waterMark, sr, dt, paint);

                    // createBitmap can return the same instance when no transform is needed, so
                    // only a distinct copy lets origin be recycled without freeing the bitmap just
                    // drawn.
                    if (origin != originCopy) {
                        ImageUtils.recycleBitmaps(origin);
                    }

                    matrix = new Matrix();
                    // Undoes the upright rotation so the output matches the input orientation.
                    matrix.setRotate(-degree);
                    Bitmap deRotateBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
                    if (deRotateBitmap != newBitmap) {
                        ImageUtils.recycleBitmaps(newBitmap);
                    }

                    return deRotateBitmap;
                }
            }


            // Reached for non-Madrid lists and for a Madrid item whose type is neither four-side
            // nor one-side.
            Canvas canvas = new Canvas(origin);
            Matrix rotateMatrix = new Matrix();
            Matrix fitMatrix = new Matrix();

            // Rotates each watermark against the photo orientation so it reads correctly once the
            // photo is shown upright.
            rotateMatrix.postRotate(360 - ImageUtils.getDegreeByOrientation(mOrientation));


            RectF src = new RectF();
             Matrix matrix = new Matrix();
            for (WaterMarkItem item : (List<WaterMarkItem>) mWaterMarkItems) {
                Bitmap waterMark = item.mWaterMarkBitmap;
                // src is shared across items and mapRect changes it in place, so it is reset from
                // the watermark size on each pass.
                src.set(0, 0, waterMark.getWidth(), waterMark.getHeight());
                fitMatrix.reset();
                matrix.reset();

                // mapping rotateMatrix
                rotateMatrix.mapRect(src);
                fitMatrix.setRectToRect(src, item.mWaterMarkRect, Matrix.ScaleToFit.FILL);

                matrix.postConcat(rotateMatrix);
                // fit direction
                matrix.postConcat(fitMatrix);

                canvas.drawBitmap(waterMark, matrix, paint);
            }
        }
        return origin;
    }


    public boolean hasWaterMark() {
        return !mWaterMarkItems.isEmpty();
    }


    /**
     * Asks each item to release its resources; an empty list does nothing.
     */
    public void release() {
        if (!mWaterMarkItems.isEmpty()) {
            Iterator iterator = this.mWaterMarkItems.iterator();

            while (iterator.hasNext()) {
                WaterMarkItem watermark = (WaterMarkItem) iterator.next();
                watermark.release();
            }
        }

    }
}

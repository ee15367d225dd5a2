/*
 * Decodes up to two watermark images from EXIF tags and draws them onto a bitmap at
 * orientation-aware corners. Call extractWaterMarkInfo first to fill the two bitmap fields.
 * drawWaterMark then recomputes both placement rectangles from the current sizes and paints each
 * mark that decoded. Missing marks are skipped, and hasWaterMark reports whether either exists.
 */
package com.miui.extraphoto.motionphoto.core.repick;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.gallery3d.exif.ExifTag;

import java.util.List;

public class WaterMarkPainter {
    private static final String TAG = "WaterMarkPainter";
    private static final float TEXT_WATER_MARK_RATIO = 0.87f;
    /**
     * Tag ids matched against ExifTag.getTagId in extractWaterMarkInfo: the first selects the main
     * mark image, the second the time mark image.
     */
    private static final short EXIF_WATER_MARK = -30574;
    private static final short EXIF_WATER_MARK_TIME = -30573;

    private final int mWidth;
    private final int mHeight;
    private final int mOriginWidth;
    private final int mOriginHeight;
    private final int mOrientation;
    private final RectF mWaterMarkRect = new RectF();
    private final RectF mWaterMarkTimeRect = new RectF();
    /**
     * Read from dimen resources, falling back to 0 when absent; generatePositions multiplies them
     * by sizeRatio, so they are pixel sizes for a 1080-pixel short side.
     */
    private final float mDualCameraWaterMarkSizeRatio;
    private final float mDualCameraWaterMarkPaddingXRatio;
    private final float mDualCameraWaterMarkPaddingYRatio;
    /**
     * Stays null until a matching EXIF tag decodes; a null bitmap is skipped when positions are
     * computed and when drawing.
     */
    private Bitmap mWaterMarkBitmap;
    private Bitmap mWaterMarkTimeBitmap;

    public WaterMarkPainter(Resources resources, int width, int height, int originWidth, int originHeight, int orientation) {
        mWidth = width;
        mHeight = height;
        mOriginWidth = originWidth;
        mOriginHeight = originHeight;
        mOrientation = orientation;

        mDualCameraWaterMarkSizeRatio = getResourceFloat(resources,
                R.dimen.dualcamera_watermark_size_ratio, 0.0f);
        mDualCameraWaterMarkPaddingXRatio = getResourceFloat(resources,
                R.dimen.dualcamera_watermark_padding_x_ratio, 0.0f);
        mDualCameraWaterMarkPaddingYRatio = getResourceFloat(resources,
                R.dimen.dualcamera_watermark_padding_y_ratio, 0.0f);
    }

    private void generatePositions() {
        RectF drawRect = new RectF(0, 0, mWidth, mHeight);
        // Scales the time mark from the source image to the output; for example, a height of 1080
        // against an origin height of 4320 gives 0.25.
        float ratio = (float) mHeight / mOriginHeight;
        // For example, a 2160x3840 output gives 2160 / 1080 = 2.0.
        float sizeRatio = (float) Math.min(mWidth, mHeight) / 1080;
        if (mWaterMarkBitmap != null) {
            int height = (int) Math.round(mDualCameraWaterMarkSizeRatio * sizeRatio);
            // Clearing the lowest bit rounds down to an even value, for example 37 becomes 36.
            height &= ~1;
            // Keeps the decoded bitmap's aspect ratio; integer division truncates before the width
            // is evened.
            int width = mWaterMarkBitmap.getWidth() * height / mWaterMarkBitmap.getHeight();
            width &= ~1;
            int padding_x = (int) Math.round(mDualCameraWaterMarkPaddingXRatio * sizeRatio);
            padding_x &= ~1;
            int padding_y = (int) Math.round(mDualCameraWaterMarkPaddingYRatio * sizeRatio);
            padding_y &= ~1;
            getWaterMarkRect(mWaterMarkRect, drawRect, width, height,
                    padding_x, padding_y, mOrientation, true);
        }

        if (mWaterMarkTimeBitmap != null) {
            float bitmapRatio = 0.13f;
            int width = Math.round(mWaterMarkTimeBitmap.getWidth() * ratio);
            int height = Math.round(mWaterMarkTimeBitmap.getHeight() * ratio);
            int padding_x = (int) Math.round(43.687002653 * sizeRatio);
            // Lowers the vertical padding by half of 13% of the mark height; for a height of 100,
            // 6.5 truncates to 6. This uses padding_x before it is rounded to even.
            int padding_y = padding_x - (int) (height * bitmapRatio / 2);
            padding_x &= ~1;
            padding_y &= ~1;
            getWaterMarkRect(mWaterMarkTimeRect, drawRect, width, height,
                    padding_x, padding_y, mOrientation, false);
        }
    }

    private static float getResourceFloat(Resources resources, int id, float defaultValue) {
        TypedValue value = new TypedValue();
        // Any failure logs the hex id and returns defaultValue.
        try {
            resources.getValue(id, value, true);
            return value.getFloat();
        } catch (Exception e) {
            Log.e(TAG, "Missing resource " + Integer.toHexString(id));
            return defaultValue;
        }
    }

    private static void getWaterMarkRect(RectF outRect, RectF inRect, float width, float height,
                                         float horizontalPadding, float verticalPadding, int orientation, boolean isDualCamera) {
        RectF rotateRect = new RectF();
        Matrix rotateMatrix = new Matrix();
        Matrix inverse = new Matrix();

        // Rotates the image bounds about their centre, then shifts them so the rotated bounds
        // start at (0,0); for 90 or 270 degrees this swaps width and height.
        rotateMatrix.postRotate(ImageUtils.getDegreeByOrientation(orientation), inRect.centerX(), inRect.centerY());
        rotateMatrix.mapRect(rotateRect, inRect);
        rotateMatrix.postTranslate(-rotateRect.left, -rotateRect.top);
        rotateMatrix.mapRect(rotateRect, inRect);

        // Dual-camera marks anchor bottom-left and time marks anchor bottom-right, both in the
        // rotated frame.
        if (isDualCamera) {
            outRect.left = horizontalPadding;
            outRect.bottom = rotateRect.bottom - verticalPadding;
            outRect.right = outRect.left + width;
            outRect.top = outRect.bottom - height;
        } else {
            outRect.right = rotateRect.right - horizontalPadding;
            outRect.bottom = rotateRect.bottom - verticalPadding;
            outRect.left = outRect.right - width;
            outRect.top = outRect.bottom - height;
        }
        // Mapping back through the inverse puts the rectangle in unrotated bitmap coordinates, so
        // it lands in that corner once the image is shown upright.
        rotateMatrix.invert(inverse);
        inverse.mapRect(outRect);
    }

    public void drawWaterMark(Bitmap bitmap) {
        generatePositions();
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        Matrix rotateMatrix = new Matrix();
        Matrix stretchMatrix = new Matrix();
        Matrix matrix = new Matrix();
        // Rotates each mark opposite to the orientation so it reads upright when the image is
        // displayed rotated.
        rotateMatrix.postRotate(360 - ImageUtils.getDegreeByOrientation(mOrientation));

        RectF rect = new RectF();
        if (mWaterMarkBitmap != null) {
            rect.set(0, 0, mWaterMarkBitmap.getWidth(), mWaterMarkBitmap.getHeight());
            rotateMatrix.mapRect(rect);
            // The rotated bounds may have a negative origin; FILL maps them onto the target
            // rectangle, translating and scaling in one step.
            stretchMatrix.setRectToRect(rect, mWaterMarkRect, Matrix.ScaleToFit.FILL);
            matrix.postConcat(rotateMatrix);
            matrix.postConcat(stretchMatrix);
            canvas.drawBitmap(mWaterMarkBitmap, matrix, paint);
        }

        if (mWaterMarkTimeBitmap != null) {
            rect.set(0, 0, mWaterMarkTimeBitmap.getWidth(), mWaterMarkTimeBitmap.getHeight());
            rotateMatrix.mapRect(rect);
            // The matrices still hold the main mark's transform, so they must be reset or the
            // postConcat calls would compound it.
            stretchMatrix.reset();
            stretchMatrix.setRectToRect(rect, mWaterMarkTimeRect, Matrix.ScaleToFit.FILL);
            matrix.reset();
            matrix.postConcat(rotateMatrix);
            matrix.postConcat(stretchMatrix);
            canvas.drawBitmap(mWaterMarkTimeBitmap, matrix, paint);
        }
    }

    /**
     * A later tag with the same id replaces an earlier bitmap. Empty values leave the field
     * unchanged, but undecodable bytes make decodeByteArray return null, which clears it.
     */
    public void extractWaterMarkInfo(List<ExifTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        for (ExifTag tag : tags) {
            switch (tag.getTagId()) {
                case EXIF_WATER_MARK:
                    byte[] bytes = tag.getValueAsBytes();
                    if (bytes != null && bytes.length > 0) {
                        mWaterMarkBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    break;
                case EXIF_WATER_MARK_TIME:
                    bytes = tag.getValueAsBytes();
                    if (bytes != null && bytes.length > 0) {
                        mWaterMarkTimeBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    break;
            }
        }
    }

    public boolean hasWaterMark() {
        return mWaterMarkBitmap != null || mWaterMarkTimeBitmap != null;
    }
}

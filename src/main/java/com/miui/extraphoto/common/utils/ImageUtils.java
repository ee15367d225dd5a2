/*
 * Bitmap and raw-buffer helpers. They rotate by an EXIF orientation code or by degrees and crop a
 * YUV byte buffer, laid out as a luma plane followed by a half-height chroma plane, to a
 * rectangle. They also downscale to a maximum side and pick a power-of-two sample size from image
 * bounds against the screen size. Degrees are converted to codes through
 * getPhotoOrientationByDegree and back through getDegreeByOrientation, so only 90, 180 and 270
 * produce a rotation.
 */
package com.miui.extraphoto.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;

public abstract class ImageUtils {

    /**
     * Degree 0 returns src itself rather than a copy, so the result must not be treated as a
     * separate bitmap to recycle. Codes 4, 5 and 7 are rotated like 3, 6 and 8, with no flip
     * applied.
     */
    public static Bitmap generateBitmapWithOrientation(Bitmap src, int orientation) {
        float degree = getDegreeByOrientation(orientation);
        if (degree == 0.0f) {
            return src;
        }

        Matrix m = new Matrix();
        m.postRotate(degree);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m,
                true);
    }

    public static Bitmap generateBitmapWithDegree(Bitmap src, int degree) {
        return generateBitmapWithOrientation(src, getPhotoOrientationByDegree(degree));
    }

    /**
     * The source rows are stride bytes apart, with sliceHeight luma rows. Output is packed with
     * row length rect.width(): height luma rows, then height/2 chroma rows read from offset
     * stride*sliceHeight onward, so out must hold width*height*3/2 bytes. Example: stride 8,
     * sliceHeight 4, rect (0,0,4,4) copies luma offsets 0, 8, 16, 24 into out[0..16), then chroma
     * offsets 32 and 40 into out[16..24).
     */
    public static void cropYuvByRect(byte[] yuvData, byte[] out, int stride, int sliceHeight, Rect rect) {
        int width = rect.width();
        int height = rect.height();
        int yOffset = stride * rect.top + rect.left;
        int yEnd = stride * (rect.top + height);
        int yStride = stride;
        int outputStride = width;

        int outputYOffset = 0;
        int outputUvOffset = width * height;
        doCropYuv(yuvData, out, yOffset, yEnd, yStride, outputStride, outputYOffset);
        int stride2 = stride * sliceHeight;
        int uOffset = stride2 + (stride * rect.top / 2) + rect.left;
        int uEnd = stride2 + (rect.top + height) * stride / 2;
        doCropYuv(yuvData, out, uOffset, uEnd, stride, width, outputUvOffset);
    }

    /**
     * Copies outputStride bytes per row, stepping the source by yStride and the destination by
     * outputStride until the source offset reaches yEnd; the last parameter is the destination
     * start.
     */
    private static void doCropYuv(byte[] yuvData, byte[] out, int yOffset, int yEnd, int yStride, int outputStride, int outputUvOffset) {
        while (yOffset < yEnd) {
            System.arraycopy(yuvData, yOffset, out, outputUvOffset, outputStride);
            yOffset += yStride;
            outputUvOffset += outputStride;
        }
    }

    public static Bitmap getScaleBitmapByMaxSize(Bitmap bitmap, int maxSide) {
        return getScaleBitmapByMaxSize(bitmap, maxSide, false);
    }

    /**
     * Reduces the size to its aspect ratio via the GCD, then scales so the longer side is about
     * maxSide. Below scale 4, both sides are rounded down to a multiple of 4. Otherwise the scale
     * is cut to a multiple of 8 (at least 8) and multiplied into the aspect ratio. Example:
     * 4000x3000 with maxSide 1080 gives aspect 4x3 and scale 270, aligned size 1080x808, snapped
     * unit 264 and 1056x792. With keepAtMostOrigin, both snapped sides are smaller, so 1080x808 is
     * used.
     */
    public static Bitmap getScaleBitmapByMaxSize(Bitmap bitmap, int maxSide, boolean keepAtMostOrigin) {
        if (bitmap == null) {
            Log.d("ImageUtils", "bitmap is null");
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int divisor = MathUtils.findMaximumCommonDivisor(width, height);
        int aspectWidth = width / divisor;
        int aspectHeight = height / divisor;

        float scale = (float) maxSide / Math.max(aspectWidth, aspectHeight);
        int newWidth = Math.round(aspectWidth * scale);
        int newHeight = Math.round(aspectHeight * scale);
        int alignedWidth = newWidth - newWidth % 4;
        int alignedHeight = newHeight - newHeight % 4;
        int unit = Math.max(8, (int) scale);
        int snappedUnit = unit - unit % 8;
        int snappedWidth = aspectWidth * snappedUnit;
        int snappedHeight = aspectHeight * snappedUnit;

        int resultWidth = scale < 4.0f ? alignedWidth : snappedWidth;
        int resultHeight = scale < 4.0f ? alignedHeight : snappedHeight;

        if (keepAtMostOrigin && resultWidth < alignedWidth && resultHeight < alignedHeight) {
            resultWidth = alignedWidth;
            resultHeight = alignedHeight;
        }

        return Bitmap.createScaledBitmap(bitmap, resultWidth, resultHeight, true);
    }

    public static void recycleBitmaps(Bitmap... bitmaps) {
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Sources more than twice the target on both sides are scaled in two steps through double the
     * target; for example, 4000x3000 to 800x600 passes through 1600x1200. A non-positive target
     * returns null.
     */
    public static Bitmap zoomBitmap(Bitmap src, int targetWidth, int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            return null;
        }

        if (src.getWidth() / 2 > targetWidth && src.getHeight() / 2 > targetHeight) {
            Bitmap halfSizedBitmap = Bitmap.createScaledBitmap(src, targetWidth * 2, targetHeight * 2, true);
            return Bitmap.createScaledBitmap(halfSizedBitmap, targetWidth, targetHeight, true);
        }

        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true);
    }

    /**
     * Decodes only the bounds, consuming the stream. It takes each side's integer ratio to the
     * screen, keeps the larger (at least 1) and rounds it down to a power of two. Example:
     * 4000x3000 against a 1080x2400 screen gives ratios 3 and 1, so inSampleSize 2.
     */
    public static InSampleInfo computeInSampleInfo(InputStream is) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, op);

        InSampleInfo result = new InSampleInfo();
        result.outWidth = op.outWidth;
        result.outHeight = op.outHeight;

        int screenWidth = ScreenUtils.getScreenWidth(StaticContext.sGetAndroidContext());
        int screenHeight = ScreenUtils.getScreenHeight(StaticContext.sGetAndroidContext());
        int scaleW = op.outWidth / screenWidth;
        int scaleH = op.outHeight / screenHeight;

        int scale = Math.max(Math.max(scaleW, scaleH), 1);
        result.inSampleSize = Integer.highestOneBit(scale);
        return result;
    }

    public static int getDegreeByOrientation(int orientation) {
        switch (orientation) {
            case 3:
            case 4:
                return 180;
            case 5:
            case 6:
                return 90;
            case 7:
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Only exactly 90, 180 and 270 map to a rotation code; any other value, such as -90 or 360,
     * gives 1.
     */
    public static int getPhotoOrientationByDegree(int degree) {
        if (degree == 90) {
            return 6;
        } else if (degree == 180) {
            return 3;
        } else if (degree == 270) {
            return 8;
        } else {
            return 1;
        }
    }
}

/*
 * Stand-in for the OCR image-process SDK's native document processing (not served by any
 * registry). Plain image work in Java: the document is the region that differs from the border
 * colour, cropping is a perspective warp of the found quad, enhancements are per-pixel filters.
 * Device support comes from the app's own device table.
 */
package com.xiaomi.ocr.sdk.imgprocess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.miui.extraphoto.docphoto.document.DocPhotoAccessUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Every method here ignores its handle argument, and all detection, cropping and filtering runs in
 * Java on the bitmap's pixel array, so no model from modelDir takes part.
 */
public class DocumentProcessJNI {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final int DIFF_THRESHOLD = 60;

    public static boolean isSupportMoer() {
        return DocPhotoAccessUtils.isSupportMoer();
    }

    public static boolean isSupportHandwrite() {
        return DocPhotoAccessUtils.isSupportHandwrite();
    }

    /**
     * This method returns 0 at once and reads neither directory.
     */
    public static int nativeInitAndRun(String cacheDir, String modelDir) {
        return 0;
    }

    /**
     * A handle is only the next value of a process-wide counter, and nothing is loaded for it;
     * nativeRelease frees nothing in turn.
     */
    public static long nativeInit(String cacheDir, String modelDir) {
        return sNextHandle.getAndIncrement();
    }

    public static void nativeRelease(long handle) {
    }

    /** Writes TL, TR, BR, BL (x, y pairs in input pixels) into out from offset. */
    public static int nativeScanDocumentBitmap(long handle, Bitmap bitmap, int docType, float[] out, int offset) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[]{0, h - 1}) {
                int c = px[y * w + x];
                r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x : new int[]{0, w - 1}) {
                int c = px[y * w + x];
                r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++;
            }
        }
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        // Extremes of x+y and x-y give the corners of a page however it is turned.
        int[] best = new int[8];
        int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE, minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                if (Math.abs(Color.red(c) - br) + Math.abs(Color.green(c) - bg) + Math.abs(Color.blue(c) - bb) <= DIFF_THRESHOLD) {
                    continue;
                }
                int s = x + y, d = x - y;
                if (s < minSum) { minSum = s; best[0] = x; best[1] = y; }
                if (d > maxDiff) { maxDiff = d; best[2] = x; best[3] = y; }
                if (s > maxSum) { maxSum = s; best[4] = x; best[5] = y; }
                if (d < minDiff) { minDiff = d; best[6] = x; best[7] = y; }
            }
        }
        float[] quad = maxSum == Integer.MIN_VALUE || maxSum - minSum < 2
                ? new float[]{0, 0, w, 0, w, h, 0, h}
                : new float[]{best[0], best[1], best[2] + 1, best[3], best[4] + 1, best[5] + 1, best[6], best[7] + 1};
        System.arraycopy(quad, 0, out, offset, 8);
        return 0;
    }

    public static Bitmap nativeCropImageBitmap(long handle, Bitmap bitmap, float[] points, int docType) {
        if (points == null || points.length < 8) {
            return null;
        }
        int w = Math.round(Math.max(dist(points, 0, 2), dist(points, 6, 4)));
        int h = Math.round(Math.max(dist(points, 0, 6), dist(points, 2, 4)));
        if (w < 1 || h < 1) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(points, 0, new float[]{0, 0, w, 0, w, h, 0, h}, 0, 4)) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    public static Bitmap nativeCropAndEnhanceBitmap(long handle, Bitmap bitmap, float[] points, int enhance, int docType, boolean colorCast) {
        Bitmap result = nativeCropImageBitmap(handle, bitmap, points, docType);
        if (result != null) {
            nativeEnhanceBitmap(handle, result, enhance, colorCast);
        }
        return result;
    }

    /** Enhances in place; 0 = done. */
    public static int nativeEnhanceBitmap(long handle, Bitmap bitmap, int enhance, boolean colorCast) {
        // colorCast is never read, so it does not change the output in this stub.
        if (enhance < 0 || enhance >= DocumentProcess.EnhanceType.values().length || !bitmap.isMutable()) {
            return -1;
        }
        DocumentProcess.EnhanceType type = DocumentProcess.EnhanceType.values()[enhance];
        if (type == DocumentProcess.EnhanceType.RAW) {
            return 0;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        switch (type) {
            case GRAY:
                for (int i = 0; i < px.length; i++) {
                    int l = luma(px[i]);
                    px[i] = Color.argb(Color.alpha(px[i]), l, l, l);
                }
                break;
            case BIN: {
                long sum = 0;
                for (int c : px) {
                    sum += luma(c);
                }
                int threshold = (int) (sum / Math.max(1, px.length)) - 16;
                for (int i = 0; i < px.length; i++) {
                    int v = luma(px[i]) < threshold ? 0 : 255;
                    px[i] = Color.argb(Color.alpha(px[i]), v, v, v);
                }
                break;
            }
            case COLOR: {
                int lo = 255, hi = 0;
                for (int c : px) {
                    int l = luma(c);
                    lo = Math.min(lo, l);
                    hi = Math.max(hi, l);
                }
                if (hi > lo) {
                    for (int i = 0; i < px.length; i++) {
                        px[i] = scale(px[i], 255f / (hi - lo), -lo);
                    }
                }
                break;
            }
            case FILTER_ID_CARD:
                for (int i = 0; i < px.length; i++) {
                    px[i] = scale(px[i], 1.15f, -128 + 128 / 1.15f);
                }
                break;
            case DEMOIRE:
                px = boxBlur(px, w, h);
                break;
            default:
                break;
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return 0;
    }

    /** A flat page has no warp to undo: the bitmap stays as it is. */
    public static int nativeDewarpBitmap(long handle, Bitmap bitmap) {
        return 0;
    }

    /** Whitens dark, saturated (pen) strokes in removed; kept keeps them. */
    public static int nativeHandwriteRemoveBitmap(long handle, Bitmap removed, Bitmap kept) {
        if (!removed.isMutable()) {
            return -1;
        }
        int w = removed.getWidth();
        int h = removed.getHeight();
        int[] px = new int[w * h];
        removed.getPixels(px, 0, w, 0, 0, w, h);
        float[] hsv = new float[3];
        for (int i = 0; i < px.length; i++) {
            Color.colorToHSV(px[i], hsv);
            if (hsv[1] > 0.35f && hsv[2] < 0.85f) {
                px[i] = Color.WHITE;
            }
        }
        removed.setPixels(px, 0, w, 0, 0, w, h);
        return 0;
    }

    /** The most frequent colour (16 levels a channel), averaged over its bin, into rgb[0..2]. */
    public static int nativeGetDelegateColor(long handle, Bitmap bitmap, int[] rgb) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int[] count = new int[4096];
        long[][] sums = new long[4096][3];
        int top = 0;
        for (int c : px) {
            if (Color.alpha(c) == 0) {
                continue;
            }
            int bin = (Color.red(c) >> 4) << 8 | (Color.green(c) >> 4) << 4 | Color.blue(c) >> 4;
            count[bin]++;
            sums[bin][0] += Color.red(c);
            sums[bin][1] += Color.green(c);
            sums[bin][2] += Color.blue(c);
            if (count[bin] > count[top]) {
                top = bin;
            }
        }
        for (int i = 0; i < 3; i++) {
            rgb[i] = count[top] == 0 ? 0 : (int) (sums[top][i] / count[top]);
        }
        return 0;
    }

    private static float dist(float[] p, int a, int b) {
        return (float) Math.hypot(p[a] - p[b], p[a + 1] - p[b + 1]);
    }

    private static int luma(int c) {
        return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
    }

    private static int scale(int c, float gain, float shift) {
        return Color.argb(Color.alpha(c), clamp((Color.red(c) + shift) * gain),
                clamp((Color.green(c) + shift) * gain), clamp((Color.blue(c) + shift) * gain));
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    private static int[] boxBlur(int[] px, int w, int h) {
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = Math.max(0, y - 1); dy <= Math.min(h - 1, y + 1); dy++) {
                    for (int dx = Math.max(0, x - 1); dx <= Math.min(w - 1, x + 1); dx++) {
                        int c = px[dy * w + dx];
                        a += Color.alpha(c); r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++;
                    }
                }
                out[y * w + x] = Color.argb(a / n, r / n, g / n, b / n);
            }
        }
        return out;
    }
}

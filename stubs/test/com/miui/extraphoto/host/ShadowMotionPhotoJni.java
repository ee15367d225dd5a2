/*
 * Host stand-in for the native motion-photo libraries, which can't run here. Frames are NV21: the
 * Y plane, then V and U interleaved at half size. Scaling is bilinear (nearest for algorithm 0),
 * conversion to ARGB uses the limited-range BT.601/709/2020 matrix the colour standard names, and
 * frame selection scores each frame by its Y-plane sharpness (mean absolute gradient). A photo is
 * worth a suggestion when a frame is sharper than the frame that looks most like the photo.
 */
package com.miui.extraphoto.host;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.miui.extraphoto.motionphoto.manager.MotionPhotoJni")
public class ShadowMotionPhotoJni {
    private static final int GRID = 16;
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Selection> sSelections = new ConcurrentHashMap<>();

    private static class Selection {
        final Map<Integer, Float> scores = new TreeMap<>();
        final Map<Integer, float[]> looks = new TreeMap<>();
    }

    /**
     * The body is empty, so under Robolectric the class's own static initializer is replaced and
     * never runs when the class is loaded.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void yuvScale(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int algorithm) {
        scalePlane(src, 0, srcWidth, srcHeight, 1, dst, 0, dstWidth, dstHeight, algorithm);
        for (int c = 0; c < 2; c++) {
            scalePlane(src, srcWidth * srcHeight + c, srcWidth / 2, srcHeight / 2, 2,
                    dst, dstWidth * dstHeight + c, dstWidth / 2, dstHeight / 2, algorithm);
        }
    }

    private static void scalePlane(byte[] src, int srcOffset, int sw, int sh, int step,
                                   byte[] dst, int dstOffset, int dw, int dh, int algorithm) {
        for (int y = 0; y < dh; y++) {
            float fy = Math.max(0, (y + 0.5f) * sh / dh - 0.5f);
            int y0 = Math.min((int) fy, sh - 1);
            int y1 = Math.min(y0 + 1, sh - 1);
            for (int x = 0; x < dw; x++) {
                float fx = Math.max(0, (x + 0.5f) * sw / dw - 0.5f);
                int x0 = Math.min((int) fx, sw - 1);
                int x1 = Math.min(x0 + 1, sw - 1);
                int value;
                if (algorithm == 0) {
                    value = at(src, srcOffset, sw, step, x * sw / dw, y * sh / dh);
                } else {
                    float ax = fx - x0;
                    float ay = fy - y0;
                    float top = at(src, srcOffset, sw, step, x0, y0) * (1 - ax) + at(src, srcOffset, sw, step, x1, y0) * ax;
                    float bottom = at(src, srcOffset, sw, step, x0, y1) * (1 - ax) + at(src, srcOffset, sw, step, x1, y1) * ax;
                    value = Math.round(top * (1 - ay) + bottom * ay);
                }
                dst[dstOffset + (y * dw + x) * step] = (byte) value;
            }
        }
    }

    private static int at(byte[] data, int offset, int width, int step, int x, int y) {
        return data[offset + (y * width + x) * step] & 0xff;
    }

    @Implementation
    protected static int yuv2Bitmap(byte[] yuv, int colorStandard, Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.getWidth() < width || bitmap.getHeight() < height || yuv.length < width * height * 3 / 2) {
            return -1;
        }
        float rv = 1.596f, gu = 0.392f, gv = 0.813f, bu = 2.017f;
        if (colorStandard == MediaFormat.COLOR_STANDARD_BT709) {
            rv = 1.793f; gu = 0.213f; gv = 0.533f; bu = 2.112f;
        } else if (colorStandard == MediaFormat.COLOR_STANDARD_BT2020) {
            rv = 1.678f; gu = 0.187f; gv = 0.650f; bu = 2.142f;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float c = 1.164f * ((yuv[y * width + x] & 0xff) - 16);
                int uv = width * height + (y / 2) * width + (x & ~1);
                float v = (yuv[uv] & 0xff) - 128;
                float u = (yuv[uv + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000 | clamp(c + rv * v) << 16 | clamp(c - gu * u - gv * v) << 8 | clamp(c + bu * u);
            }
        }
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return 0;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    @Implementation
    protected static long initSelectionHandle() {
        long handle = sNextHandle.getAndIncrement();
        sSelections.put(handle, new Selection());
        return handle;
    }

    @Implementation
    protected static boolean initSelectionModel(long handle, String modelDirPath) {
        return sSelections.containsKey(handle) && new File(modelDirPath).isDirectory();
    }

    @Implementation
    protected static boolean processYuvFrameSelection(long handle, byte[] frame, int width, int height, int orientation, int index) {
        Selection selection = sSelections.get(handle);
        if (selection == null || frame == null || frame.length < width * height) {
            return false;
        }
        int[] luma = new int[width * height];
        int[] fullRange = new int[luma.length];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = frame[i] & 0xff;
            fullRange[i] = Math.max(0, Math.min(255, (luma[i] - 16) * 255 / 219));
        }
        selection.scores.put(index, sharpness(luma, width, height));
        selection.looks.put(index, look(fullRange, width, height));
        return true;
    }

    @Implementation
    protected static float[] postProcessSelection(long handle) {
        Selection selection = sSelections.get(handle);
        if (selection == null || selection.scores.isEmpty()) {
            return new float[0];
        }
        float max = 0;
        int last = 0;
        for (Map.Entry<Integer, Float> score : selection.scores.entrySet()) {
            max = Math.max(max, score.getValue());
            last = Math.max(last, score.getKey());
        }
        float[] result = new float[last + 1];
        for (Map.Entry<Integer, Float> score : selection.scores.entrySet()) {
            result[score.getKey()] = max > 0 ? score.getValue() / max : 0;
        }
        return result;
    }

    @Implementation
    protected static boolean isSuggest(long handle, Bitmap bitmap, int width, int height, int flag) {
        Selection selection = sSelections.get(handle);
        if (selection == null || bitmap == null || selection.scores.isEmpty()) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (77 * ((p >> 16) & 0xff) + 150 * ((p >> 8) & 0xff) + 29 * (p & 0xff)) >> 8;
        }
        float[] photo = look(pixels, w, h);
        int own = -1;
        float nearest = Float.MAX_VALUE;
        float best = 0;
        for (Map.Entry<Integer, float[]> look : selection.looks.entrySet()) {
            float distance = 0;
            for (int i = 0; i < photo.length; i++) {
                distance += Math.abs(photo[i] - look.getValue()[i]);
            }
            if (distance < nearest) {
                nearest = distance;
                own = look.getKey();
            }
            best = Math.max(best, selection.scores.get(look.getKey()));
        }
        return best > selection.scores.get(own) * 1.05f;
    }

    @Implementation
    protected static void releaseSelectionHandle(long handle) {
        sSelections.remove(handle);
    }

    private static float sharpness(int[] luma, int width, int height) {
        long sum = 0;
        for (int y = 0; y + 1 < height; y++) {
            for (int x = 0; x + 1 < width; x++) {
                int p = luma[y * width + x];
                sum += Math.abs(luma[y * width + x + 1] - p) + Math.abs(luma[(y + 1) * width + x] - p);
            }
        }
        return (float) sum / Math.max(1, (width - 1) * (height - 1));
    }

    /** Mean luma over a GRID x GRID grid of cells, scaled to 0..1, whatever the image size. */
    private static float[] look(int[] luma, int width, int height) {
        float[] cells = new float[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = (y * GRID / height) * GRID + x * GRID / width;
                cells[cell] += luma[y * width + x];
                counts[cell]++;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = counts[i] == 0 ? 0 : cells[i] / counts[i] / 255f;
        }
        return cells;
    }
}

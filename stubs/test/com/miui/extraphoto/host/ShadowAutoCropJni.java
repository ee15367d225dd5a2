/*
 * Host stand-in for the native auto-crop library (libautocrop and its model), which can't run
 * here. The "model" is the asset folder autocrop_mnn_0914, whose file "ratios" lists the aspect
 * ratios to suggest. Detection puts, for each ratio, the largest rectangle of that ratio inside the
 * original, centred on where the preview differs most from its border colour.
 */
package com.miui.extraphoto.host;

import android.graphics.Bitmap;

import com.miui.extraphoto.autocrop.ProgressHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * nativeInit reads a comma-separated list of ratios such as 4x3 from a file named ratios and
 * returns a handle that keys them in a shared map. nativeDetect uses that handle to return JSON
 * with one crop per ratio: the largest rectangle of that ratio in the original, centred on the
 * preview's border-contrast centroid and clamped inside the image.
 */
@Implements(className = "com.miui.extraphoto.autocrop.AutoCropJni")
public class ShadowAutoCropJni {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, String[]> sModels = new ConcurrentHashMap<>();

    /**
     * Under Robolectric this empty body replaces the class's static initializer, so none of that
     * initializer's code runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long nativeInit(String modelDir, String exif) {
        try {
            String[] ratios = new String(Files.readAllBytes(new File(modelDir, "ratios").toPath())).trim().split(",");
            long handle = sNextHandle.getAndIncrement();
            sModels.put(handle, ratios);
            return handle;
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected boolean nativeRelease(long nativeObj) {
        return sModels.remove(nativeObj) != null;
    }

    @Implementation
    protected String nativeDetect(Bitmap bitmap, long nativeObj, int originHeight, int originWidth, String exif) throws Exception {
        String[] ratios = sModels.get(nativeObj);
        if (ratios == null || bitmap == null) {
            return null;
        }
        double[] centre = contentCentre(bitmap);
        double scale = (double) originWidth / bitmap.getWidth();
        JSONArray result = new JSONArray();
        for (String ratio : ratios) {
            String[] sides = ratio.split("x");
            double aspect = Double.parseDouble(sides[0]) / Double.parseDouble(sides[1]);
            double w = originWidth;
            double h = w / aspect;
            if (h > originHeight) {
                h = originHeight;
                w = h * aspect;
            }
            double left = Math.max(0, Math.min(originWidth - w, centre[0] * scale - w / 2));
            double top = Math.max(0, Math.min(originHeight - h, centre[1] * scale - h / 2));
            JSONArray crop = new JSONArray();
            crop.put((int) left).put((int) top).put((int) (left + w)).put((int) (top + h));
            result.put(new JSONObject().put("aspectRatio", ratio).put("cropResult", crop));
        }
        return result.toString();
    }

    /** The centre of the pixels weighted by how far each is from the mean border colour. */
    private static double[] contentCentre(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        long r = 0, g = 0, b = 0, n = 0;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % w;
            int y = i / w;
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                r += (pixels[i] >> 16) & 0xff;
                g += (pixels[i] >> 8) & 0xff;
                b += pixels[i] & 0xff;
                n++;
            }
        }
        double sum = 0, sx = 0, sy = 0;
        for (int i = 0; i < pixels.length; i++) {
            double d = Math.abs(((pixels[i] >> 16) & 0xff) - r / (double) n)
                    + Math.abs(((pixels[i] >> 8) & 0xff) - g / (double) n)
                    + Math.abs((pixels[i] & 0xff) - b / (double) n);
            sum += d;
            sx += d * (i % w);
            sy += d * (i / w);
        }
        return sum == 0 ? new double[] {w / 2.0, h / 2.0} : new double[] {sx / sum, sy / sum};
    }

    @Implementation
    protected static boolean compress(Bitmap bitmap, OutputStream outputStream, int quality, ProgressHandler progressHandler) {
        boolean done = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        if (done && progressHandler != null) {
            progressHandler.getProgress(bitmap.getHeight());
        }
        return done;
    }

    @Implementation
    protected static boolean concurrentCompress(Bitmap bitmap, long nativeImage, int[] rect, OutputStream outputStream, int quality, ProgressHandler progressHandler) {
        Bitmap region = Bitmap.createBitmap(bitmap, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        return compress(region, outputStream, quality, progressHandler);
    }

    @Implementation
    protected static long LockBitmap(Bitmap bitmap) {
        return bitmap == null ? 0 : System.identityHashCode(bitmap);
    }

    @Implementation
    protected static void UnlockBitmap(Bitmap bitmap) {
    }
}

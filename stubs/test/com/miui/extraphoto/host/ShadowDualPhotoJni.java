/*
 * Host stand-in for the native refocus library behind refocus.algorithm.DualPhotoJni, which can't
 * run here. Native images are ARGB pixel arrays kept under numeric handles. The depth blob is one
 * byte of depth per sample, row by row, at the photo's aspect ratio; refocus blurs each pixel by how
 * far its depth is from the depth at the focus point, scaled by the blur level.
 */
package com.miui.extraphoto.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.miui.extraphoto.refocus.model.YuvData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.miui.extraphoto.refocus.algorithm.DualPhotoJni")
public class ShadowDualPhotoJni {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Object> sMemory = new ConcurrentHashMap<>();

    private static final class Image {
        final int width;
        final int height;
        final int[] pixels;

        Image(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    private static long put(Object value) {
        long handle = sNextHandle.getAndIncrement();
        sMemory.put(handle, value);
        return handle;
    }

    private static Image image(long handle) {
        return (Image) sMemory.get(handle);
    }

    private static Image fromBitmap(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new Image(width, height, pixels);
    }

    private static Bitmap toBitmap(Image image) {
        return Bitmap.createBitmap(image.pixels, image.width, image.height, Bitmap.Config.ARGB_8888);
    }

    /** Rotates clockwise by a multiple of 90 degrees, then mirrors left to right if asked. */
    private static Image transform(Image src, int degree, boolean mirror) {
        int turns = ((degree % 360) + 360) % 360 / 90;
        int w = turns % 2 == 0 ? src.width : src.height;
        int h = turns % 2 == 0 ? src.height : src.width;
        int[] out = new int[w * h];
        for (int y = 0; y < src.height; y++) {
            for (int x = 0; x < src.width; x++) {
                int dx = x, dy = y;
                if (turns == 1) {
                    dx = src.height - 1 - y;
                    dy = x;
                } else if (turns == 2) {
                    dx = src.width - 1 - x;
                    dy = src.height - 1 - y;
                } else if (turns == 3) {
                    dx = y;
                    dy = src.width - 1 - x;
                }
                if (mirror) {
                    dx = w - 1 - dx;
                }
                out[dy * w + dx] = src.pixels[y * src.width + x];
            }
        }
        return new Image(w, h, out);
    }

    private static void setYuv(YuvData yuvData, Image image) {
        yuvData.setYuvDataPointer(put(image));
        yuvData.setWidth(image.width);
        yuvData.setHeight(image.height);
    }

    @Implementation
    protected static long generateNativeImage(Bitmap bitmap, int width, int height) {
        return put(fromBitmap(bitmap, width, height));
    }

    @Implementation
    protected static long generateSingleChannelNativeImage(Bitmap bitmap, int width, int height) {
        return put(fromBitmap(bitmap, width, height));
    }

    @Implementation
    protected static long generateYuvNativeImage(long nativeData, int croppedWidth, int croppedHeight) {
        Image src = image(nativeData);
        int[] pixels = new int[croppedWidth * croppedHeight];
        for (int y = 0; y < croppedHeight; y++) {
            System.arraycopy(src.pixels, y * src.width, pixels, y * croppedWidth, croppedWidth);
        }
        return put(new Image(croppedWidth, croppedHeight, pixels));
    }

    @Implementation
    protected static long allocNativeImage(long size) {
        Image src = image(size);
        return put(new Image(src.width, src.height, new int[src.pixels.length]));
    }

    @Implementation
    protected static long allocSingleChannelNativeImage(long size) {
        return allocNativeImage(size);
    }

    @Implementation
    protected static void copyImage(long src, long dst) {
        Image from = image(src);
        System.arraycopy(from.pixels, 0, image(dst).pixels, 0, from.pixels.length);
    }

    @Implementation
    protected static void copySingleChannelImage(long src, long dst) {
        copyImage(src, dst);
    }

    @Implementation
    protected static void releaseNativeImage(long nativeImage) {
        sMemory.remove(nativeImage);
    }

    @Implementation
    protected static long generateNativeData(byte[] data, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        return put(copy);
    }

    @Implementation
    protected static long copyNativeData(long src, int length) {
        return generateNativeData((byte[]) sMemory.get(src), length);
    }

    @Implementation
    protected static void releaseNativeData(long data) {
        sMemory.remove(data);
    }

    /**
     * Arguments as the refocus processors pass them: result, source, focus x and y in source
     * pixels, blur level 0..100, shine level, shine threshold, filter, depth data and its length.
     */
    @Implementation
    protected static void processRefocus(long src, long blur, int originWidth, int originHeight,
                                         int originRotation, int effectRotation,
                                         int croppedWidth, int croppedHeight, long output, int blurApertureLevel, long extraData, int analyseConfidence) {
        Image dst = image(src);
        Image in = image(blur);
        byte[] depth = (byte[]) sMemory.get(output);
        int w = in.width, h = in.height;
        int dw = Math.max(1, (int) Math.round(Math.sqrt((double) blurApertureLevel * w / h)));
        int dh = Math.max(1, blurApertureLevel / dw);
        int focusDepth = depthAt(depth, dw, dh, w, h, originWidth, originHeight);
        int[] radius = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                radius[y * w + x] = originRotation * Math.abs(depthAt(depth, dw, dh, w, h, x, y) - focusDepth) / 255;
                dst.pixels[y * w + x] = in.pixels[y * w + x] & 0xff000000;
            }
        }
        long[] s = new long[(w + 1) * (h + 1)];
        for (int shift = 0; shift <= 16; shift += 8) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = (y + 1) * (w + 1) + x + 1;
                    s[i] = ((in.pixels[y * w + x] >> shift) & 0xff) + s[i - 1] + s[i - w - 1] - s[i - w - 2];
                }
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int r = radius[y * w + x];
                    int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1);
                    int y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
                    long v = s[y1 * (w + 1) + x1] - s[y0 * (w + 1) + x1] - s[y1 * (w + 1) + x0] + s[y0 * (w + 1) + x0];
                    dst.pixels[y * w + x] |= (int) (v / ((x1 - x0) * (y1 - y0))) << shift;
                }
            }
        }
    }

    private static int depthAt(byte[] depth, int dw, int dh, int w, int h, int x, int y) {
        int dx = Math.min(dw - 1, Math.max(0, x * dw / w));
        int dy = Math.min(dh - 1, Math.max(0, y * dh / h));
        int i = dy * dw + dx;
        return i < depth.length ? depth[i] & 0xff : 0;
    }

    @Implementation
    protected static int convertEffectYuvToBitmap(long nativeData, int width, int height, int matrix, boolean requestFullWidth, boolean isRefocus, Bitmap bitmap) {
        Image out = transform(image(nativeData), matrix, requestFullWidth);
        if (bitmap == null || bitmap.getWidth() != out.width || bitmap.getHeight() != out.height) {
            return -1;
        }
        bitmap.setPixels(out.pixels, 0, out.width, 0, 0, out.width, out.height);
        return 0;
    }

    @Implementation
    protected static long decodeJpeg2Yuv(int fd, YuvData result, int desireFullWidth, int desireFullHeight, int desireCroppedWidth) {
        try (RandomAccessFile file = new RandomAccessFile("/proc/self/fd/" + fd, "r")) {
            byte[] jpeg = new byte[desireFullHeight];
            file.seek(desireFullWidth);
            file.readFully(jpeg);
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (bitmap == null) {
                return -1;
            }
            Image decoded = fromBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
            setYuv(result, transform(decoded, desireCroppedWidth, false));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int nv21RotateAndToI420YuvNativeImage(YuvData nv21, long nativeImage, int width, int height, int rotation) {
        setYuv(nv21, transform(image(nativeImage), rotation, false));
        return 0;
    }

    @Implementation
    protected static int mirrorYuv(long nativeImage, int width, int height, boolean horizontalMirror) {
        Image img = image(nativeImage);
        Image out = horizontalMirror ? transform(img, 0, true) : transform(transform(img, 180, false), 0, true);
        System.arraycopy(out.pixels, 0, img.pixels, 0, img.pixels.length);
        return 0;
    }

    @Implementation
    protected static ByteBuffer compressI420ToJpeg(long image, int width, int height, int quality, int desireCroppedWidth) {
        Image img = image(image);
        if (img == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        toBitmap(img).compress(Bitmap.CompressFormat.JPEG, quality, out);
        if (desireCroppedWidth != 0) {
            releaseNativeImage(image);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Implementation
    protected static int convertI420ToBitmap(int width, int height, long image, Bitmap bitmap) {
        Image img = image(image);
        if (img == null || bitmap.getWidth() != img.width || bitmap.getHeight() != img.height) {
            return -1;
        }
        bitmap.setPixels(img.pixels, 0, width, 0, 0, width, height);
        return 0;
    }

    /** One-side watermark: the watermark, scaled to the photo's width, is added below it. */
    @Implementation
    protected static int mergeMadridWaterMark(YuvData nativeData, Bitmap waterMark, int mainFontSize, int subTextFontSize, int bottomMargin, boolean isBigMode) {
        Bitmap photo = toBitmap(image(nativeData.getYuvDataPointer()));
        int markHeight = Math.round((float) waterMark.getHeight() * photo.getWidth() / waterMark.getWidth());
        Bitmap merged = Bitmap.createBitmap(photo.getWidth(), photo.getHeight() + markHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(photo, 0, 0, null);
        canvas.drawBitmap(waterMark, null, new Rect(0, photo.getHeight(), photo.getWidth(), merged.getHeight()), null);
        setYuv(nativeData, fromBitmap(merged, merged.getWidth(), merged.getHeight()));
        return 0;
    }

    /** Four-side watermark: a frame of the given size with the photo placed at the padding. */
    @Implementation
    protected static int mergeFourSideMadridWaterMark(YuvData nativeData, Bitmap waterMark, int mainFontSize, int subTextFontSize, int maxWidth, int topMargin, int bottomMargin, int sideMargin, int bigMode) {
        Bitmap photo = toBitmap(image(nativeData.getYuvDataPointer()));
        Bitmap merged = Bitmap.createBitmap(maxWidth, topMargin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(waterMark, null, new Rect(0, 0, maxWidth, topMargin), null);
        canvas.drawBitmap(photo, bottomMargin, sideMargin, null);
        setYuv(nativeData, fromBitmap(merged, maxWidth, topMargin));
        return 0;
    }
}

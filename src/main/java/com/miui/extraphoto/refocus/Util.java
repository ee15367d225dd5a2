/*
 * Static helpers for the refocus code. They prepare the bokeh parameter JSON in app files storage
 * and write images or raw bytes as files in a shared cache folder. They also convert planar YUV
 * 4:2:0 data into an ARGB bitmap in software. The dump helpers name files with the current
 * milliseconds when no name is given.
 */
package com.miui.extraphoto.refocus;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.extraphoto.common.ExtraPhotoApp;
import com.miui.extraphoto.common.utils.AssetsUtils;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.MathUtils;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {
    private static final String MICAMERA_BOKEH_CONFIG_FILE_PATH = "refocus/micamera_dual_bokeh";
    private static final String MICAMERA_BOKEH_CONFIG_FILE_NAME = "dualcam_bokeh_params.json";
    /**
     * Process-wide flag that makes the first call finding the folder delete any existing JSON
     * before the asset copy.
     */
    private static boolean mNewBornProcess = true;

    public static String getMiCameraDualBokehJsonPath() {
        Context context = ExtraPhotoApp.sGetAndroidContext();
        File baseDir = new File(ExtraPhotoApp.sGetAndroidContext().getFilesDir(), MICAMERA_BOKEH_CONFIG_FILE_PATH);
        // If the folder is absent, the flag stays true. For example, on a first run the first call
        // creates and fills the folder, and the second call in that process still deletes the JSON
        // once and copies it again.
        if (mNewBornProcess && baseDir.exists()) {
            File jsonFile = new File(baseDir, MICAMERA_BOKEH_CONFIG_FILE_NAME);
            jsonFile.delete();
            mNewBornProcess = false;
        }
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        // The asset folder is copied into baseDir on every call, and the returned path points at
        // the JSON inside it.
        AssetsUtils.copyAlgorithmModelFile(context.getAssets(), MICAMERA_BOKEH_CONFIG_FILE_PATH, baseDir.getAbsolutePath());
        return baseDir + File.separator + MICAMERA_BOKEH_CONFIG_FILE_NAME;
    }
    public static void dumpYuv(NativeImage image, String filename) {
        // Allocates an ARGB bitmap of the image size and lets native code fill it from the image
        // pointer.
        Bitmap bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
        DualPhotoJni.configBitmapByNativeImage(bitmap, image.pointer);
        File file = new File(ExtraPhotoApp.sGetAndroidContext().getCacheDir(), "refocus_display");
        if (!file.exists()) {
            file.mkdirs();
        }
        String name = filename;
        // A null name becomes the current epoch milliseconds plus .jpg.
        if (filename == null) {
            name = System.currentTimeMillis() + ".jpg";
        }
        File picture = new File(file, name);
        FileOutputStream stream = null;
        try {
            //noinspection IOStreamConstructor
            stream = new FileOutputStream(picture);
            // JPEG at quality 90; a failure to open the file is only printed, and nothing is
            // written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close("", stream);
        }
    }

    public static void dumpBytes(byte[] data, String filename) {
        if (data == null)
            return;
        File file = new File(ExtraPhotoApp.sGetAndroidContext().getCacheDir(), "refocus_display");
        if (!file.exists()) {
            file.mkdirs();
        }
        String name = filename;
        if (filename == null) {
            name = System.currentTimeMillis() + ".jpg";
        }
        File picture = new File(file, name);
        FileOutputStream stream = null;
        try {
            //noinspection IOStreamConstructor
            stream = new FileOutputStream(picture);
            // Bytes are written as-is; the default .jpg name says nothing about their format.
            stream.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close("", stream);
        }
    }

    public static void dumpBitmap(Bitmap data, String filename) {
        // A null bitmap writes nothing.
        if (data == null)
            return;
        File file = new File(ExtraPhotoApp.sGetAndroidContext().getCacheDir(), "refocus_display");
        if (!file.exists()) {
            file.mkdirs();
        }
        String name = filename;
        if (filename == null) {
            name = System.currentTimeMillis() + ".jpg";
        }
        File picture = new File(file, name);
        FileOutputStream stream = null;
        try {
            //noinspection IOStreamConstructor
            stream = new FileOutputStream(picture);
            data.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close("", stream);
        }
    }

    /**
     * Needs ySrc of width*height bytes, U and V planes at half width and half height, and a
     * mutable bitmap at least width by height. It converts with BT.601 studio-range coefficients
     * in fixed point scaled by 256.
     */
    public static void yuv2Bitmap(int width, int height, byte[] ySrc, byte[] uSrc, byte[] vSrc, Bitmap bitmap) {
        int r, g, b, y, u, v;
        int a = 0xff;
        int[] dst = new int[width * height];
        for (int i = 0; i < height; i++) {
            for (int ii = 0; ii < width; ii++) {
                int ypos = i * width + ii;
                // Each 2x2 block of luma shares one U and one V sample. For example, with width 4,
                // pixel row 3, column 2 reads chroma index 1*2+1 = 3.
                int upos = (i / 2) * (width / 2) + (ii / 2);
                int vpos = (i / 2) * (width / 2) + (ii / 2);

                y = ySrc[ypos] & 0xff;
                u = uSrc[upos] & 0xff;
                v = vSrc[vpos] & 0xff;

                // The +128 rounds before the >>8. For example, y=16 with u=v=128 gives 0 on every
                // channel, and y=235 gives (219*298+128)>>8 = 255.
                r = (((y - 16) * 298) + (409 * (v - 128)) + 128) >> 8;
                g = (((y - 16) * 298) - (100 * (u - 128)) - (208 * (v - 128)) + 128) >> 8;
                b = (((y - 16) * 298) + (517 * (u - 128)) + 128) >> 8;

                // Clamping is needed because some YUV combinations fall outside 0..255, such as
                // high y with high v pushing r above 255.
                r = MathUtils.clamp(r, 0, 255);
                g = MathUtils.clamp(g, 0, 255);
                b = MathUtils.clamp(b, 0, 255);

                // Packs opaque alpha and RGB into one ARGB_8888 int.
                dst[ypos] = a << 24 | (r << 16) | (g << 8) | b;
            }
        }

        // Stride equals width, so dst fills the bitmap row by row from its top-left corner.
        bitmap.setPixels(dst, 0, width, 0, 0, width, height);
    }

}

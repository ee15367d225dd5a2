/*
 * Supplies file paths and disk helpers for refocus processing. One method returns the dual-camera
 * bokeh params JSON path after copying the assets into the app's files directory; another returns
 * a fixed ODM path for portrait bokeh. Native images can be dumped as JPEGs into
 * cache/refocus_display, and that folder is pruned once it holds 50 or more entries. The static
 * flag is the only shared state, and it makes the stale params file get deleted once per process.
 */
package com.miui.extraphoto.refocus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.miui.extraphoto.common.utils.AssetsUtils;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.extraphoto.refocus.algorithm.DualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;
import com.miui.mediaeditor.storage.entrance.XStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class RefocusUtils {
    /**
     * Starts as true when the class loads and is cleared only after a deletion. If the folder did
     * not exist on the first call, the flag stays true until a later call finds the folder.
     */
    private static boolean mNewBornProcess = true;

    public static String getMiCameraDualBokehJsonPath() {
        Context sGetAndroidContext = StaticContext.sGetAndroidContext();
        File file = new File(StaticContext.sGetAndroidContext().getFilesDir(),
                "refocus/micamera_dual_bokeh");
        // Drop the previously copied params once per process so the asset copy is refreshed.
        if (mNewBornProcess && file.exists()) {
            new File(file, "dualcam_bokeh_params.json").delete();
            mNewBornProcess = false;
        }
        // The folder is created before the copy so that the asset copy has a target directory.
        if (!file.exists()) {
            file.mkdirs();
        }
        // The copy runs on every call, not only after a deletion.
        AssetsUtils.copyAlgorithmModelFile(sGetAndroidContext.getAssets(),
                "refocus/micamera_dual_bokeh", file.getAbsolutePath());
        // The returned path points at the params file inside the folder, whether or not the copy
        // produced it.
        return file + File.separator + "dualcam_bokeh_params.json";
    }

    public static String getMiPortraitBokehJsonPath() {
        return "/odm/etc/camera/dualcam_bokeh_params_pro.json";
    }

    /**
     * Converts the native image into an ARGB_8888 bitmap and writes it as a JPEG at quality 90
     * under cache/refocus_display. When fileName is null, the file is named after the current
     * millis.
     */
    public static void dumpYuv(NativeImage nativeImage, String fileName) {
        Bitmap createBitmap = Bitmap.createBitmap(nativeImage.width, nativeImage.height,
                Bitmap.Config.ARGB_8888);
        // The native call fills the bitmap's pixels from the image pointer, so the bitmap must
        // match the image's width and height.
        DualPhotoJni.configBitmapByNativeImage(createBitmap, nativeImage.pointer);
        File file = new File(StaticContext.sGetAndroidContext().getCacheDir(), "refocus_display");
        if (!file.exists()) {
            file.mkdirs();
        }
        if (fileName == null) {
            fileName = System.currentTimeMillis() + ".jpg";
        }
        File dumpFile = new File(file, fileName);
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(dumpFile);
                createBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            } finally {
                // The stream is closed in finally, and it can be null here if opening the file
                // failed.
                IOUtils.close("", fileOutputStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the folder holds at least 50 entries. After that, it deletes each entry
     * whose name does not begin with today's date in yyyy_MM_dd form.
     */
    public static void tryClearTempBokehDump() {
        File file = new File(StaticContext.sGetAndroidContext().getCacheDir(), "refocus_display");
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles == null || listFiles.length < 50) {
                return;
            }
            for (File child : listFiles) {
                if (!(child == null)) {
                    String name = child.getName();
                    // Names of 10 characters or fewer are deleted as well. The default millisecond
                    // names from dumpYuv contain no underscores, so they never match the date
                    // prefix and are always removed when pruning runs.
                    if (TextUtils.isEmpty(name) || name.length() <= 10 || !getCurrentData().equals(
                            name.substring(0, 10))) {
                        XStorage.delete(child.getAbsolutePath(), name + "delete");
                    }
                }
            }
        }
    }

    public static String getCurrentData() {
        // Formats with the default locale and yields a 10-character string that is compared
        // against file-name prefixes.
        return new SimpleDateFormat("yyyy_MM_dd").format(new Date());
    }
}

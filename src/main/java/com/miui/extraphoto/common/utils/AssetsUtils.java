/*
 * Loads packaged assets as text or a bitmap, and copies assets out to device storage. Reading and
 * closing the streams is left to IOUtils. Errors are logged and turn into a null result or an
 * early return; nothing is thrown to the caller. copyAssetsDir2Phone creates the target folder and
 * then passes the copy to the watermark helper's copyAssets, using the app-wide context from
 * StaticContext.
 */
package com.miui.extraphoto.common.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    private static final String TAG = "AssetsUtils";

    /**
     * IOUtils.readInputStreamToString catches its own read errors and returns null, so the catch
     * here only handles a failed open; both paths give null.
     */
    public static String loadResourceFileString(AssetManager mAssets, String name) {
        String str;
        InputStream inputStream = null;
        try {
            inputStream = mAssets.open(name);
            str = IOUtils.readInputStreamToString(TAG, inputStream);
        } catch (IOException e) {
            str = null;
            Log.e(TAG, "", e);
        } finally {
            IOUtils.close(TAG, inputStream);
        }
        return str;
    }

    public static Bitmap loadResourceFileBitmap(AssetManager mAssets, String name) {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = mAssets.open(name);
            // decodeStream gives null when the bytes are not a decodable image, so callers get
            // null for both a missing asset and bad data.
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(TAG, inputStream);
        }
        return bitmap;
    }

    /**
     * A target directory that already holds any entry counts as already copied, and the method
     * returns. The directory must already exist, because nothing here creates it.
     */
    public static void copyAlgorithmModelFile(AssetManager assetManager, String modelName, String modelSourceDir) {
        File fileTargetDir = new File(modelSourceDir);
        String[] files = fileTargetDir.list();
        if (files != null && files.length > 0) {
            return;
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            String[] modelFileNames = assetManager.list(modelName);
            if (modelFileNames != null && modelFileNames.length != 0) {
                // Only the first name from the asset folder listing is copied: asset folder "m"
                // holding "a.bin" becomes modelSourceDir/a.bin.
                String modelFileName = modelFileNames[0];
                String sourcePath = modelName + File.separator + modelFileName;
                is = assetManager.open(sourcePath);
                // readInputStreamBytes closes is itself, so the close in finally meets an already
                // closed stream.
                byte[] buffer = IOUtils.readInputStreamBytes(TAG, is);
                File newFile = new File(modelSourceDir, modelFileName);
                os = new FileOutputStream(newFile);
                os.write(buffer);
                os.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(TAG, is);
            IOUtils.close(TAG, os);
        }
    }

    /**
     * Copies the asset folder assetDir, with what it holds, to targetParent/assetDir.
     */
    public static void copyAssetsDir2Phone(String assetDir, String targetParent) {
        File target = new File(targetParent, assetDir);
        // mkdirs is tried only when the target is not already a directory; if it fails, nothing is
        // copied.
        if (!target.isDirectory() && !target.mkdirs()) {
            Log.e(TAG, "cannot create " + target);
            return;
        }
        com.miui.extraphoto.common.feature.watermark.AssetsUtils.INSTANCE.copyAssets(
                StaticContext.sGetAndroidContext(), assetDir, target.getPath());
    }
}

/*
 * Copies a bundled model file from the app's assets into a local directory, skipping the copy when
 * that directory already has entries. The single method checks the destination, takes the first
 * asset listed under the given root, reads it fully into memory and writes it under the same file
 * name.
 */
package com.miui.extraphoto.motionphoto.manager;

import android.content.res.AssetManager;

import com.miui.extraphoto.common.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ModelAlgorithmUtils {
    static final String MOTION_PHOTO_ROOT_PATH = "motion_photo";
    private static final String TAG = "ModelAlgorithmUtils";

    static void copyAlgorithmModelFile(AssetManager assetManager, String modelRootPath, String fileParentDirPath) {
        // Nothing to do if the target directory already holds a model file
        String[] fileList = new File(fileParentDirPath).list();
        // Any entry skips the copy, not just a model file; a null list (missing path or not a
        // directory) falls through to copying.
        if (fileList != null && fileList.length > 0) {
            return;
        }
        InputStream inputStream = null;
        OutputStream fos = null;
        File desFile = null;
        try {
            String[] files = assetManager.list(modelRootPath);
            if (files == null || files.length == 0) {
                return;
            }
            // Only the first listed asset is copied; any others under the root are ignored.
            String fileName = files[0];
            inputStream = assetManager.open(modelRootPath + File.separator + fileName);
            byte[] fileBuffer = IOUtils.readInputStreamBytes(TAG, inputStream);
            desFile = new File(fileParentDirPath, fileName);
            fos = new FileOutputStream(desFile);
            fos.write(fileBuffer);
            fos.flush();
        } catch (IOException e) {
            // An IOException is logged and any partly written file is removed, so a later call
            // copies the model again.
            e.printStackTrace();
            IOUtils.close(TAG, fos);
            if (desFile != null) {
                desFile.delete();
            }
        } finally {
            // Runs on every path, including the early return when the asset root lists nothing.
            IOUtils.close(TAG, inputStream);
            IOUtils.close(TAG, fos);
        }
    }
}

/*
 * Checks whether the app holds runtime storage permission for a path, which depends on SDK level.
 * From API 33 the path's media kind picks READ_MEDIA_IMAGES or READ_MEDIA_VIDEO, and any other
 * path fails. Earlier levels require both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE to be
 * granted.
 */
package com.miui.mediaeditor.storage.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.miui.mediaeditor.storage.entrance.XStorage;

public abstract class BaseStoragePermissionUtils {

    /**
     * check if has storage permission for the path.
     *
     * @return if has permission return true, else return false;
     */
    public static boolean hasPermission(String path) {
        // API 33 splits storage access into per-media-type permissions, so a path that is neither
        // image nor video returns false.
        if (Build.VERSION.SDK_INT >= 33) {
            if (FilePathUtils.isImage(path)) {
                return ContextCompat.checkSelfPermission(XStorage.getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            } else if (FilePathUtils.isVideo(path)) {
                return ContextCompat.checkSelfPermission(XStorage.getApplicationContext(), Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            } else {
                XLog.w("StoragePermission", "not media file");
                return false;
            }
        } else {
            // Below API 33 the path is not consulted. Both legacy permissions must be granted, and
            // one alone gives false.
            return ContextCompat.checkSelfPermission(XStorage.getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(XStorage.getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }
}

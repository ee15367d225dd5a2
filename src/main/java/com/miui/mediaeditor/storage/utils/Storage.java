/*
 * Gives filesystem roots as absolute path strings: the primary shared storage from Environment,
 * and the first SD card that the storage manager lists as mounted.
 */
package com.miui.mediaeditor.storage.utils;

import android.os.Environment;

import com.android.internal.storage.StorageInfo;
import com.android.internal.storage.StorageManager;

public abstract class Storage {

    public static String getPrimaryStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The root of the first mounted sd card; null without one.
     */
    public static String getExternalSDCardRoot() {
        for (StorageInfo info : StorageManager.getInstance().getStorageInfos()) {
            if (info.isSd() && info.isMounted()) {
                return info.getPath();
            }
        }
        // Also reached when the storage list is empty.
        return null;
    }
}

/*
 * Stands in for the hidden com.android.internal.storage.StorageManager (not in android-all): it
 * reports this machine's primary external storage.
 */
package com.android.internal.storage;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class StorageManager {
    private static final StorageManager sInstance = new StorageManager();

    public static StorageManager getInstance() {
        return sInstance;
    }

    /** A new list on each call. */
    public List<StorageInfo> getStorageInfos() {
        List<StorageInfo> infos = new ArrayList<>();
        StorageInfo primary = new StorageInfo(Environment.getExternalStorageDirectory().getAbsolutePath(), null, false);
        primary.setMounted(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        infos.add(primary);
        return infos;
    }
}

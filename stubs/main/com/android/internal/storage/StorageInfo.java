/*
 * Stands in for the hidden com.android.internal.storage.StorageInfo (not in android-all): one
 * storage volume.
 */
package com.android.internal.storage;

public class StorageInfo {
    private final String mPath;
    private String mUuid;
    private boolean mMounted;
    private boolean mSd;
    private boolean mXspace;

    public StorageInfo(String path) {
        mPath = path;
    }

    StorageInfo(String path, String uuid, boolean sd) {
        mPath = path;
        mUuid = uuid;
        mSd = sd;
    }

    public String getPath() {
        return mPath;
    }

    public String getUUid() {
        return mUuid;
    }

    public boolean isMounted() {
        return mMounted;
    }

    public void setMounted(boolean mounted) {
        mMounted = mounted;
    }

    public boolean isSd() {
        return mSd;
    }

    public void setXspace(boolean xspace) {
        mXspace = xspace;
    }
}

package com.miui.mediaeditor.storage.utils;

import android.app.AppOpsManager;

import com.miui.mediaeditor.storage.entrance.XStorage;

public abstract class PermissionUtils {

    /**
     * Whether the app op to write images or to write videos is allowed for the package.
     */
    public static boolean checkWriteImagesOrVideoAppOps(int uid, String packageName) {
        AppOpsManager appOps = XStorage.getApplicationContext().getSystemService(AppOpsManager.class);
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_WRITE_MEDIA_IMAGES, uid, packageName) == AppOpsManager.MODE_ALLOWED
                || appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_WRITE_MEDIA_VIDEO, uid, packageName) == AppOpsManager.MODE_ALLOWED;
    }
}

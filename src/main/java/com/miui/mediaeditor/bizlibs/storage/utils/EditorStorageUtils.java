/*
 * Chooses the storage root for editor output. The secondary storage is used only when an external
 * SD card is present and the gallery's priority-storage receiver reports the SD card as preferred;
 * otherwise the primary storage is used. The gallery check resolves the receiver through
 * PackageManager and reads its component enabled state. A default state falls back to a boolean
 * resource.
 */
package com.miui.mediaeditor.bizlibs.storage.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import com.miui.mediaeditor.storage.R;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;
import com.miui.mediaeditor.storage.utils.MiscUtils;

import java.util.List;

public abstract class EditorStorageUtils extends BaseStorageUtils {
    /**
     * Serves as the fallback relative directory for the safe path generators in EditorFileUtils.
     */
    public static final String RELATIVE_DIRECTORY_CREATIVE = Environment.DIRECTORY_DCIM + "/Creative";

    public static boolean isUsingSecondaryStorage(Context context) {
        // The && skips the gallery query entirely when no SD card is present.
        return hasExternalSDCard(context) && isGalleryExternalSDCardPriorStorage();
    }

    public static String getPriorStoragePath() {
        // Checked on each call, so a change in the SD card or the gallery setting takes effect for
        // the next path.
        return isUsingSecondaryStorage(XStorage.getApplicationContext()) ? getSecondaryStoragePath() : getPrimaryStoragePath();
    }

    public static String getPathInPriorStorage(String relativePath) {
        return getFilePathUnder(getPriorStoragePath(), BaseStorageUtils.ensureCommonRelativePath(relativePath));
    }

    public static boolean isGalleryExternalSDCardPriorStorage() {
        Context applicationContext = XStorage.getApplicationContext();
        PackageManager packageManager = applicationContext.getPackageManager();
        Intent intent = new Intent("miui.intent.action.PRIORITY_STORAGE");
        intent.setPackage("com.miui.gallery");
        List<ResolveInfo> queryBroadcastReceivers = packageManager.queryBroadcastReceivers(intent, 640);
        if (MiscUtils.isEmpty(queryBroadcastReceivers)) {
            LogUtil.e("EditorStorageUtils", "receiverList is empty");
            return false;
        }
        // Only the first matching receiver is considered.
        ResolveInfo resolveInfo = queryBroadcastReceivers.get(0);
        if (resolveInfo == null) {
            LogUtil.e("EditorStorageUtils", "resolveInfo is empty");
            return false;
        }
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        if (activityInfo == null) {
            LogUtil.e("EditorStorageUtils", "activityInfo is empty");
            return false;
        }
        // 0 = default state (use the resource value), 1 = explicitly enabled
        int componentEnabledSetting = packageManager.getComponentEnabledSetting(new ComponentName("com.miui.gallery", activityInfo.name));
        if (componentEnabledSetting == 0) {
            return applicationContext.getResources().getBoolean(R.bool.priority_storage);
        }
        // Any other state, such as disabled, yields false, which selects primary storage.
        return componentEnabledSetting == 1;
    }
}

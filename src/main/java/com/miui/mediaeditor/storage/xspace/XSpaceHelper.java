package com.miui.mediaeditor.storage.xspace;

import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;

import com.miui.mediaeditor.storage.entrance.XStorage;

import java.io.File;

public abstract class XSpaceHelper {
    private static final int XSPACE_USER_ID = 999;

    /**
     * Whether the XSpace user is one of this user's profiles.
     */
    public static boolean isXSpaceEnable() {
        UserManager userManager = XStorage.getApplicationContext().getSystemService(UserManager.class);
        for (UserHandle user : userManager.getUserProfiles()) {
            if (user.getIdentifier() == XSPACE_USER_ID) {
                return true;
            }
        }
        return false;
    }

    /**
     * The XSpace user's external storage, beside this user's, e.g. /storage/emulated/999.
     */
    public static File getXSpacePath() {
        return new File(Environment.getExternalStorageDirectory().getParentFile(), String.valueOf(XSPACE_USER_ID));
    }
}

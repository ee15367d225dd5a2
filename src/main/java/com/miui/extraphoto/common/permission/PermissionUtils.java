/*
 * Filters a permission list down to those the context does not yet hold, keeping their order and
 * any duplicates. When all are granted, the result is an empty array.
 */
package com.miui.extraphoto.common.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtils {
    public static String[] getUngrantedPermissions(Context context, String[] permissions) {
        List<String> ungranted = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                ungranted.add(permission);
            }
        }
        return ungranted.toArray(new String[0]);
    }
}

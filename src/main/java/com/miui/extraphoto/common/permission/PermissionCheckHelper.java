/*
 * The owning activity calls checkPermission to start, and it must pass its
 * onRequestPermissionsResult calls on to this helper. The helper ignores any other request code.
 * checkPermission asks only for the permissions that PermissionUtils reports as ungranted, so
 * nothing is requested when all are already held.
 */
package com.miui.extraphoto.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Requests the runtime permissions that the callback names and reports when all are granted.
 * A denial finishes the activity unless the permissions are optional; then the callback gets false.
 */
public class PermissionCheckHelper {
    private static final String TAG = "PermissionCheckHelper";
    private static final int REQUEST_CODE = 100;

    private final Activity mActivity;
    private final boolean mOptional;
    private final PermissionCheckCallback mCallback;

    public interface PermissionCheckCallback {
        String[] getRuntimePermissions();

        void onCheckPermissionSucceed(boolean status);
    }

    public PermissionCheckHelper(Activity activity, boolean optional, PermissionCheckCallback callback) {
        mActivity = activity;
        mOptional = optional;
        mCallback = callback;
    }

    public void checkPermission() {
        String[] permissions = mCallback.getRuntimePermissions();
        // A null list counts as nothing to ask for and reports success at once.
        String[] ungranted = permissions == null ? new String[0]
                : PermissionUtils.getUngrantedPermissions(mActivity, permissions);
        if (ungranted.length == 0) {
            mCallback.onCheckPermissionSucceed(true);
        } else {
            mActivity.requestPermissions(ungranted, REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as a denial.
        boolean granted = grantResults.length > 0;
        // The results are folded with AND, so one denial among several makes the whole check
        // false.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted || mOptional) {
            mCallback.onCheckPermissionSucceed(granted);
        } else {
            Log.w(TAG, "permissions denied");
            mActivity.finish();
        }
    }
}

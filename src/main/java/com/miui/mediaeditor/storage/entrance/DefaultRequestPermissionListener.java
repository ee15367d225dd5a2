/*
 * Listener that only logs a debug message when permission is granted.
 */
package com.miui.mediaeditor.storage.entrance;

import com.miui.mediaeditor.storage.utils.XLog;

public class DefaultRequestPermissionListener implements RequestPermissionListener {

    private static final String TAG = "DefaultRequestPermissionListener";

    @Override
    public void onSuccess() {
        XLog.d(TAG, "onSuccess");
    }
}

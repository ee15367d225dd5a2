/*
 * Contract for requesting access to a path from an activity with a listener for the outcome, and
 * for passing the activity's result callback back in.
 */
package com.miui.mediaeditor.storage.execute;

import android.app.Activity;
import android.content.Intent;

import com.miui.mediaeditor.storage.entrance.RequestPermissionListener;

public interface ISAFPermissionRequester {
    void requestPermission(Activity activity, String filePath, RequestPermissionListener requestPermissionListener);

    void handleRequestPermissionResult(Activity activity, int requestCode, int resultCode, Intent data);
}

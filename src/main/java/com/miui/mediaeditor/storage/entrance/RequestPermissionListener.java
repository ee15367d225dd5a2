/*
 * Callback with a single method, called on success of a permission request.
 */
package com.miui.mediaeditor.storage.entrance;

public interface RequestPermissionListener {
    void onSuccess();
}

/*
 * Adds rules to the SAF base executor for when a path may be requested and when it is already
 * covered by a folder grant. Both methods refuse paths at the sdcard root, in the Download
 * directory, or in another app's specific directory. requestPermission climbs to the nearest
 * existing folder and opens the picker only if no persisted grant covers it. checkPermission
 * reports success for a covered path, and otherwise a 401 failure that carries the folder to
 * request.
 */
package com.miui.mediaeditor.storage.execute;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.miui.mediaeditor.storage.entrance.RequestPermissionListener;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.miui.mediaeditor.storage.utils.FilePathUtils;
import com.miui.mediaeditor.storage.utils.XLog;

import java.io.File;

/**
 * Path-based Scoped Storage implement
 */
public class SAFExecutor30 extends SAFExecutor28 {
    private static final String TAG = "SAFExecutor30";

    public SAFExecutor30() {
    }

    @Override
    public void requestPermission(Activity activity, String fullPath, boolean directory, RequestPermissionListener requestPermissionListener) {
        String parentFolderPath;
        // For a file, the grant is asked on its folder. In both cases the request then moves up to
        // the nearest existing ancestor, and that ancestor is what the checks and the picker
        // receive.
        if (directory) {
            parentFolderPath = fullPath;
        } else {
            parentFolderPath = BaseFileUtils.getParentFolderPath(fullPath);
        }
        String existsParent = BaseFileUtils.getExistsFileOrParent(parentFolderPath);
        if (TextUtils.isEmpty(existsParent))
        {
            XLog.e(TAG, String.format("[%s][requestPermission]no existsParent", getTag()));
            return;
        }

        if (FilePathUtils.isSdcardRoot(existsParent)){
            XLog.e(TAG, String.format("[%s][requestPermission]error under sdcard root", getTag()));
            return;
        }

        if (FilePathUtils.isUnderDownloadDirectory(existsParent)){
            XLog.e(TAG, String.format("[%s][requestPermission]error under download directory", getTag()));
            return;
        }

        // Unlike the checks above, this one tests the requested folder itself rather than its
        // existing ancestor.
        if (FilePathUtils.isUnderOtherAppSpecificDirectory(parentFolderPath)) {
            XLog.e(TAG, String.format("[%s][requestPermission]error in other app specific directory", getTag()));
            return;
        }

        // When a grant already covers the folder, the call ends without invoking the listener.
        if (hasSAFPermission(activity, existsParent)) {
            XLog.e(getTag(), "[requestPermission] already have permission");
            return;
        }

        doRequestPermission(activity, existsParent, requestPermissionListener);
    }

    @Override
    public XResult checkPermission(String fullPath, XStorage.Permission permission) {
        // This refuses paths directly under the sdcard root, while requestPermission refuses the
        // root folder itself.
        if (FilePathUtils.isUnderSdcardRootDirectly(fullPath)){
            return XResult.fail(401, "error under sdcard root");
        }

        if (FilePathUtils.isUnderDownloadDirectory(fullPath)){
            return XResult.fail(401, "error under download directory");
        }

        if (FilePathUtils.isUnderOtherAppSpecificDirectory(fullPath)) {
            return XResult.fail(401, "error in other app specific directory");
        }

        Context ctx = XStorage.getApplicationContext();
        if (hasSAFPermission(ctx, fullPath)) {
            return XResult.success();
        }

        // For INSERT and APPEND the target may not exist yet, so the suggested folder is its
        // nearest existing ancestor; when that ancestor is the sdcard root, no request is
        // suggested. Other permissions get a failure with the flag true and the path's parent
        // folder.
        if (permission == XStorage.Permission.INSERT || permission == XStorage.Permission.APPEND) {
            File existsParentFile = BaseFileUtils.getExistsFileOrParent(new File(fullPath));
            if (existsParentFile == null) {
                return XResult.fail(401, String.format("[%s][checkPermission]no existsParent", getTag()));
            }

            if (FilePathUtils.isSdcardRoot(existsParentFile.getPath())){
                return XResult.fail(401, String.format("[%s][checkPermission]existsParent is sdcard root", getTag()));
            }

            return XResult.fail(401, "[SAFStorage][check]error:need request permission", true, existsParentFile.getPath());
        }

        return XResult.fail(401, "[SAFStorage][check]error:need request permission", true, BaseFileUtils.getParentFolderPath(fullPath));
    }

    @Override
    public String getTag() {
        return TAG;
    }
}

/*
 * Keeps one pending listener per requested folder and starts the system folder picker for it.
 * requestPermission builds a key from the volume and the relative path. A second request with the
 * same key is dropped while the first is still pending, so the picker opens once.
 * handleRequestPermissionResult takes a persistent read and write grant on the picked tree and
 * reports success to the listener whose key matches the tree's document id.
 */
package com.miui.mediaeditor.storage.execute;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miui.mediaeditor.storage.entrance.RequestPermissionListener;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;
import com.miui.mediaeditor.storage.utils.XLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simplest way(only record the first listener per directory) to prevent fast multi-tapping the request-permission-button
 */
public class SAFPermissionRequester implements ISAFPermissionRequester {
    /**
     * All entries are removed when a picker result arrives. Only the entry whose key equals the
     * picked tree's document id is notified of success.
     */
    private Map mListenerMap = new LinkedHashMap();// Key:colon separated volume and path, Value:requestPermissionListener

    @Override
    public void requestPermission(Activity activity, String fullPath, RequestPermissionListener requestPermissionListener) {
        String key = generateKey(activity, fullPath);
        XLog.d("SAFPermissionRequester","key=%s", key);
        // A pending request with the same key swallows this listener: it is never called, even on
        // success.
        boolean containsKey = mListenerMap.containsKey(key);
        if (containsKey) {
            return;
        }
        mListenerMap.put(key, requestPermissionListener);
        requestFolderPermission(activity, fullPath);
    }

    /**
     * Builds the key in the same form as a storage tree document id, volume and relative path
     * joined by a colon: primary with DCIM/Camera gives primary:DCIM/Camera. For secondary storage
     * the volume name comes from the secondary storage path, not from fullPath.
     */
    private String generateKey(Context ctx, String fullPath){
        String key = "";
        {
            boolean isInPrimaryStorage = BaseStorageUtils.isInPrimaryStorage(fullPath);
            if (isInPrimaryStorage) {
                key = "primary";
            } else {
                String secondaryRealPath = BaseStorageUtils.getSecondaryStoragePath();
                String volumeName = BaseStorageUtils.getVolumeName(secondaryRealPath, true);
                key = volumeName;
            }
        }
        {
            String path = BaseStorageUtils.getRelativePath(fullPath);
            key += ":" + path;
        }
        return key;
    }

    protected static void requestFolderPermission(Activity activity, String fullPath) {
        // Sets the picker's starting location as an external storage document URI. The colon and
        // the relative path are URI-encoded, so they stay in one path segment after the volume
        // name.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        final boolean inPrimaryStorage = BaseStorageUtils.isInPrimaryStorage(fullPath);
        String authority = "com.android.externalstorage.documents";
        String documentIdBeforeTreeID = "primary";
        if (!inPrimaryStorage) {
            String volumeName = BaseStorageUtils.getVolumeName(fullPath, false);
            documentIdBeforeTreeID = volumeName;
        }
        String path = BaseStorageUtils.getRelativePath(fullPath);
        path = BaseStorageUtils.ensureCommonRelativePath(path);
        String documentIdTreeID = ":" + path;
        Uri initialUri = Uri.parse("content://" + authority + "/document/" + documentIdBeforeTreeID + (Uri.encode(documentIdTreeID)));
        XLog.d("SAFPermissionRequester","[SAFPermissionRequester][requestPermission]initialUri:%s", initialUri);
        i.putExtra("android.provider.extra.INITIAL_URI", initialUri);
        // 741 is the request code that SAFExecutor28.handleRequestPermissionResult checks for, and
        // picker results reach it before this class.
        activity.startActivityForResult(i, 741);
    }

    @Override
    public void handleRequestPermissionResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled picker gives no data or no URI. Every pending listener is then dropped
        // without a callback, which also lets the same folders be requested again.
        if (data == null) {
            mListenerMap.clear();
            return;
        }
        Uri treeUri = data.getData();
        if (treeUri == null) {
            mListenerMap.clear();
            return;
        }

        ContentResolver contentResolver = XStorage.getContentResolver();
        // Taking a persistable grant keeps read and write access across app restarts, so the tree
        // later appears in getPersistedUriPermissions.
        contentResolver.takePersistableUriPermission(treeUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        XLog.d("SAFPermissionRequester","[SAFPermissionRequester][onHandleRequestPermissionResult]takePersistableUriPermission:%s", treeUri);
        {
            String path = treeUri.getLastPathSegment();
            XLog.d("SAFPermissionRequester","path=%s", path);
            // The tree URI's last segment is its document id. If the user picks a different folder
            // than the one requested, no key matches and no listener is called. Clearing
            // afterwards discards every other pending request.
            RequestPermissionListener remove = (RequestPermissionListener) mListenerMap.remove(path);
            mListenerMap.clear();
            if (remove != null) {
                remove.onSuccess();
            }
        }
    }

}

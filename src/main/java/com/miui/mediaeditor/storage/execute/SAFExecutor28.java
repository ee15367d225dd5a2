/*
 * Carries out storage operations on path strings through the Storage Access Framework, for folders
 * the user has granted through the system folder picker. A shared tree provider turns paths into
 * DocumentFile handles. Read-type operations only build a handle, while INSERT and APPEND first
 * create any missing folders and then the file. copy streams bytes between two such handles, move
 * renames a document where it is, and hasSAFPermission compares a path with the app's persisted
 * grants. Picker results must be routed through handleRequestPermissionResult so the new tree
 * reaches both the provider cache and the permission requester.
 */
package com.miui.mediaeditor.storage.execute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.miui.mediaeditor.storage.entrance.RequestPermissionListener;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileMimeUtil;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;
import com.miui.mediaeditor.storage.utils.MiscUtils;
import com.miui.mediaeditor.storage.utils.XLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Path-based Scoped Storage implement
 */
public abstract class SAFExecutor28 extends Executor {
    private static final String TAG = "SAFExecutor28";
    /**
     * Shared cache of granted folder trees keyed by absolute path. handleRequestPermissionResult
     * adds newly picked trees here, so later lookups in getDocumentFile and createDirectory see
     * them at once.
     */
    protected IDocumentFileProvider mDocumentFileProvider = new TreeDocumentFileProvider(XStorage.getApplicationContext());

    @Override
    public boolean exists(String fullPath) {
        DocumentFile documentFile = getDocumentFile(fullPath, XStorage.Permission.QUERY);
        // When no granted tree covers the path, the check falls back to the plain file system, so
        // a path outside every grant still reports existence if this process can see it.
        if (documentFile == null) {
            return new File(fullPath).exists();
        }
        return documentFile.exists();
    }

    @Override
    public DocumentFile getDocumentFile(String fullPath, XStorage.Permission permission, Bundle param) {
        // INSERT and APPEND create a new document: missing parent folders are made first through
        // createDirectory, then a file is created with the MIME type guessed from the path and the
        // path's last name. Other permissions only build a handle from the cached trees, without
        // touching storage.
        switch (permission) {
            case INSERT:
            case APPEND:
                String parentFolderPath = BaseFileUtils.getParentFolderPath(fullPath);
                DocumentFile parentFile = createDirectory(parentFolderPath);
                if (parentFile == null) {
                    XLog.e(TAG, "[getDocumentFile]parentFile is null");
                    return null;
                }

                String mimeType = BaseFileMimeUtil.getMimeType(fullPath);
                String displayName = BaseFileUtils.getFileName(fullPath);
                return parentFile.createFile(mimeType, displayName);
            default:
                return mDocumentFileProvider.generate(fullPath);
        }
    }

    @Override
    public void doRequestPermission(Activity activity, String fullPath, RequestPermissionListener requestPermissionListener) {
        final ISAFPermissionRequester requester = XStorage.getSAFPermissionRequester();
        requester.requestPermission(activity, fullPath, requestPermissionListener);
    }

    @Override
    public void handleRequestPermissionResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only the folder picker's request code is handled. Any other code returns without
        // reaching the requester, so its pending listeners stay registered.
        switch (requestCode) {
            // request code used when starting the SAF folder picker
            case 741:
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    // The picked tree is cached before the requester is called, so a listener
                    // notified there that retries its operation already finds the new tree.
                    mDocumentFileProvider.add(data.getData());
                }
                break;
            default:
                return;
        }
        XStorage.getSAFPermissionRequester().handleRequestPermissionResult(activity, requestCode, resultCode, data);
    }

    @Override
    public XResult copy(String srcFullPath, String destFullPath) {
        InputStream is = null;
        OutputStream os = null;
        try {
            DocumentFile srcDoc = getDocumentFile(srcFullPath, XStorage.Permission.QUERY);
            if (srcDoc == null || !srcDoc.exists()) {
                return XResult.fail(String.format("[%s][copy]empty srcDocFile", getTag()));
            }

            is = XStorage.openInputStreamSafely(srcDoc, false);
            if (is == null) {
                return XResult.fail(String.format("[%s][copy]empty in", getTag()));
            }

            // The destination is created with INSERT only after the source has been found and
            // opened, so a missing source leaves no new file behind.
            DocumentFile outDoc = getDocumentFile(destFullPath, XStorage.Permission.INSERT);
            if (outDoc == null || !outDoc.exists()) {
                return XResult.fail(String.format("[%s][copy]empty dstDocFile", getTag()));
            }
            os = XStorage.openOutputStreamSafely(outDoc, false);
            if (os == null) {
                return XResult.fail(String.format("[%s][copy]empty out", getTag()));
            }
            int len;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream; a read of
            // 0 bytes writes nothing and the loop continues.
            byte[] buf = new byte[4096];
            while ((len = is.read(buf)) >= 0) {
                os.write(buf, 0, len);
            }
            os.flush();

            return XResult.success();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path, including the early returns, where one or
            // both may still be null.
            MiscUtils.closeSilently(is);
            MiscUtils.closeSilently(os);
        }
        return XResult.fail(String.format("[%s][copy]unknown error", getTag()));
    }

    @Override
    public XResult move(String srcFullPath, String destFullPath) {
        // A move is done by renaming the source document. Only the last name of destFullPath is
        // used, so the document stays in its current folder.
        DocumentFile doc = getDocumentFile(srcFullPath, XStorage.Permission.UPDATE);
        if (doc == null || !doc.exists()) {
            return XResult.fail(String.format("[%s][move] empty srcDocument", getTag()));
        }

        String newName = BaseFileUtils.getFileName(destFullPath);
        boolean renameRst = doc.renameTo(newName);
        if (renameRst)
        {
            return XResult.success();
        }

        return XResult.fail(String.format("[%s][move] rename error", getTag()));
    }

    /**
     * Each persisted grant's tree URI ends in a document id such as primary:DCIM. The id is split
     * at its first colon into the volume (primary) and a relative path (DCIM), and the relative
     * path is mapped to an absolute path on that volume before the containment test. Grants on
     * other volumes count only when their name matches, ignoring case, the volume name taken from
     * fullPath. A failing resolver query is treated like having no grants.
     */
    protected boolean hasSAFPermission(Context ctx, String fullPath){
        Collection<UriPermission> persistedUriPermissions = null;
        try {
            persistedUriPermissions = ctx.getContentResolver().getPersistedUriPermissions();
        }catch (Exception e){
            e.printStackTrace();
        }
        if (MiscUtils.isEmpty(persistedUriPermissions)) {
            XLog.w(TAG,"[hasSAFPermission] getPersistedUriPermissions is null");
            return false;
        }
        List<Uri> uriList = persistedUriPermissions.stream().map(UriPermission::getUri).collect(Collectors.toList());
        for (Uri uri : uriList) {
            String encodedPath = uri.getLastPathSegment();
            String volume = encodedPath.substring(0, encodedPath.indexOf(':'));
            String volumePath = encodedPath.substring(encodedPath.indexOf(':') + 1);
            if (TextUtils.equals(volume, "primary")) {
                volumePath = BaseStorageUtils.getPathInPrimaryStorage(volumePath);
            } else {
                volumePath = BaseStorageUtils.getPathInSecondaryStorage(volumePath);
                String volumeNameFromPath = BaseStorageUtils.getVolumeName(fullPath, true);
                if (!volume.equalsIgnoreCase(volumeNameFromPath)) {
                    XLog.w(TAG,"[hasSAFPermission] volume name [%s] do not match [%s]", volume, volumeNameFromPath);
                    continue;
                }
            }
            if (BaseFileUtils.contains(volumePath, fullPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a folder document for directory, creating it and any missing ancestors. The provider
     * is asked first, and it resolves any path under a cached tree. Otherwise the method recurses
     * on the parent, so folders are created top-down from the deepest ancestor that exists. An
     * empty path, an ancestor that exists but is a file, or no granted ancestor all yield null.
     */
    protected DocumentFile createDirectory(String directory){
        if (TextUtils.isEmpty(directory)) {
            return null;
        }
        DocumentFile exists = mDocumentFileProvider.get(directory);
        if (exists != null && exists.exists()) {
            return exists;
        }
        String parentFolderPath = BaseFileUtils.getParentFolderPath(directory);
        String folderName = BaseFileUtils.getFileName(directory);
        DocumentFile parentFile = mDocumentFileProvider.get(parentFolderPath);
        if (parentFile != null && parentFile.exists()) {
            if (!parentFile.isDirectory()) {
                return null;
            }
        } else {
            parentFile = createDirectory(parentFolderPath);
        }
        if (parentFile == null || !parentFile.exists()) {
            return null;
        }

        // A file with the folder's name is deleted and replaced by a folder. An existing folder is
        // returned as it is and skips the permission change below.
        DocumentFile file = parentFile.findFile(folderName);
        if (file == null) {
            file = parentFile.createDirectory(folderName);
        } else if (file.exists() && file.isFile()) {
            boolean delete = file.delete();
            if (!delete) {
                return null;
            }
            XLog.w(TAG, "[createDirectory] delete [%s] since it has the same name as the dest folder.", file);
            file = parentFile.createDirectory(folderName);
        } else {
            return file;
        }
        if (file == null) {
            return null;
        }

        try {
            // The newly created folder's real path is made readable, writable and searchable by
            // all users; chown with -1 for both ids leaves the owner and group unchanged.
            Os.chmod(directory, 0777);
            Os.chown(directory, -1, -1);
        } catch (ErrnoException e) {
            // skip in case the given path is not a file or a folder on real path system.
            XLog.d(TAG, "[createDirectory] error in chmod or chown for [%s], reason [%s]", directory, e.getMessage());
        }
        return file;
    }

    /**
     * Subclasses supply the tag used in the failure messages built by copy and move.
     */
    @Override
    public abstract String getTag();
}

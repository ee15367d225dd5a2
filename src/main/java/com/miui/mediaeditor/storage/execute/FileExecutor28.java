/*
 * Carries out storage operations directly on java.io.File paths and hands results back as
 * file-backed DocumentFile objects, without going through a content provider. checkPermission
 * decides by permission kind, by whether the path is on secondary storage, and by whether it is in
 * the app's own directory. The other methods then act on the path with plain File calls.
 * getDocumentFile relies on createDirectory, which walks up the parent chain recursively, so a
 * file can be created under folders that do not exist yet. Copy, move and timestamp changes then
 * ask for a media scan so the media index sees the change.
 */
package com.miui.mediaeditor.storage.execute;

import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileMimeUtil;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.miui.mediaeditor.storage.utils.BaseMediaUtils;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;
import com.miui.mediaeditor.storage.utils.FilePathUtils;
import com.miui.mediaeditor.storage.utils.Scheme;
import com.miui.mediaeditor.storage.utils.XLog;

import java.io.File;
import java.io.IOException;

import miuix.core.util.FileUtils;

/**
 * 适合场景：
 * 1.所有场景，不仅局限于Media文件
 */
public class FileExecutor28 extends Executor {

    @Override
    public String getTag() {
        return "FileExecutor28";
    }

    @Override
    public XResult checkPermission(String filePath, XStorage.Permission permission) {
        // Creating and listing directories is granted for any path. Deleting or updating a
        // directory is granted only inside the app's own specific directory, and fails with code
        // 201 elsewhere.
        switch (permission) {
            case INSERT_DIRECTORY:
            case QUERY_DIRECTORY:
                return XResult.success();

            case DELETE_DIRECTORY:
            case UPDATE_DIRECTORY:
                if (FilePathUtils.isUnderSelfAppSpecificDirectory(filePath)) {
                    return XResult.success();
                } else {
                    return XResult.fail(201);
                }

            case DELETE:
            case UPDATE:
            case QUERY:
            case APPEND:
            // File-level operations pass only when the path is off secondary storage. A
            // secondary-storage path leaves the switch and reaches the generic failure below, as
            // does any permission kind not listed.
            case INSERT: {
                if (!BaseStorageUtils.isInSecondaryStorage(filePath)) {
                    return XResult.success();
                }
            }
        }
        return XResult.fail(String.format("[%s][checkPermission]unknown error", getTag()));
    }

    @Override
    public DocumentFile getDocumentFile(String filePath, XStorage.Permission permission, Bundle extra) {
        File file = new File(filePath);
        switch (permission) {
            case INSERT_DIRECTORY:
                // Here the path itself is the directory to create, with any missing parents made
                // first.
                return createDirectory(filePath);

            case APPEND:
            case INSERT: {
                try {
                    // The parent folder is created first, recursively, so inserting into a folder
                    // tree that does not exist yet still works. A path with no parent gives null
                    // here.
                    DocumentFile parentFolderDocumentFile = createDirectory(file.getParent());
                    if (parentFolderDocumentFile == null) {
                        XLog.e("FileExecutor28", "[getDocumentFile] createDirectory failed");
                        return null;
                    }

                    // For a specific MIME type, the file is created through the parent
                    // DocumentFile with the name stripped of its extension, so the extension comes
                    // from the MIME type. Afterwards a scan is requested for the new file.
                    if (!TextUtils.equals(BaseFileMimeUtil.getMimeType(filePath), "application/octet-stream")) {
                        DocumentFile documentFile = parentFolderDocumentFile.createFile(
                                BaseFileMimeUtil.getMimeType(filePath),
                                BaseFileUtils.getFileNameWithoutExtension(filePath));
                        BaseMediaUtils.triggerScanFile(documentFile);
                        return documentFile;
                    } else {
                        // The generic binary type goes through File.createNewFile on the full path
                        // instead, so the name is kept exactly as given. This returns null when
                        // the file already exists, which also applies to APPEND.
                        File newFile = new File(filePath);
                        try {
                            if (newFile.createNewFile()) {
                                return DocumentFile.fromFile(newFile);
                            } else {
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only an exception reaches this point, because both branches above return. The
                // method then ends with null.
                XLog.e("FileExecutor28", "[getDocumentFile] unknown error");
                break;
            }

            default:
                // Every other permission kind just wraps the path as it is, without checking that
                // it exists.
                return DocumentFile.fromFile(file);
        }
        return null;
    }

    @Override
    public XResult copy(String sourcePath, String targetPath) {
        if (FileUtils.copyFile(new File(sourcePath), new File(targetPath))) {
            BaseMediaUtils.triggerScanFile(targetPath);
            return XResult.success();
        } else {
            // A failed copy asks XStorage to delete the target, so whatever the copy left there is
            // not kept.
            XStorage.delete(targetPath, "copy");
        }
        return XResult.fail(String.format("[%s][copy]failed", getTag()));
    }

    @Override
    public XResult move(String sourcePath, String targetPath) {
        boolean result = false;
        File sourceFile = new File(sourcePath);
        File targetFile = new File(targetPath);
        try {
            result = sourceFile.renameTo(targetFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both paths are scanned whether or not the rename worked, so the media index can drop
            // the source entry and pick up the target.
            BaseMediaUtils.triggerScanFile(sourcePath);
            BaseMediaUtils.triggerScanFile(targetPath);
        }

        if (result) {
            return XResult.success();
        } else {
            return XResult.fail(String.format("[%s][move]failed", getTag()));
        }
    }

    @Override
    public boolean exists(String filePath) {
        // Existence is judged through the DocumentFile obtained for the QUERY permission. A null
        // result counts as not existing.
        DocumentFile xDocumentFile = getDocumentFile(filePath, XStorage.Permission.QUERY);
        return xDocumentFile != null && xDocumentFile.exists();
    }

    @Override
    public boolean isDirectory(String filePath) {
        return DocumentFile.fromFile(new File(filePath)).isDirectory();
    }

    @Override
    public DocumentFile[] listFiles(String filePath) {
        return DocumentFile.fromFile(new File(filePath)).listFiles();
    }

    @Override
    public boolean setLastModified(DocumentFile documentFile, long lastModified) {
        String filePath = null;
        // The real path is recovered from the DocumentFile's Uri: file Uris are cropped to their
        // path, and content Uris are resolved by authority. Any other scheme or authority leaves
        // the path null, and the method returns false.
        switch (Scheme.ofUri(String.valueOf(documentFile.getUri()))) {
            case FILE:
                filePath = Scheme.FILE.crop(String.valueOf(documentFile.getUri()));
                break;
            case CONTENT: {
                switch (documentFile.getUri().getAuthority()) {
                    case "com.android.externalstorage.documents":
                        // The last segment is split at its first colon into volume and relative
                        // path. For example, "primary:DCIM/a.jpg" gives volume "primary" and
                        // "DCIM/a.jpg". The primary volume is matched regardless of case, and
                        // every other volume is treated as secondary storage.
                        String segment = documentFile.getUri().getLastPathSegment();
                        String volumeId = segment.substring(0, segment.indexOf(":"));
                        String relativePath = segment.substring(segment.indexOf(":") + 1);
                        if (volumeId.equalsIgnoreCase("primary")) {
                            filePath = BaseStorageUtils.getPathInPrimaryStorage(relativePath);
                        } else {
                            filePath = BaseStorageUtils.getPathInSecondaryStorage(relativePath);
                        }
                        break;

                    case "media":
                        filePath = BaseMediaUtils.getMediaFilePath(String.valueOf(documentFile.getUri()));
                        break;
                }
            }
        }

        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        boolean result = false;
        try {
            result = new File(filePath).setLastModified(lastModified);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On success, the DocumentFile is scanned so the new timestamp reaches the media
            // index. A failure, including a thrown exception, is only logged and returns false.
            if (result) {
                BaseMediaUtils.triggerScanFile(documentFile);
            } else {
                XLog.e("FileExecutor28", "File.setLastModified failed");
            }
        }
        return result;
    }

    @Override
    public XResult deleteDir(XRequest xRequest) {
        // The request's path is wrapped as a file-backed DocumentFile. Recursive mode walks the
        // tree itself; otherwise the whole deletion is left to a single DocumentFile.delete call.
        DocumentFile documentFile = DocumentFile.fromFile(new File(xRequest.getPath()));
        if (xRequest.isRecursive()) {
            if (deleteRecursive(documentFile)) {
                return XResult.success();
            }
        } else {
            if (documentFile.delete()) {
                return XResult.success();
            }
        }
        return XResult.fail(String.format("[%s][deleteDir]failed", getTag()));
    }

    /**
     * 递归删除文件和文件夹
     */
    private boolean deleteRecursive(DocumentFile documentFile) {
        // The walk is depth-first: children go before their directory. The first failure stops it
        // and returns false, leaving the remaining entries in place. A path that is neither a file
        // nor a directory, such as one that does not exist, also counts as failure.
        if (documentFile.isFile()) {
            return documentFile.delete();
        }
        if (documentFile.isDirectory()) {
            for (DocumentFile childDocument : documentFile.listFiles()) {
                if (!deleteRecursive(childDocument)) {
                    return false;
                }
            }
            return documentFile.delete();
        }
        return false;
    }

    /**
     * 递归创建不存在的父目录并在末尾创建当前目录
     */
    protected DocumentFile createDirectory(String filePath) {
        // Empty input ends the recursion with null. This also covers the null parent that
        // getDocumentFile passes for a path with no parent.
        if (TextUtils.isEmpty(filePath)) {
            XLog.e("FileExecutor28", "createDirectory path is empty");
            return null;
        }
        // Parents are made first. For example, for /sdcard/A/B with A missing, the call for
        // /sdcard/A runs before B is created. The recursion stops at the first ancestor that
        // exists.
        String parentPath = BaseFileUtils.getParentFolderPath(filePath);
        DocumentFile parentFolderDocumentFile = DocumentFile.fromFile(new File(parentPath));
        if (!parentFolderDocumentFile.exists()) {
            parentFolderDocumentFile = createDirectory(parentPath);
        } else if (!parentFolderDocumentFile.isDirectory()) {
            // An ancestor that exists as a plain file cannot hold a folder, so creation stops with
            // null.
            XLog.e("FileExecutor28", "parentFolderDocumentFile is not directory");
            return null;
        }
        if (parentFolderDocumentFile == null) {
            XLog.e("FileExecutor28", "parentFolderDocumentFile is null after create recursive");
            return null;
        }

        if (!parentFolderDocumentFile.exists()) {
            XLog.e("FileExecutor28", "parentFolderDocumentFile is not exist after create recursive");
            return null;
        }

        File file = new File(filePath);
        // The result of mkdir is not used here. Success is judged by the existence check below,
        // which also accepts a folder created elsewhere in the meantime.
        if (!file.exists()) {
            file.mkdir();
        } else if (file.isFile()) {
            // 目标文件夹已经被文件占用，先删除这个占用，再创建文件夹
            if (file.delete()) {
                if (!file.mkdir()) {
                    XLog.e("FileExecutor28", "folder mkdir false");
                    return null;
                }
            } else {
                XLog.e("FileExecutor28", "folder is file, but delete false");
                return null;
            }
        } else {
            // An existing directory is returned as it is, without the mode change that newly made
            // folders get.
            return DocumentFile.fromFile(file);
        }
        if (file.exists()) {
            // Owner and group of -1 leave both unchanged, so only mode 0777 (read, write and
            // execute for everyone) takes effect. An ErrnoException is only logged, and the folder
            // is still returned.
            try {
                // 新文件夹授权
                Os.chmod(filePath, 0777);
                Os.chown(filePath, -1, -1);

            } catch (ErrnoException e) {
                XLog.d("FileExecutor28", "error in chmod or chown for [%s], reason [%s]", filePath, e.getMessage());
            }
            return DocumentFile.fromFile(file);
        } else {
            XLog.e("FileExecutor28", "folder still not exist");
            return null;
        }
    }
}

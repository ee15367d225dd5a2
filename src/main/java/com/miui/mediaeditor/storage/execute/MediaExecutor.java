/*
 * Carries out storage operations on images and videos through MediaStore rows and content Uris
 * rather than file paths. checkPermission admits only image or video paths, then applies a rule
 * for each permission kind. getDocumentFile turns a path into a MediaStoreDocumentFile: it inserts
 * a new row for INSERT and APPEND, and looks up the existing row through query for QUERY, UPDATE
 * and DELETE. Copying is refused, and moving rewrites the row's relative path and display name
 * instead of touching the file.
 */
package com.miui.mediaeditor.storage.execute;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.MediaStoreDocumentFile;

import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileMimeUtil;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.miui.mediaeditor.storage.utils.BaseMediaUtils;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;
import com.miui.mediaeditor.storage.utils.FilePathUtils;
import com.miui.mediaeditor.storage.utils.XLog;

/**
 * 适合场景：
 * 1.针对MediaStore文件操作
 * 2.[images/videos]目录下的文件操作
 */
public class MediaExecutor extends Executor {
    @Override
    public String getTag() {
        return "MediaExecutor";
    }

    @Override
    public XResult copy(String srcPath, String dstPath) {
        // MediaExecutor不支持拷贝操作
        return XResult.fail(String.format("[%s][copy] not support", getTag()));
    }

    @Override
    public XResult move(String srcPath, String dstPath) {
        // 移动/重命名仅支持媒体文件之间进行，且目标文件不能已存在
        Context context = XStorage.getApplicationContext();
        // Each failed precondition returns a plain failure with no message. Both ends must be
        // media files on the same MediaStore volume, and the source must already have a row.
        if (!FilePathUtils.isMedia(srcPath) || !FilePathUtils.isMedia(dstPath)) {
            return XResult.fail();
        }

        String srcVolumeName = BaseStorageUtils.getMediaStoreVolumeName(context, srcPath);
        String dstVolumeName = BaseStorageUtils.getMediaStoreVolumeName(context, dstPath);
        if (!TextUtils.equals(srcVolumeName, dstVolumeName)) {
            // 不同Volume之间无法进行move
            return XResult.fail();
        }

        Uri sourceUri = BaseMediaUtils.getMediaStoreUri(srcPath);
        if (sourceUri == null) {
            return XResult.fail();
        }

        Uri dstUri = BaseMediaUtils.getMediaStoreUri(dstPath);
        if (dstUri != null) {
            return XResult.fail();
        }

        // The target is expressed as row columns. For example, moving to .../Pictures/b.jpg sets
        // the relative path derived from .../Pictures and the display name b.jpg.
        String parentPath = BaseFileUtils.getParentFolderPath(dstPath);
        String displayName = BaseFileUtils.getFileName(dstPath);

        String relativePath = BaseStorageUtils.getRelativePath(parentPath);

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        // IS_PENDING is cleared in the same update, so a row still marked pending is no longer
        // pending after the move.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);

        // Success requires exactly one updated row; zero or several rows count as failure.
        if (1 == context.getContentResolver().update(sourceUri, contentValues, null)) {
            return XResult.success();
        }

        return XResult.fail();
    }

    @Override
    public XResult checkPermission(String targetPathOrUri, XStorage.Permission permission) {
        // 仅支持图片/视频
        String mimeType = BaseFileMimeUtil.getMimeType(targetPathOrUri);
        if (!BaseFileMimeUtil.isImageFromMimeType(mimeType) &&
                !BaseFileMimeUtil.isVideoFromMimeType(mimeType)) {
            return XResult.fail(String.format("[%s][checkPermission] only support image/video", getTag()));
        }

        if (FilePathUtils.isUnderOtherAppSpecificDirectory(targetPathOrUri)) {
            return XResult.fail(String.format("[%s][checkPermission] unable to access other app specific storage", getTag()));
        }

        // Directory permissions have no case here and end in the generic failure below.
        switch (permission) {
            case QUERY:
                return XResult.success();

            case INSERT:
                if (FilePathUtils.isUnderMediaCollections(targetPathOrUri)) {
                    return XResult.success();
                } else {
                    return XResult.fail(String.format("[%s][checkPermission] only allow insert to corresponding media collections", getTag()));
                }

            // 修改/删除，仅文件所有者可以操作
            case UPDATE:
            case DELETE: {
                // Ownership is decided by MediaStoreDocumentFile.isOwner, applied to the raw path
                // or Uri.
                if (MediaStoreDocumentFile.isOwner(targetPathOrUri)) {
                    return XResult.success();
                } else {
                    return XResult.fail(String.format("[%s][checkPermission]only can modify file if is owner", getTag()));
                }
            }

            case APPEND:
                if (FilePathUtils.isUnderSdcardRootDirectly(targetPathOrUri)) {
                    return XResult.fail(String.format("[%s][checkPermission] unable to append under sdcard root directly", getTag()));
                } else {
                    return XResult.success();
                }
        }
        return XResult.fail(String.format("[%s][checkPermission] unknown error", getTag()));
    }

    /**
     * 1.不支持新建相册/新建文件夹[INSERT_DIRECTORY]
     */
    @Override
    public DocumentFile getDocumentFile(String targetPathOrUri, XStorage.Permission permission, Bundle extra) {
        switch (permission) {
            case QUERY:
                return query(targetPathOrUri);

            case APPEND:
            case INSERT: {
                //1.通过父目录获取相对路径
                String bucketRelativePath = BaseStorageUtils.ensureCommonRelativePath(BaseStorageUtils.getRelativePath(BaseFileUtils.getParentFolderPath(targetPathOrUri)));

                Uri uri;
                //2.获取对应媒体集合的uri
                Uri baseUri = BaseMediaUtils.getBaseContentUri(targetPathOrUri);
                if (null == baseUri) {
                    XLog.e("MediaExecutor", "[getDocumentFile] not belongs to [images/videos]");
                    return null;
                }
                //3.插入
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, bucketRelativePath);
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, BaseFileUtils.getFileName(targetPathOrUri));

                try {
                    // The caller's extra Bundle is passed to ContentResolver.insert. APPEND also
                    // inserts a new row rather than opening an existing one.
                    uri = XStorage.getContentResolver().insert(baseUri, contentValues, extra);
                } catch (Exception e) {
                    e.printStackTrace();
                    XLog.e("MediaExecutor", "[getDocumentFile] insert error");
                    return null;
                }
                if (uri == null) {
                    XLog.e("MediaExecutor", "[getDocumentFile] insert returned null");
                    return null;
                }
                return new MediaStoreDocumentFile(XStorage.getApplicationContext(), uri);

            }

            case UPDATE:
            case DELETE:
                //1.查询得到需要修改的uri
                MediaStoreDocumentFile mediaStoreDocumentFile = query(targetPathOrUri);
                //2.判断调用者是否有此权限对文件进行修改/删除操作
                if (mediaStoreDocumentFile != null && mediaStoreDocumentFile.canWrite()) {
                    return mediaStoreDocumentFile;
                }
                XLog.e("MediaExecutor", "[getDocumentFile] no permission to update/delete");
                break;

            default:
                // INSERT_DIRECTORY and the other directory permissions land here and get null.
                XLog.e("MediaExecutor", "[getDocumentFile] unknown permission");
                break;
        }
        return null;
    }

    private MediaStoreDocumentFile query(String filePath) {
        // A path with no MediaStore row yields null, which getDocumentFile passes on as its own
        // null result.
        Uri mediaUri = BaseMediaUtils.getMediaStoreUri(filePath);
        if (mediaUri == null) {
            XLog.e("MediaExecutor", "[getDocumentFile]getMediaStoreUri is null");
            return null;
        } else {
            return new MediaStoreDocumentFile(XStorage.getApplicationContext(), mediaUri);
        }
    }
}

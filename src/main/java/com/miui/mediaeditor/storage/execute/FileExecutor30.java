/*
 * Tightens its parent's permission rules for paths on shared storage, while inheriting every file
 * operation unchanged. checkPermission tries location rules in a fixed order: the app's own
 * directory, another app's directory, the Download folder, then the top level of the sdcard. Only
 * paths not settled there reach a switch on the permission kind. That switch keeps the media
 * collections from being written directly and limits queries to media files the app has permission
 * for.
 */
package com.miui.mediaeditor.storage.execute;

import android.os.Environment;

import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseStoragePermissionUtils;
import com.miui.mediaeditor.storage.utils.FilePathUtils;

import java.io.File;

public class FileExecutor30 extends FileExecutor28 {

    @Override
    public String getTag() {
        return "FileExecutor30";
    }

    @Override
    public XResult checkPermission(String filePath, XStorage.Permission permission) {
        if (FilePathUtils.isUnderSelfAppSpecificDirectory(filePath)) {
            return XResult.success();
        } else if (FilePathUtils.isUnderOtherAppSpecificDirectory(filePath)) {
            // 不允许访问其他app的私有目录
            return XResult.fail(String.format("[%s][checkPermission]unable to access other app specific storage", getTag()));
        } else if (FilePathUtils.isUnderDownloadDirectory(filePath)) {
            // Inside Download, the decision rests on the file's own read or write access, and
            // every other permission kind is allowed.
            switch (permission) {
                case DELETE:
                case UPDATE:
                    // 删除和修改操作要求文件可写
                    return new File(filePath).canWrite() ?
                            XResult.success() :
                            XResult.fail("file in Download directory unable to write, not owner");
                case QUERY:
                    // 读操作要求文件可读
                    return new File(filePath).canRead() ?
                            XResult.success() :
                            XResult.fail("file in Download directory unable to read, not owner");
                case UPDATE_DIRECTORY:
                case DELETE_DIRECTORY:
                case INSERT_DIRECTORY:
                case QUERY_DIRECTORY:
                case APPEND:
                case INSERT:
                default:
                    return XResult.success();
            }
        } else if (FilePathUtils.isUnderSdcardRootDirectly(filePath)) {
            // A media file directly under the sdcard root, without all-files access, falls out of
            // this branch to the switch below.
            if (Environment.isExternalStorageManager()
                    || !FilePathUtils.isMedia(filePath)) {
                // 拥有MANAGE_EXTERNAL_STORAGE权限或非媒体文件时直接放行
                return XResult.success();
            }
        }
        switch (permission) {
            // 避免在媒体数据库目录下直接插入数据
            case APPEND:
            // APPEND and INSERT fall through into the DELETE/UPDATE test, which repeats the
            // media-collections check. A path outside the collections therefore breaks out and
            // ends in the generic failure.
            case INSERT:
                if (FilePathUtils.isUnderMediaCollections(filePath)) {
                    return XResult.fail(String.format("[%s][checkPermission] avoid insert/append under media collections", getTag()));
                }
            case DELETE:
            case UPDATE:
                // 避免直接删除/修改媒体数据库目录下的文件
                if (FilePathUtils.isUnderMediaCollections(filePath)) {
                    return XResult.fail(String.format("[%s][checkPermission] avoid delete media under media collections", getTag()));
                }
                break;
            // A query passes only for a media file inside the media collections whose permission
            // check succeeds. Every outcome returns here, so nothing falls into the directory
            // cases.
            case QUERY: {
                if (!FilePathUtils.isMedia(filePath)) {
                    return XResult.fail(String.format("[%s][checkPermission] not media file", getTag()));
                }

                if (!FilePathUtils.isUnderMediaCollections(filePath)) {
                    return XResult.fail(String.format("[%s][checkPermission] not in media collections", getTag()));
                } else {
                    if (BaseStoragePermissionUtils.hasPermission(filePath)) {
                        return XResult.success();
                    } else {
                        return XResult.fail(String.format("[%s][checkPermission] need request permission [read && write external storage]", getTag()));
                    }
                }
            }

            case INSERT_DIRECTORY:
            case QUERY_DIRECTORY:
                return XResult.success();

            // Paths that reach this switch may create and list directories but can never delete or
            // update them.
            case DELETE_DIRECTORY:
            case UPDATE_DIRECTORY:
                return XResult.fail(String.format("[%s][checkPermission]avoid to delete/update directory", getTag()));
        }
        return XResult.fail(String.format("[%s][checkPermission]unknown error", getTag()));
    }

}

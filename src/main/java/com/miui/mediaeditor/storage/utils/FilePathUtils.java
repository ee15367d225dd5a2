/*
 * Classifies file paths for storage decisions: whether a path lies in this app's own directories,
 * in another app's directory under the same parent roots, at the shared-storage root, under
 * Download, or under the media collection folders. The app directories are read from the
 * application context on every call. Relative paths come from BaseStorageUtils, and the image or
 * video type comes from the MIME type that BaseFileMimeUtil derives from the path. Folder checks
 * go through either BaseFileUtils.contains or isFilePathContainsFolder, which is a
 * case-insensitive prefix test against a slash-terminated folder.
 */
package com.miui.mediaeditor.storage.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.miui.mediaeditor.storage.entrance.XStorage;

import java.io.File;
import java.util.Locale;

/**
 * 文件目录判断工具类
 */
public abstract class FilePathUtils {
    /**
     * DCIM目录一般称为相机目录，常用来存储拍摄的照片和视频。Pictures目录常用来存储截图
     */
    private static final String[] MEDIA_COLLECTIONS_IMAGE = {
        Environment.DIRECTORY_DCIM,
        Environment.DIRECTORY_PICTURES
    };
    /**
     * Videos are also accepted under Movies, which the image list leaves out.
     */
    private static final String[] MEDIA_COLLECTIONS_VIDEO = {
        Environment.DIRECTORY_DCIM,
        Environment.DIRECTORY_MOVIES,
        Environment.DIRECTORY_PICTURES
    };

    /**
     * eg. "/data/user/0/com.miui.mediaeditor"
     *
     * 获取失败时返回空字符串
     */
    public static String getAppInternalDir() {
        // getParent drops the files subfolder, so the result is the app's data directory itself.
        File filesDir = XStorage.getApplicationContext().getFilesDir();
        if (filesDir == null) {
            XLog.e("FilePathUtils", "internalFilesDir is null");
            return "";
        }
        return filesDir.getParent();
    }

    /**
     * eg. "/storage/emulated/0/Android/data/com.miui.mediaeditor"
     *
     * 这种调用不需要额外的权限，获取失败时返回空字符串
     */
    public static String getAppExternalDir() {
        // A null type asks for the root of the app's external files rather than a typed subfolder,
        // and getParent then climbs one level above that.
        File externalFilesDir = XStorage.getApplicationContext().getExternalFilesDir(null);
        if (externalFilesDir == null) {
            XLog.e("FilePathUtils", "externalFilesDir is null");
            return "";
        }
        return externalFilesDir.getParent();
    }

    /**
     * 是否是App的专属目录
     *
     * eg. data/user/0/com.miui.mediaeditor/cache.jpg
     * eg. storage/emulated/0/Android/data/com.miui.mediaeditor/xxx.png
     */
    public static boolean isUnderSelfAppSpecificDirectory(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        if (BaseFileUtils.contains(getAppInternalDir(), filePath)) {
            return true;
        }

        if (BaseFileUtils.contains(getAppExternalDir(), filePath)) {
            return true;
        }

        return false;
    }

    /**
     * 是否在其他应用的专属目录下（跟自己应用无关）
     *
     * 以本应用缓存目录所在的应用目录的上一级作为所有应用专属目录的根进行判断
     */
    public static boolean isUnderOtherAppSpecificDirectory(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        // Own-app paths are excluded first because they sit under the same parent roots checked
        // below and would otherwise count as another app's.
        if (isUnderSelfAppSpecificDirectory(filePath)) {
            return false;
        }

        // The grandparent of the cache directory holds every app's directory. For example, an
        // external cache of /storage/emulated/0/Android/data/<pkg>/cache yields
        // /storage/emulated/0/Android/data, so any other path under it matches.
        File externalCacheDir = XStorage.getApplicationContext().getExternalCacheDir();
        if (externalCacheDir != null) {
            File permeableDir = externalCacheDir.getParentFile();
            if (permeableDir != null) {
                if (isFilePathContainsFolder(filePath, permeableDir.getParent())) {
                    return true;
                }
            }
        }

        // The same test on internal storage, where /data/user/0/<pkg>/cache yields the root
        // /data/user/0.
        File cacheDir = XStorage.getApplicationContext().getCacheDir();
        if (cacheDir != null) {
            File permeableDir = cacheDir.getParentFile();
            if (permeableDir != null) {
                if (isFilePathContainsFolder(filePath, permeableDir.getParent())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 是SDCard的根目录
     *
     * 相对路径为空相对路径时即视为根目录
     */
    public static boolean isSdcardRoot(String filePath) {
        // Root status is decided by equality with the BaseStorageUtils key for an empty relative
        // path, not by the string's length.
        return TextUtils.equals(BaseStorageUtils.KEY_FOR_EMPTY_RELATIVE_PATH, BaseStorageUtils.getRelativePath(filePath));
    }

    /**
     * 是 SDCard根目录下的直属文件
     *
     * SDCard根目录          /sdcard/
     * 文件                /sdcard/fakename.auidio
     */
    public static boolean isUnderSdcardRootDirectly(String filePath) {
        // Only the parent folder is tested, so a file in any subfolder of the root is judged by
        // that subfolder and gives false.
        String parentDir = BaseFileUtils.getParentFolderPath(filePath);
        return isSdcardRoot(parentDir);
    }

    /**
     * 是否在「下载」目录
     */
    public static boolean isUnderDownloadDirectory(String filePath) {
        String relativePath = BaseStorageUtils.getRelativePath(filePath);
        // A null or empty relative path gives false before the prefix test runs.
        if (TextUtils.isEmpty(relativePath)) {
            return false;
        }
        // Matches the Download folder itself or anything below it in any letter case. For example,
        // "download/a.pdf" passes because both sides are lowercased and "Download" gets a trailing
        // slash.
        return isFilePathContainsFolder(relativePath, Environment.DIRECTORY_DOWNLOADS);
    }
    /**
     * 是否包含目录（忽略大小写）
     *
     * @param filePath      文件所在完整目录或相对目录 - 均可
     * @param checkFolderPath 需要检查的目录
     */
    public static boolean isFilePathContainsFolder(String filePath, String checkFolderPath) {
        if (null == checkFolderPath || null == filePath) {
            return false;
        }

        // This exact-match shortcut is case-sensitive; only the prefix test below ignores case.
        if (checkFolderPath.equals(filePath)) {
            return true;
        }

        // The appended slash keeps sibling names from matching: "DCIM" does not match
        // "DCIMX/a.jpg" but does match "dcim/a.jpg". toLowerCase here uses the default locale.
        String realExpectFolder = checkFolderPath.endsWith("/") ? checkFolderPath : checkFolderPath + "/";
        return filePath.toLowerCase().startsWith(realExpectFolder.toLowerCase());
    }

    /**
     * 是否是图片格式
     *
     * @param file      文件路径
     */
    public static boolean isImage(String file) {
        return BaseFileMimeUtil.isImageFromMimeType(BaseFileMimeUtil.getMimeType(file));
    }

    /**
     * 是否是视频格式
     *
     * @param file      文件路径
     */
    public static boolean isVideo(String file) {
        return BaseFileMimeUtil.isVideoFromMimeType(BaseFileMimeUtil.getMimeType(file));
    }

    /**
     * 是否是媒体文件（图片、视频）
     *
     * @param file      文件路径
     */
    public static boolean isMedia(String file) {
        return isImage(file) || isVideo(file);
    }

    /**
     * 是否在媒体展示目录下（DCIM、Movies、Pictures），仅判断图片和视频，其他文件均返回 false
     *
     * /sdcard/DCIM/.Gallery2/.carousel_tmp/test.jpg
     * /sdcard/DCIM/.thumbnails/test.jpg
     * /sdcard/Pictures/yysdcyds.jpg
     * /sdcard/xxxx/xxxx/paadaa.jpg
     * /sdcard/xxxx/vvv/yysdcyds.jpg
     */
    public static boolean isUnderMediaCollections(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        String relativePath = BaseStorageUtils.getRelativePath(filePath);
        // The MIME type picks which folder list applies, and a file of neither type gives false
        // whatever its folder.
        if (isImage(filePath)) {
            return isUnderMediaCollections(relativePath, MEDIA_COLLECTIONS_IMAGE);
        }
        if (isVideo(filePath)) {
            return isUnderMediaCollections(relativePath, MEDIA_COLLECTIONS_VIDEO);
        }
        return false;
    }

    /**
     * Each collection name is tried as given and then lowercased with the root locale, for example
     * "DCIM" then "dcim". The first hit returns true.
     */
    private static boolean isUnderMediaCollections(String relativePath, String[] mediaCollections) {
        for (String collection : mediaCollections) {
            if (BaseFileUtils.contains(collection, relativePath)) {
                return true;
            }
            if (BaseFileUtils.contains(collection.toLowerCase(Locale.ROOT), relativePath)) {
                return true;
            }
        }

        return false;
    }
}

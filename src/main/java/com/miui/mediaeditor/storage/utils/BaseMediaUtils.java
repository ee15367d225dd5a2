/*
 * Maps between file paths and MediaStore entries, and asks the system media scanner to index files
 * or folders. getMediaFilePath reads the _data column for a MediaStore uri. getMediaStoreUri
 * resolves a path to an id, first by parent bucket id plus display name and then by exact _data
 * path, and appends that id to the image or video collection uri picked by getBaseContentUri. The
 * scan methods reject empty, non-media and app-specific paths before calling
 * MediaScannerConnection. Folder scans pick either the scanner connection or a broadcast to the
 * media provider based on SDK level.
 */
package com.miui.mediaeditor.storage.utils;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.miui.mediaeditor.storage.entrance.XStorage;

import java.io.File;
import java.util.Locale;

public abstract class BaseMediaUtils {

    /**
     * 通过媒体文件的uri查找它对应的文件路径(如：/storage/emulated/0/Music/jay.mp3)
     *
     * @param uri 媒体文件的uri
     * @return 该media文件对应的物理路径
     */
    public static String getMediaFilePath(Uri uri) {
        // A null uri, or one whose authority is not MediaStore's, returns null without any query.
        if (uri == null) {
            return null;
        }
        String authority = uri.getAuthority();
        if (!MediaStore.AUTHORITY.equals(authority)) {
            return null;
        }
        // The projection holds only "_data", so column 0 in the callback is the stored path. A
        // null or empty cursor yields null, and the query result is cast to String.
        return (String) SafeDBUtil.safeQuery(uri, new String[]{"_data"}, null, null, null, (cursor) -> {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        });
    }

    /**
     * 通过媒体文件对应的uri字符串查找它对应的文件路径
     *
     * @param uriString uri字符串形式
     * @return 该media文件对应的物理路径
     */
    public static String getMediaFilePath(String uriString) {
        // Null or empty strings return null before parsing, so Uri.parse never sees them.
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }
        Uri uri = Uri.parse(uriString);
        return getMediaFilePath(uri);
    }

    /**
     * get uri to mediastore from file path.
     *
     * @param path the path of file
     * @return the uri of file
     */
    public static Uri getMediaStoreUri(String path) {
        // Both id lookups share -1 as "not found". Any other id means getBaseContentUri already
        // returned non-null inside the lookup, so withAppendedId gets a real collection uri. For
        // example, id 42 on the external images collection yields that collection's uri ending in
        // /42.
        long id = getMediaStoreId(path);
        if (id == -1) {
            XLog.e("MediaUtils", "[getMediaStoreUri] invalid mediaId");
            return null;
        }

        Uri baseUri = getBaseContentUri(path);
        return ContentUris.withAppendedId(baseUri, id);
    }

    /**
     * The bucket-id and display-name match is tried first. The exact _data match runs only when
     * that returns -1.
     */
    private static long getMediaStoreId(String path) {
        long result = getMediaStoreIdInner1(path);
        if (result != -1) {
            return result;
        }
        return getMediaStoreIdInner2(path);
    }

    /**
     * Returns the first matching _ID, or -1 when the path is not image or video, the cursor is
     * null, no row matches, or the query throws. Try-with-resources closes the cursor on each of
     * these paths.
     */
    private static long getMediaStoreIdInner1(String path) {
        Uri uri = BaseMediaUtils.getBaseContentUri(path);
        if (uri == null) {
            return -1;
        }

        // Query by bucket id and display name
        String selection = getQuerySelection1(path);
        // The selection is a literal SQL string with no selection args, so the quote doubling in
        // getQuerySelection1 is what keeps the file name inside its quotes.
        try (Cursor cursor = XStorage.getContentResolver().query(
                uri,
                new String[]{MediaStore.MediaColumns._ID},
                selection,
                null,
                null,
                null
        )) {
            if (cursor == null) {
                XLog.e("MediaUtils", "[getMediaStoreIdInner1] invalid cursor.");
                return -1;
            }
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return -1;
        } catch (Exception e) {
            XLog.e("MediaUtils", "[getMediaStoreIdInner1] error [%s]", selection);
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same contract as getMediaStoreIdInner1, but matching on the full stored path. Returns the
     * first _ID or -1.
     */
    private static long getMediaStoreIdInner2(String path) {
        Uri uri = BaseMediaUtils.getBaseContentUri(path);
        if (uri == null) {
            return -1;
        }

        String selection = getQuerySelection2(path);
        try (Cursor cursor = XStorage.getContentResolver().query(
                uri,
                new String[]{MediaStore.MediaColumns._ID},
                selection,
                null,
                null,
                null
        )) {
            if (cursor == null) {
                XLog.e("MediaUtils", "[getMediaStoreIdInner2] invalid cursor.");
                return -1;
            }
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return -1;
        } catch (Exception e) {
            XLog.e("MediaUtils", "[getMediaStoreIdInner2] error [%s]", selection);
            return -1;
        }

    }

    /**
     * 根据父目录的bucket id和文件名生成查询条件
     *
     * @param path 媒体资源文件的路径。比如/storage/emulated/0/Music/Downloads/name.mp3
     * @return select string of mediastore with bucketId.
     */
    private static String getQuerySelection1(String path) {
        // The bucket id is derived from the parent folder path, so a file moved to another folder
        // gets a different bucket_id to match.
        String parentFolder = BaseFileUtils.getParentFolderPath(path);
        int bucketId = BaseFileUtils.getBucketID(parentFolder);
        String fileName = BaseFileUtils.getFileName(path);
        // Single quotes are doubled so the name stays inside the SQL literal
        String escapedFileName = fileName == null ? null : fileName.replace("'", "''");

        // For example, the name It's.jpg becomes _display_name='It''s.jpg'. COLLATE NOCASE lets
        // IT'S.JPG match too. Locale.US keeps %d in ASCII digits.
        return String.format(Locale.US, "bucket_id=%d AND _display_name='%s' COLLATE NOCASE", bucketId, escapedFileName);
    }

    private static String getQuerySelection2(String path) {
        // Single quotes are doubled so the path stays inside the SQL literal
        String escapedPath = path == null ? null : path.replace("'", "''");
        // For example, /sdcard/a'b.jpg becomes _data='/sdcard/a''b.jpg', matched
        // case-insensitively.
        return String.format(Locale.US, "_data='%s' COLLATE NOCASE", escapedPath);
    }

    /**
     * get uri to MediaStore according to @param filePath, return null if it is neither an image nor a video.
     */
    public static Uri getBaseContentUri(String filePath) {
        // Only image and video mime types map to a collection. Audio and other types get null,
        // which makes both id lookups return -1.
        String mimeType = BaseFileMimeUtil.getMimeType(filePath);
        if (!BaseFileMimeUtil.isImageFromMimeType(mimeType) && !BaseFileMimeUtil.isVideoFromMimeType(mimeType)) {
            return null;
        }
        // The volume name comes from the path, so a file on a secondary volume is looked up in
        // that volume's collection rather than the default external one.
        String volumeName = BaseStorageUtils.getMediaStoreVolumeName(XStorage.getApplicationContext(), filePath);
        if (BaseFileMimeUtil.isImageFromMimeType(mimeType)) {
            return MediaStore.Images.Media.getContentUri(volumeName);
        } else {
            return MediaStore.Video.Media.getContentUri(volumeName);
        }
    }

    /**
     * @param documentFile The directory needs trigger scanner
     * @return if is triggered success, return trues
     */
    public static boolean triggerScanFile(DocumentFile documentFile) {
        if (documentFile == null) {
            XLog.w("MediaUtils", "try to trigger scan for an null file.");
            return false;
        }
        // The uri is percent-decoded so escaped characters become plain before the scheme check
        // and crop. Only file-scheme documents go on, and other schemes return false.
        String file = Uri.decode(String.valueOf(documentFile.getUri()));
        if (!Scheme.FILE.equals(Scheme.ofUri(file))) {
            return false;
        }
        String filePath = Scheme.FILE.crop(file);
        // An existing non-file is scanned as a folder. A document that does not exist takes the
        // single-file path, where its mime type decides whether it qualifies.
        if (documentFile.exists() && !documentFile.isFile()) {
            return triggerScanFolder(filePath);
        } else {
            return triggerScanFile(filePath);
        }
    }

    /**
     * @param filePath The file path needs trigger scan
     * @return if is triggered success, return trues
     */
    public static boolean triggerScanFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            XLog.e("MediaUtils", "try to trigger scan for an empty file.");
            return false;
        }
        if (!FilePathUtils.isMedia(filePath)) {
            XLog.e("MediaUtils", "not a media file.");
            return false;
        }
        // Files in this app's or another app's specific directory are refused before any scan is
        // requested.
        if (FilePathUtils.isUnderSelfAppSpecificDirectory(filePath) || FilePathUtils.isUnderOtherAppSpecificDirectory(filePath)) {
            XLog.e("MediaUtils", "try to trigger scan for an app specific file.");
            return false;
        }
        String mimeType = BaseFileMimeUtil.getMimeType(filePath);
        // The scan runs asynchronously and the callback only logs, so true means the request was
        // issued, not that indexing finished.
        MediaScannerConnection.scanFile(XStorage.getApplicationContext(), new String[]{filePath}, new String[]{mimeType}, (path, uri) -> {
            XLog.v("MediaUtils", "onScanCompleted, path:[%s], uri:[%s].", path, uri);
        });
        return true;
    }

    /**
     * @param dirPath The directory needs trigger scanner
     * @return if is triggered success, return trues
     */
    public static boolean triggerScanFolder(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            XLog.e("MediaUtils", "try to trigger scan for an empty folder.");
            return false;
        }
        // The folder must exist as a directory at call time. Missing paths and regular files
        // return false.
        if (!new File(dirPath).isDirectory()) {
            XLog.e("MediaUtils", "not a directory");
            return false;
        }
        // API 30 and 31 go through MediaScannerConnection. Every other level sends the folder-scan
        // broadcast.
        if (Build.VERSION.SDK_INT == 30 || Build.VERSION.SDK_INT == 31) {
            notifySystemScanFolderByMediaScannerConnection(dirPath);
        } else {
            notifySystemScanFolderByBroadcast(dirPath);
        }
        return true;
    }

    private static void notifySystemScanFolderByBroadcast(String folderPath) {
        Intent intent = new Intent();
        // An explicit component sends the custom action straight to the media provider's
        // MediaReceiver, with the folder as a file uri in the data.
        intent.setAction("miui.intent.action.MEDIA_SCANNER_SCAN_FOLDER");
        intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaReceiver");
        intent.setData(Uri.fromFile(new File(folderPath)));
        XStorage.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Scans the folder through MediaScannerConnection.
     *
     * @param folderPath the path of folder
     */
    private static void notifySystemScanFolderByMediaScannerConnection(String folderPath) {
        // The folder path's mime type comes from the same helper used for files and is passed with
        // the path to the scanner.
        String mimeType = BaseFileMimeUtil.getMimeType(folderPath);
        MediaScannerConnection.scanFile(XStorage.getApplicationContext(), new String[]{folderPath}, new String[]{mimeType}, (path, uri) -> {
            XLog.v("MediaUtils", "onScanCompleted, path:[%s], uri:[%s].", path, uri);
        });
    }
}

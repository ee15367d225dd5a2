/*
 * Path and file-name helpers for saving edited media. They build timestamped output files, map
 * paths on removable volumes to the external storage form, take names and titles from paths, and
 * pick an auto-crop output path with a fallback folder. createFileForSave first passes the folder
 * through the Context overload of getWritablePath, which hands off to the UUID overload only for a
 * non-primary volume with a UUID. All methods are static and share no state.
 */
package com.miui.extraphoto.common.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.miui.mediaeditor.bizlibs.storage.utils.EditorStorageUtils;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    /**
     * Filled with a volume UUID, this gives the physical mount path of a non-primary volume, which
     * the UUID overload of getWritablePath looks for at the start of a path.
     */
    private static final String EXTERNAL_SDCARD_PREFIX = "/storage/%s";

    public static final int FILE_TYPE_IMG = 0;
    public static final int FILE_TYPE_VID = 1;
    public static final int FILE_TYPE_GIF = 2;

    /**
     * Only the parent directories are created, not the file, and the File is returned whether or
     * not mkdirs succeeded.
     */
    public static File createDirIfNotExist(String path) {
        File file = new File(path);
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        return file;
    }

    public static File createFileForSave(String path, int fileType, Context context) {
        String writablePath = getWritablePath(path, context);
        // The name has one-second resolution, so two saves of the same type within one second get
        // the same file name.
        CharSequence dateFormat = DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis());
        String name;
        switch (fileType) {
            case FILE_TYPE_IMG:
                name = String.format(Locale.US, "IMG_%s.%s", dateFormat, "jpg");
                break;
            case FILE_TYPE_VID:
                name = String.format(Locale.US, "VID_%s.%s", dateFormat, "mp4");
                break;
            case FILE_TYPE_GIF:
                name = String.format(Locale.US, "GIF_%s.%s", dateFormat, "gif");
                break;
            // Any unknown type gets the same JPEG image name as FILE_TYPE_IMG.
            default:
                name = String.format(Locale.US, "IMG_%s.%s", dateFormat, "jpg");
                break;
        }
        return new File(writablePath, name);
    }

    public static void deleteFile(File file) {
        if (file != null) {
            file.delete();
        }
    }

    public static boolean exist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** The name without its extension: "IMG_1.jpg" gives "IMG_1". */
    public static String getFileTitle(String fileName) {
        // A leading dot (dot index 0, as in ".nomedia") or no dot returns the name unchanged, and
        // null stays null.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String getFileName(File file) {
        if (file == null) {
            return null;
        }
        return getFileName(file.getPath());
    }

    /**
     * The path is trimmed and one trailing separator is dropped, then the last segment is kept:
     * "/a/b/" gives "b". Null or empty input gives "".
     */
    public static String getFileName(String path) {
        if (path != null) {
            path = path.trim();
        }
        String fileName = "";

        if (!TextUtils.isEmpty(path)) {
            if (path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            fileName = path.substring(path.lastIndexOf(File.separator) + 1);
        }

        return fileName;
    }

    public static String getWritablePath(String filePath, Context context) {
        // Before Android P the path is returned as given, with no volume lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return filePath;
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            return filePath;
        }
        StorageVolume volume = storageManager.getStorageVolume(new File(filePath));
        // Paths on the primary volume, or on no known volume, need no mapping.
        if (volume == null || volume.isPrimary()) {
            return filePath;
        }
        String uuid = volume.getUuid();
        if (TextUtils.isEmpty(uuid)) {
            return filePath;
        }
        return getWritablePath(filePath, uuid);
    }

    /**
     * With UUID "X", "/storage/X/DCIM/a.jpg" becomes the external storage directory followed by
     * "/DCIM/a.jpg". Paths not under "/storage/X" come back unchanged.
     */
    private static String getWritablePath(String filePath, String uuid) {
        String physicalPath = String.format(EXTERNAL_SDCARD_PREFIX, uuid);
        if (filePath.startsWith(physicalPath)) {
            return filePath.replace(physicalPath, Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            return filePath;
        }
    }

    /**
     * File.length gives 0 for a missing file, so 0 cannot tell an empty file from an absent one.
     */
    public static long length(String path) {
        return new File(path).length();
    }

    /**
     * name.jpg (name_1.jpg... when taken) under relFolder in the prior storage; under DCIM/Creative
     * when insert is refused there.
     */
    public static String safeGenerateAutoCropImagePath(String relFolder, String name) {
        String path = BaseFileUtils.generate(EditorStorageUtils.getPathInPriorStorage(relFolder), name, "jpg");
        // The fallback path is generated fresh in the creative folder and is not checked for
        // permission again.
        return XStorage.checkPermission(path, XStorage.Permission.INSERT).isSuccess() ? path
                : BaseFileUtils.generate(EditorStorageUtils.getPathInPriorStorage(EditorStorageUtils.RELATIVE_DIRECTORY_CREATIVE), name, "jpg");
    }

    public static int getNativeFdFromParcelFileDescriptor(ParcelFileDescriptor descriptor) {
        // -1 stands for "no descriptor" when null is passed.
        return descriptor == null ? -1 : descriptor.getFd();
    }
}

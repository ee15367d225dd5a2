/*
 * Helpers for string paths: splitting out names, walking up to an existing ancestor, joining
 * folder and name, picking a file name not yet taken, and testing whether a path lies in a folder.
 * generate is built on concat, and the name and parent helpers return null for a null or empty
 * path.
 */
package com.miui.mediaeditor.storage.utils;

import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseFileUtils {

    public static String getParentFolderPath(String path) {
        return TextUtils.isEmpty(path) ? null : new File(path).getParent();
    }

    public static String getFileName(String path) {
        return TextUtils.isEmpty(path) ? null : new File(path).getName();
    }

    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // A dot at index 0 does not start an extension: ".nomedia" stays whole, while "a.tar.gz"
        // gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getTimeStampString() {
        // Locale.US keeps the digits ASCII; the result is the current local time in the pattern
        // shown.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * The path itself when it exists, else its nearest existing ancestor; null if none exists.
     */
    public static String getExistsFileOrParent(String path) {
        File file = getExistsFileOrParent(TextUtils.isEmpty(path) ? null : new File(path));
        return file == null ? null : file.getAbsolutePath();
    }

    public static File getExistsFileOrParent(File file) {
        // A relative path with no existing ancestor runs out of parents and gives null.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file;
    }

    /**
     * folder/name.extension; when that exists, folder/name_1.extension and so on.
     */
    public static String generate(String folder, String name, String extension) {
        String path = concat(folder, name + "." + extension);
        // When IMG.jpg and IMG_1.jpg both exist, the loop stops at IMG_2.jpg.
        for (int i = 1; new File(path).exists(); i++) {
            path = concat(folder, name + "_" + i + "." + extension);
        }
        return path;
    }

    /**
     * Whether path is folder itself or lies under it.
     */
    public static boolean contains(String folder, String path) {
        if (TextUtils.isEmpty(folder) || TextUtils.isEmpty(path)) {
            return false;
        }
        // Trimming a trailing separator and then requiring one after the prefix means "/a/"
        // contains "/a/b", but "/a" does not contain "/ab".
        String parent = folder.endsWith(File.separator) ? folder.substring(0, folder.length() - 1) : folder;
        return path.equals(parent) || path.startsWith(parent + File.separator);
    }

    public static String concat(String folder, String name) {
        if (TextUtils.isEmpty(name)) {
            return folder;
        }
        // folder must be non-null here; concat("/a/", "/b") and concat("/a", "b") both give
        // "/a/b".
        if (folder.endsWith(File.separator)) {
            folder = folder.substring(0, folder.length() - 1);
        }
        return folder + (name.startsWith(File.separator) ? name : File.separator + name);
    }

    /**
     * The MediaStore bucket id of a folder.
     */
    public static int getBucketID(String folderPath) {
        // Lower-casing with Locale.ROOT gives the same id whatever the device locale; null maps to
        // 0.
        return folderPath == null ? 0 : folderPath.toLowerCase(Locale.ROOT).hashCode();
    }
}

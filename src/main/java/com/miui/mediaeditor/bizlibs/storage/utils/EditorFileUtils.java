package com.miui.mediaeditor.bizlibs.storage.utils;

import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;

import java.util.Locale;

public abstract class EditorFileUtils extends BaseFileUtils {
    /**
     * The file is named IMG_ plus a timestamp, with str2 as the extension, under str in the prior
     * storage.
     */
    public static String generateImagePath(String str, String str2) {
        return generate(EditorStorageUtils.getPathInPriorStorage(str),
                String.format(Locale.US, "IMG_%s", BaseFileUtils.getTimeStampString()), str2);
    }

    public static String safeGenerateImagePath(String str, String str2, boolean z) {
        String generateImagePath = generateImagePath(str, str2);
        XResult checkPermission = XStorage.checkPermission(generateImagePath,
                XStorage.Permission.INSERT);
        // When insert permission is refused, the path is rebuilt under DCIM/Creative. If z is set,
        // an applicable result is also accepted. The fallback path is not checked again.
        return (checkPermission.isSuccess() || (z && checkPermission.isApplicable())) ?
                generateImagePath : generateImagePath(
                EditorStorageUtils.RELATIVE_DIRECTORY_CREATIVE, str2);
    }

    public static String generateGifPath(String str) {
        return generate(EditorStorageUtils.getPathInPriorStorage(str),
                String.format(Locale.US, "GIF_%s", BaseFileUtils.getTimeStampString()), "gif");
    }

    public static String safeGenerateGifPath(String str, boolean z) {
        String generateGifPath = generateGifPath(str);
        XResult checkPermission = XStorage.checkPermission(generateGifPath,
                XStorage.Permission.INSERT);
        // Uses the same fallback rule as safeGenerateImagePath, applied to a .gif name.
        return (checkPermission.isSuccess() || (z && checkPermission.isApplicable())) ?
                generateGifPath : generateGifPath(EditorStorageUtils.RELATIVE_DIRECTORY_CREATIVE);
    }

    public static String generateVideoPath(String str) {
        return generate(EditorStorageUtils.getPathInPriorStorage(str),
                String.format(Locale.US, "VID_%s", BaseFileUtils.getTimeStampString()), "mp4");
    }

    public static String safeGenerateVideoPath(String str, boolean z) {
        String generateVideoPath = generateVideoPath(str);
        XResult checkPermission = XStorage.checkPermission(generateVideoPath,
                XStorage.Permission.INSERT);
        // Uses the same fallback rule, applied to a .mp4 name.
        return (checkPermission.isSuccess() || (z && checkPermission.isApplicable())) ?
                generateVideoPath : generateVideoPath(EditorStorageUtils.RELATIVE_DIRECTORY_CREATIVE);
    }
}

/*
 * Generates timestamped image, GIF and video file paths under a relative directory in the prior
 * storage root, using the prefixes IMG_, GIF_ and VID_. Each safe variant builds the path first
 * and asks XStorage for insert permission. If the check fails, the path is regenerated under
 * DCIM/Creative. The fallback calls the generator again, so it gets a fresh timestamp.
 */
package com.miui.mediaeditor.bizlibs.storage.utils;

import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;

import java.util.Locale;

public abstract class EditorFileUtils extends BaseFileUtils {
    /**
     * The file is named IMG_ plus a timestamp, with the given extension, under relativeDir in the
     * prior storage.
     */
    public static String generateImagePath(String relativeDir, String extension) {
        return generate(EditorStorageUtils.getPathInPriorStorage(relativeDir),
                String.format(Locale.US, "IMG_%s", BaseFileUtils.getTimeStampString()), extension);
    }

    public static String safeGenerateImagePath(String relativeDir, String extension, boolean acceptApplicable) {
        String generateImagePath = generateImagePath(relativeDir, extension);
        XResult checkPermission = XStorage.checkPermission(generateImagePath,
                XStorage.Permission.INSERT);
        // When insert permission is refused, the path is rebuilt under DCIM/Creative. If
        // acceptApplicable is set, an applicable result is also accepted. The fallback path is not
        // checked again.
        return (checkPermission.isSuccess() || (acceptApplicable && checkPermission.isApplicable())) ?
                generateImagePath : generateImagePath(
                EditorStorageUtils.RELATIVE_DIRECTORY_CREATIVE, extension);
    }

    public static String generateGifPath(String relativeDir) {
        // The extension is fixed to gif.
        return generate(EditorStorageUtils.getPathInPriorStorage(relativeDir),
                String.format(Locale.US, "GIF_%s", BaseFileUtils.getTimeStampString()), "gif");
    }

    public static String safeGenerateGifPath(String relativeDir, boolean acceptApplicable) {
        String generateGifPath = generateGifPath(relativeDir);
        XResult checkPermission = XStorage.checkPermission(generateGifPath,
                XStorage.Permission.INSERT);
        // The fallback works the same way as for images: a refused check rebuilds the path under
        // DCIM/Creative without checking it again.
        return (checkPermission.isSuccess() || (acceptApplicable && checkPermission.isApplicable())) ?
                generateGifPath : generateGifPath(EditorStorageUtils.RELATIVE_DIRECTORY_CREATIVE);
    }

    public static String generateVideoPath(String relativeDir) {
        // The extension is fixed to mp4.
        return generate(EditorStorageUtils.getPathInPriorStorage(relativeDir),
                String.format(Locale.US, "VID_%s", BaseFileUtils.getTimeStampString()), "mp4");
    }

    public static String safeGenerateVideoPath(String relativeDir, boolean acceptApplicable) {
        String generateVideoPath = generateVideoPath(relativeDir);
        XResult checkPermission = XStorage.checkPermission(generateVideoPath,
                XStorage.Permission.INSERT);
        // On refusal, a new VID_ path is built under DCIM/Creative, and it is returned unchecked.
        return (checkPermission.isSuccess() || (acceptApplicable && checkPermission.isApplicable())) ?
                generateVideoPath : generateVideoPath(EditorStorageUtils.RELATIVE_DIRECTORY_CREATIVE);
    }
}

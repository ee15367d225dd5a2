/*
 * Resolves storage roots and volumes, and converts between absolute paths, paths relative to a
 * volume root, and MediaStore volume names. The primary root, SD-card root and volume list are
 * produced through LazyValue holders and read back through them, and the volume list gains an
 * XSpace entry when one is readable. getRelativePath strips the first mounted volume root that
 * contains the path. getMediaStoreVolumeName uses a volume's UUID only for secondary storage and
 * otherwise uses the external volume. An empty relative path is represented by
 * KEY_FOR_EMPTY_RELATIVE_PATH, which ensureCommonRelativePath turns back into "".
 */
package com.miui.mediaeditor.storage.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.internal.storage.StorageInfo;
import com.android.internal.storage.StorageManager;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.xspace.XSpaceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseStorageUtils {

    /**
     * These directory constants are relative to a volume root and have no leading separator, so
     * they can be passed to getPathInPrimaryStorage or getPathInSecondaryStorage.
     */
    public static final String DIRECTORY_CAMERA_PATH = Environment.DIRECTORY_DCIM + "/Camera";

    public static final String DIRECTORY_SCREENSHOT_PATH = Environment.DIRECTORY_DCIM + File.separator + "Screenshots";

    public static final String DIRECTORY_CAMERA_RAW_PATH = DIRECTORY_CAMERA_PATH + "/Raw";

    public static final String DIRECTORY_SCREENRECORDER_PATH = Environment.DIRECTORY_DCIM + "/screenrecorder";

    /**
     * Sentinel returned by getRelativePath when the path is a volume root itself. This keeps it
     * distinct from null, which means no mounted volume contains the path.
     */
    public static final String KEY_FOR_EMPTY_RELATIVE_PATH = String.valueOf(-1983762891);

    /**
     * 主存/内部存储所在目录，如 /storage/emulated/0
     */
    private static final LazyValue<Void, String> sPrimaryStoragePathCache = new LazyValue<Void, String>() {
        @Override
        protected String onInit(Void unused) {
            // The Void argument is ignored, so the value depends only on
            // Storage.getPrimaryStorageRoot.
            return Storage.getPrimaryStorageRoot();
        }
    };

    /**
     * sd卡的根目录
     */
    private static final LazyValue<Void, String> sSecondaryStoragePathCache = new LazyValue<Void, String>() {
        @Override
        protected String onInit(Void unused) {
            // isInSecondaryStorage treats an empty result here as having no SD card.
            return Storage.getExternalSDCardRoot();
        }
    };

    /**
     * Everything is in {@link StorageManager#getStorageInfos()}, but now there maybe some accessible paths those are not in it.
     */
    private static final LazyValue<Void, List<StorageInfo>> sVolumesCache = new LazyValue<Void, List<StorageInfo>>() {

        @Override
        protected List<StorageInfo> onInit(Void unused) {
            // The returned list is extended in place with the XSpace entry, so add must be
            // supported on it.
            List<StorageInfo> volumes = StorageManager.getInstance().getStorageInfos();
            StorageInfo xspace = getXSpaceStorageInfo();
            if (xspace != null) {
                volumes.add(xspace);
            }
            // Touch the app's external files and cache dirs; the results are not used.
            XStorage.getApplicationContext().getExternalFilesDirs("mounted");
            XStorage.getApplicationContext().getExternalCacheDirs();
            return volumes;
        }


    };

    // ------------------------------------------------------------------------------------------------------------
    // main storage
    // ------------------------------------------------------------------------------------------------------------
    public static String getPrimaryStoragePath() {
        return sPrimaryStoragePathCache.get(null);
    }

    public static boolean isInPrimaryStorage(String fullFilePath) {
        // An empty path returns false before contains is called.
        return !TextUtils.isEmpty(fullFilePath) && BaseFileUtils.contains(getPrimaryStoragePath(), fullFilePath);
    }

    public static String getPathInPrimaryStorage(String relativePath) {
        return getFilePathUnder(getPrimaryStoragePath(), relativePath);
    }

    // ------------------------------------------------------------------------------------------------------------
    // sd card
    // ------------------------------------------------------------------------------------------------------------
    public static String getSecondaryStoragePath() {
        return sSecondaryStoragePathCache.get(null);
    }

    public static boolean isInSecondaryStorage(String fullFilePath) {
        if (TextUtils.isEmpty(fullFilePath)) {
            return false;
        }
        // Without an SD-card root no path can be in secondary storage, so false is returned
        // instead of comparing against an empty root.
        String sdCardRootPath = getSecondaryStoragePath();
        if (TextUtils.isEmpty(sdCardRootPath)) {
            return false;
        }
        return BaseFileUtils.contains(sdCardRootPath, fullFilePath);
    }

    public static String getPathInSecondaryStorage(String relativePath) {
        return getFilePathUnder(getSecondaryStoragePath(), relativePath);
    }

    public static boolean hasExternalSDCard(Context context) {
        // This reads StorageManager directly rather than the cached volume list, and returns true
        // at the first mounted SD volume.
        List<StorageInfo> volumeInfoList = StorageManager.getInstance().getStorageInfos();
        boolean hasExternalSDCard = false;
        for (StorageInfo v : volumeInfoList) {
            if (v.isMounted() && v.isSd()) {
                hasExternalSDCard = true;
                break;
            }
        }
        return hasExternalSDCard;
    }

    /**
     * Get the cached storage infos, including the XSpace one if available.
     *
     * @return the List of storage info.
     */
    static List getVolumes() {
        return sVolumesCache.get(null);
    }

    public static List getMountedVolumePaths() {
        // Only mounted volumes with non-empty paths are kept, in cached order. Order matters
        // because getRelativePath uses the first root that contains the path.
        List<StorageInfo> storageInfos = getVolumes();
        List<String> volumePaths = new ArrayList<>(storageInfos.size());
        for (StorageInfo v : storageInfos) {
            if (v.isMounted() && !TextUtils.isEmpty(v.getPath())) {
                volumePaths.add(v.getPath());
            }
        }
        return volumePaths;
    }

    /**
     * 目前MediaStore支持的volume name只有internal、external、external_primary及UUID
     *
     * @param path 文件路径，可以为绝对路径也可以为相对路径。传相对路径，默认为main storage
     * @return media store volume name.
     */
    public static String getMediaStoreVolumeName(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String volumeName;
        // Paths outside the SD root, including relative paths, use MediaStore.VOLUME_EXTERNAL.
        if (!isInSecondaryStorage(path)) {
            volumeName = MediaStore.VOLUME_EXTERNAL;
        } else {
            // falls back to external if failed to get it
            volumeName = getVolumeName(path, true);
            if (volumeName == null) {
                volumeName = MediaStore.VOLUME_EXTERNAL;
            }
        }

        return volumeName;
    }

    /**
     * @param path fullFilePath or relativePath;
     * @return uuid of the volume, can be used in query/insert/delete of MediaStore.
     * It may not be a uuid in fact.
     */
    public static String getVolumeName(String path, boolean autoFixVolumeName) {
        List<StorageInfo> storageVolumes = getVolumes();
        for (StorageInfo v : storageVolumes) {
            // The first mounted volume whose path contains the given path supplies the name. With
            // no match, null is returned.
            if (v.isMounted() && !TextUtils.isEmpty(v.getPath()) && BaseFileUtils.contains(v.getPath(), path)) {
                String volumeUuid = v.getUUid();
                // auto fix the volume name
                if (autoFixVolumeName) {
                    // For example, "ABCD-1234" becomes "abcd-1234".
                    volumeUuid = normalizeUuid(volumeUuid);
                }
                // checkArgumentVolumeName throws IllegalArgumentException for a UUID with
                // characters outside hex digits and '-'. That exception passes out of this method.
                return checkArgumentVolumeName(volumeUuid);
            }
        }
        return null;
    }

    public static String normalizeUuid(String uuid) {
        return uuid != null ? uuid.toLowerCase(Locale.US) : null;
    }

    public static String checkArgumentVolumeName(String volumeName) {
        // Null or empty names give null. The three fixed MediaStore names pass unchanged.
        if (TextUtils.isEmpty(volumeName)) return null;
        if ("internal".equals(volumeName) || "external".equals(volumeName) ||
                "external_primary".equals(volumeName)) {
            return volumeName;
        }
        // Every character must be a hex digit or '-'. For example, "abcd-1234" passes, while
        // "sd_card" throws at '_'.
        for (int i = 0; i < volumeName.length(); i++) {
            char c = volumeName.charAt(i);
            if (('a' <= c) && (c <= 'f')) continue;
            if (('A' <= c) && (c <= 'F')) continue;
            if (('0' <= c) && (c <= '9')) continue;
            if (c == '-') continue;

            throw new IllegalArgumentException("Invalid volume name: "
                    + volumeName);
        }
        return volumeName;
    }

    public static String getRelativeFolder(String fullFilePath) {
        // Yields the parent folder relative to its volume, so for a file directly in a volume root
        // the result is KEY_FOR_EMPTY_RELATIVE_PATH.
        return getRelativePath(BaseFileUtils.getParentFolderPath(fullFilePath));
    }

    public static String getRelativePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Anything without a leading separator is taken as already relative and returned
        // unchanged.
        if (!isAbsolutePath(path)) {
            return path;
        }
        List<String> volumers = getMountedVolumePaths();
        for (String root : volumers) {
            if (BaseFileUtils.contains(root, path)) {
                // For example, root /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera/
                // give "/DCIM/Camera/", which the trimming below turns into "DCIM/Camera".
                if (root.length() < path.length()) {
                    String relativePath = path.substring(root.length());
                    int startIndex = 0;
                    if (relativePath.startsWith(File.separator)) {
                        startIndex = 1;
                    }
                    int endIndex = relativePath.length();
                    if (relativePath.endsWith(File.separator)) {
                        endIndex = relativePath.length() - 1;
                    }
                    // When only a single separator remains, startIndex 1 is not below endIndex 0,
                    // so the sentinel is returned as for the root itself.
                    if (startIndex < endIndex) {
                        return relativePath.substring(startIndex, endIndex);
                    }
                }
                // 当path为根目录地址时路径部分为空
                return KEY_FOR_EMPTY_RELATIVE_PATH;
            }
        }
        // Null means no mounted volume contains the path.
        return null;
    }

    /**
     * transform KEY_FOR_EMPTY_RELATIVE_PATH to '' to make operations uniform.
     *
     * @param relativePath 相对路径
     * @return the common form of relativePath
     */
    public static String ensureCommonRelativePath(String relativePath) {
        if (KEY_FOR_EMPTY_RELATIVE_PATH.equals(relativePath)) {
            return "";
        }
        // Null and the sentinel both become "", so callers can concatenate without checks.
        return relativePath == null ? "" : relativePath;
    }

    /**
     * 获取root下相对路径为relativePath的绝对路径
     *
     * @param root         根目录，可能为/storage/emulated/0等
     * @param relativePath 相对路径
     * @return root下相对路径为relativePath的绝对路径
     */
    public static String getFilePathUnder(String root, String relativePath) {
        if (root == null) {
            return null;
        }
        // A null relative path is treated as "", so the result is the root joined with nothing. A
        // null root returns null.
        return BaseFileUtils.concat(root, relativePath == null ? "" : relativePath);
    }

    private static StorageInfo getXSpaceStorageInfo() {
        if (XSpaceHelper.isXSpaceEnable()) {
            File xSpacePath = XSpaceHelper.getXSpacePath();
            // The XSpace path must exist and be readable. It is marked as XSpace and as mounted so
            // getMountedVolumePaths and getVolumeName include it.
            if (xSpacePath != null && xSpacePath.exists() && xSpacePath.canRead()) {
                StorageInfo storageInfo = new StorageInfo(xSpacePath.getAbsolutePath());
                storageInfo.setXspace(true);
                storageInfo.setMounted(true);
                return storageInfo;
            }
        }
        return null;
    }

    private static boolean isAbsolutePath(String path) {
        // Only a leading separator is checked, so "./x" or "x/y" count as relative.
        return !TextUtils.isEmpty(path) && path.startsWith(File.separator);
    }
}

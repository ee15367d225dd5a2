/*
 * Host part: Robolectric's external storage laid out as a device's. It is mounted, keeps one
 * directory for the whole process (the app caches its path, as it may on a device), and each app's
 * cache lies in Android/data/<package>/cache there.
 */
package com.miui.extraphoto.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

@Implements(Environment.class)
public class ShadowDeviceStorage extends ShadowEnvironment {
    private static File sRoot;

    @Implementation
    protected static synchronized File getExternalStorageDirectory() {
        if (sRoot == null) {
            try {
                sRoot = Files.createTempDirectory("device-storage").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            File root = sRoot;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
                    paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                } catch (IOException ignored) {
                }
            }));
        }
        return sRoot;
    }

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }

    @Implementation
    protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
        File cache = new File(getExternalStorageDirectory(), "Android/data/" + packageName + "/cache");
        cache.mkdirs();
        return new File[] {cache};
    }
}

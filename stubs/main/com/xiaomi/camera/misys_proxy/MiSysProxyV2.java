/*
 * Stand-in for the camera's MiSys file proxy (device service, not served by any registry): each
 * call works on the local file system, a file being the folder path plus the file name.
 */
package com.xiaomi.camera.misys_proxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MiSysProxyV2 {
    public static boolean IsExists(String dir, String name) {
        return new File(dir, name).exists();
    }

    public static boolean MiSysCreateFolder(String dir, String name) {
        return new File(dir, name).mkdir();
    }

    public static byte[] readFileByMemory(String dir, String name) {
        try {
            return Files.readAllBytes(new File(dir, name).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] MiSysReadBuffer(String dir, String name) {
        return readFileByMemory(dir, name);
    }

    public static boolean MiSysWriteBuffer(String dir, String name, byte[] data) {
        try {
            Files.write(new File(dir, name).toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFileByMemory(String srcDir, String srcName, String dstDir, String dstName) {
        byte[] data = readFileByMemory(srcDir, srcName);
        return data != null && MiSysWriteBuffer(dstDir, dstName, data);
    }

    public static boolean EraseFileOrDirectory(String dir, String name) {
        return erase(new File(dir, name));
    }

    private static boolean erase(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                erase(child);
            }
        }
        return file.delete();
    }
}

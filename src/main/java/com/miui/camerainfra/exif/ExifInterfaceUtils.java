package com.miui.camerainfra.exif;

import java.io.Closeable;
import java.io.IOException;

public class ExifInterfaceUtils {
    /**
     * True when cur begins with val. An empty val names no segment, so it matches nothing.
     */
    public static boolean startsWith(byte[] cur, byte[] val) {
        if (cur == null || val == null || val.length == 0 || cur.length < val.length) {
            return false;
        }
        for (int i = 0; i < val.length; i++) {
            if (cur[i] != val[i]) {
                return false;
            }
        }
        return true;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

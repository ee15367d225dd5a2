package com.miui.camerainfra.exif.limit;

import java.io.IOException;

/**
 * Total-length checks reject by throwing IOException. checkIfdLength reports through its result,
 * and setAttribute drops the value when it is false.
 */
public interface ILimitListener {
    /**
     * check jpeg or heif total attributes length
     * @param length
     * @throws IOException
     */
    void checkJpegHeifTotalLength(int length) throws IOException;

    void checkPngTotalLength(int length) throws IOException;

    void checkWebpTotalLength(int length) throws IOException;

    /**
     * check the length of an IFD entry value
     * @param tag
     * @param length
     * @return check result
     */
    boolean checkIfdLength(String tag, int length);
}

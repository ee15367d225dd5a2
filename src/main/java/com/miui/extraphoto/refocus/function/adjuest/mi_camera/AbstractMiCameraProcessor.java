/*
 * Base for camera refocus processors: an init returning a long, a processing call over native
 * addresses and a destroy call, plus a per-instance path string that subclasses set lazily.
 */
package com.miui.extraphoto.refocus.function.adjuest.mi_camera;

import com.miui.extraphoto.refocus.model.NativeImage;

public abstract class AbstractMiCameraProcessor {
    /**
     * Starts null; subclasses reach it only through the protected final accessors, which cannot be
     * overridden.
     */
    private String sJsonPath;

    protected final String getSJsonPath() {
        return sJsonPath;
    }

    protected final void setSJsonPath(String s) {
        sJsonPath = s;
    }

    public abstract long initWhenLaunch(int length, boolean isFullSource, int stride, int version, int oritation, NativeImage nativeImage);

    public abstract void processWithHandle(long addr0, long addr1, long addr2,
                                           int width, int height, int stride,
                                           int depthWidth, int depthHeight, int depthStride,
                                           long BMap, int focusX, int focusY,
                                           int bokehLevel, boolean needSr,boolean ueSsr, NativeImage nativeImage, NativeImage outImage);

    public abstract void destroyWhenClose(long addr);


}

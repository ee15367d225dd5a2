/*
 * Implements the camera refocus contract over static MiDualPhotoJni calls, making sure a JSON path
 * is recorded before native init runs.
 */
package com.miui.extraphoto.refocus.function.adjuest.mi_camera;

import com.miui.extraphoto.refocus.algorithm.MiDualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeImage;
import com.miui.extraphoto.refocus.utils.RefocusUtils;

public final class MiCameraBokehCompatProcessor extends AbstractMiCameraProcessor {

    @Override
    public long initWhenLaunch(int length, boolean isFullSource, int stride, int version, int oritation, NativeImage nativeImage) {
        // Sets the path at most once per instance; the stored path is not passed to any call in
        // this class.
        enSureJsonPath();
        // oritation and nativeImage are not forwarded.
        return MiDualPhotoJni.initMiCameraRefocus(length, isFullSource, stride, version);
    }

    @Override
    public void processWithHandle(long addr0, long addr1, long addr2, int width, int height, int stride, int depthWidth, int depthHeight, int depthStride, long BMap, int focusX, int focusY, int bokehLevel, boolean needSr, boolean ueSsr, NativeImage nativeImage, NativeImage outImage) {
        // Two literal 0L values fill the native slots after addr2; ueSsr, nativeImage and outImage
        // are not forwarded.
        MiDualPhotoJni.processMiCameraRefocusWidthHandle(addr0, addr1, addr2, 0L, 0L, width, height, stride, depthWidth, depthHeight, depthStride, BMap, focusX, focusY, bokehLevel, needSr);
    }
    @Override
    public void destroyWhenClose(long addr) {
        MiDualPhotoJni.releaseMiCameraRefocus(addr);
    }

    private final void enSureJsonPath() {
        // If RefocusUtils yields null, the field stays null and the lookup repeats on the next
        // init.
        if (getSJsonPath() == null) {
            setSJsonPath(RefocusUtils.getMiCameraDualBokehJsonPath());
        }
    }

}

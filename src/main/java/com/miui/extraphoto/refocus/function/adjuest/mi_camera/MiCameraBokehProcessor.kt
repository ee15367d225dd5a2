/*
 * Connects the base processor's launch, process and close lifecycle to MiCameraJni calls that work
 * on a native handle. initWhenLaunch first resolves the portrait bokeh JSON path once and caches
 * it in the shared sJsonPath field. It then creates a native handle sized to the image and the
 * optional depth map. processWithHandle passes that handle to the native side along with the focus
 * and rendering parameters, and destroyWhenClose frees it, so calls must run in the order init,
 * process, destroy.
 */
package com.miui.extraphoto.refocus.function.adjuest.mi_camera

import android.util.Log
import com.miui.extraphoto.refocus.algorithm.MiCameraJni
import com.miui.extraphoto.refocus.model.NativeImage
import com.miui.extraphoto.refocus.utils.RefocusUtils

class MiCameraBokehProcessor : AbstractMiCameraProcessor() {
    companion object {
        private val TAG = "MiCameraAlgoProcessor"
    }

    /**
     * With no depth image, this passes false for depth presence and zero for every depth
     * dimension.
     */
    override fun initWhenLaunch(
        mode: Int,
        flag: Boolean,
        width: Int,
        height: Int,
        rotation: Int,
        depth: NativeImage?
    ): Long {
        ensureJsonPath()
        return MiCameraJni.nativeInitWhenLaunch(
            sJsonPath!!,
            width,
            height,
            depth != null,
            depth?.width ?: 0,
            depth?.height ?: 0,
            (depth?.width ?: 0),
            rotation
        )
    }

    override fun processWithHandle(
        handle: Long,
        effectHandle: Long,
        bufferHandle: Long,
        focusX: Int,
        focusY: Int,
        elementCount: Int,
        elementSize: Int,
        disparityRotation: Int,
        orientation: Int,
        elementType: Long,
        forceFNumber: Int,
        useNewRefocusMode: Int,
        isShortExposure: Int,
        flag: Boolean,
        useGainmap: Boolean,
        lowResGainmap: NativeImage?,
        highResGainmap: NativeImage?
    ) {
        // Gainmaps that are absent reach native code as a pointer of -1L rather than as null.
        MiCameraJni.nativeProcessWithHandle(
            handle,
            effectHandle,
            bufferHandle,
            focusX,
            focusY,
            elementCount,
            elementSize,
            disparityRotation,
            orientation,
            elementType,
            forceFNumber,
            useNewRefocusMode,
            isShortExposure,
            useGainmap,
            lowResGainmap?.pointer ?: -1L,
            highResGainmap?.pointer ?: -1L
        )
    }

    override fun destroyWhenClose(handle: Long) {
        MiCameraJni.nativeDestroyWhenClose(handle)
    }

    /**
     * The path is looked up only while sJsonPath is null. Once it is set, every later launch
     * reuses it; if the lookup yields null, the next launch tries again.
     */
    private fun ensureJsonPath() {
        if (sJsonPath == null) {
            sJsonPath = RefocusUtils.getMiPortraitBokehJsonPath()
            Log.d(TAG, "path = $sJsonPath")
        }
    }
}

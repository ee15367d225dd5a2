/*
 * Passes a byte array to DualPhotoJni to create native data, keeping the returned handle and the
 * array's length; release hands that handle to releaseNativeData.
 */
package com.miui.extraphoto.refocus.model;

import com.miui.extraphoto.refocus.algorithm.DualPhotoJni;

public class NativeData {
    public final long pointer;
    public final int length;

    public NativeData(byte[] data) {
        length = data.length;
        pointer = DualPhotoJni.generateNativeData(data, length);
    }

    public void release() {
        DualPhotoJni.releaseNativeData(pointer);
    }
}

/*
 * Wraps a handle to a native image that DualPhotoJni creates from a Bitmap, from another
 * NativeImage or from YUV data, in normal or single-channel form, and records its width and
 * height. release passes the handle to releaseNativeImage at most once per instance.
 */
package com.miui.extraphoto.refocus.model;

import android.graphics.Bitmap;

import com.miui.extraphoto.refocus.algorithm.DualPhotoJni;

import java.util.concurrent.atomic.AtomicBoolean;

public class NativeImage {


    public final long pointer;

    public final int width;
    public final int height;

    /**
     * Only the first release call, from any thread, sees false and reaches releaseNativeImage;
     * later calls do nothing.
     */
    private AtomicBoolean released = new AtomicBoolean(false);

    public NativeImage(Bitmap bitmap, boolean singleChannel) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        if (singleChannel) {
            pointer = DualPhotoJni.generateSingleChannelNativeImage(bitmap, width, height);
        } else {
            pointer = DualPhotoJni.generateNativeImage(bitmap, width, height);
        }
    }

    /**
     * The new handle comes from allocSingleChannelNativeImage or allocNativeImage, given the
     * source handle; width and height are copied from the source object.
     */
    public NativeImage(NativeImage nativeImage, boolean singleChannel) {
        this.width = nativeImage.width;
        this.height = nativeImage.height;
        if (singleChannel) {
            this.pointer = DualPhotoJni.allocSingleChannelNativeImage(nativeImage.pointer);
        } else {
            this.pointer = DualPhotoJni.allocNativeImage(nativeImage.pointer);
        }
    }

    public NativeImage(YuvData yuvData) {
        width = yuvData.getWidth();
        height = yuvData.getHeight();
        pointer = DualPhotoJni.generateYuvNativeImage(yuvData.getYuvDataPointer(), width, height);
    }

    public void release() {
        if (!released.getAndSet(true)) {
            DualPhotoJni.releaseNativeImage(pointer);
        }
    }
}

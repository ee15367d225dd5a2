/*
 * JNI wrapper around one native auto-crop instance, plus static JPEG compress and bitmap lock
 * helpers. Init creates the native handle from a model directory and EXIF string, Detect runs
 * detection with that handle and returns its string result, and Release frees it. A handle of 0
 * means no instance exists, so calls must follow Init, Detect, Release. The static block loads the
 * native libraries, and the chip-specific pair depends on the platform check.
 */
package com.miui.extraphoto.autocrop;

import android.graphics.Bitmap;

import com.miui.extraphoto.common.utils.AlgoLogger;
import com.miui.extraphoto.common.utils.AutoCropAccessUtils;

import java.io.OutputStream;

public class AutoCropJni {
    /**
     * Native handle, where 0 means no instance is held.
     */
    private long mNativeObj = 0;

    private native String nativeDetect(Bitmap bitmap, long nativeObj, int originHeight, int originWidth, String exif);

    private native long nativeInit(String modelDir, String exif);

    private native boolean nativeRelease(long nativeObj);

    public native static boolean compress(Bitmap bitmap, OutputStream outputStream, int quality, ProgressHandler progressHandler);
    public native static boolean concurrentCompress(Bitmap bitmap, long nativeImage, int[] rect, OutputStream outputStream, int quality, ProgressHandler progressHandler);

    public boolean Init(String modelDir, String exif) {
        // Returns false if a handle already exists, the same result as a failed native init, so a
        // second Init without Release cannot be told apart from failure.
        if (this.mNativeObj != 0) {
            return false;
        }
        AlgoLogger.INSTANCE.startLog("AutoCrop_Init", "nativeinit");
        long nativeObj = nativeInit(modelDir, exif);
        // The handle is stored even when it is 0, and the return value reports whether creation
        // succeeded.
        this.mNativeObj = nativeObj;
        AlgoLogger.INSTANCE.endLog("AutoCrop_Init", "nativeinit");
        return nativeObj != 0;
    }

    public String Detect(Bitmap bitmap, int originHeight, int originWidth, String exif) {
        AlgoLogger.INSTANCE.startLog("AutoCrop_Detect", "nativeDetect");
        String result = nativeDetect(bitmap, this.mNativeObj, originHeight, originWidth, exif);
        AlgoLogger.INSTANCE.endLog("AutoCrop_Detect", "nativeDetect");
        return result;
    }

    public boolean Release() {
        boolean released = true;
        if (this.mNativeObj != 0) {
            AlgoLogger.INSTANCE.startLog("AutoCrop_Release", "nativeRelease");
            released = nativeRelease(this.mNativeObj);
            AlgoLogger.INSTANCE.endLog("AutoCrop_Release", "nativeRelease");
        }
        // The handle is cleared only on a successful release. After a failed release the old
        // handle stays, and later Init calls return false.
        if (released) {
            this.mNativeObj = 0;
        }
        return released;
    }


    public static native long LockBitmap(Bitmap bitmap);

    public static native void UnlockBitmap(Bitmap bitmap);

    static {
        // Libraries load in this order when the class is first used. A missing library throws
        // UnsatisfiedLinkError at that point.
        System.loadLibrary("auto_crop_c++_shared");
        System.loadLibrary("MNN");
        System.loadLibrary("mialgo_ai_vision");
        // AutoCropAccessUtils.isMTK() selects the mtk utility and auto-crop libraries, and
        // otherwise the extraphoto and qcom ones.
        if (AutoCropAccessUtils.isMTK()) {
            System.loadLibrary("mialgo_utils_mtk");
            System.loadLibrary("mialgo_autocrop_mtk");
        } else {
            System.loadLibrary("mialgo_utils_extraphoto");
            System.loadLibrary("mialgo_autocrop_qcom");
        }
        System.loadLibrary("autocrop");
    }
}

/*
 * Renders a relighting effect through the native brain relighting engine, lit from the image
 * centre over a blurred copy of the origin. initProcessor creates the native handle and a cached
 * preview blur image. After that, enableRelightingEffect draws into the context's effect image
 * each time it is called. doSave rebuilds everything at save quality with a temporary handle, and
 * release frees the handle and the cached blur image. Subclasses change only how the blur image
 * and the depth data are produced.
 */
package com.miui.extraphoto.refocus.core.relighting;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.manager.MiDualPhotoJni;
import com.miui.extraphoto.refocus.model.NativeData;
import com.miui.extraphoto.refocus.model.NativeImage;

class MiBrainRelightingProcessor implements RelightingProcessor {
    private static final String TAG = "MiBrainRelighting";
    /**
     * Native handle, where 0 means none is held; release and doSave check this before freeing.
     */
    private long mRelightingHandle;
    /**
     * Preview-quality blur image, built lazily once and reused until release clears it.
     */
    private NativeImage mBlurImage = null;
    /**
     * Passed to the native init call; the getters below do not read it.
     */
    private final int[] mFacePoint = new int[4];
    private final int[] mPointCache = new int[2];
    private static final float RANGE = 0.1f;

    @Override
    public boolean supportAdjustLightSource() {
        return false;
    }

    @Override
    public boolean initProcessor(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        NativeImage originImage = nativeContext.getOriginImage();
        // The handle is built from getDepthData, so a subclass that transforms depth data changes
        // the engine input here.
        mRelightingHandle = MiDualPhotoJni.initBrainRelightingEffect(
                photoInfoProvider.getDepthDataDegree(), originImage.pointer,
                getDepthData(nativeContext).pointer, getDepthData(nativeContext).length, mFacePoint);
        // Builds the blur image only if none is cached yet.
        initBlurImage(photoInfoProvider, nativeContext);
        return true;
    }

    @Override
    public void changeToDefault(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        // Makes sure a blur image exists, then passes it to the native copy first and the effect
        // image second.
        initBlurImage(photoInfoProvider, nativeContext);
        DualPhotoJni.copyImage(mBlurImage.pointer, nativeContext.getEffectImage().pointer);
    }

    /**
     * Does nothing, which matches supportAdjustLightSource returning false: the light stays at the
     * image centre.
     */
    @Override
    public void setLightSource(PhotoInfoProvider photoInfoProvider, int x, int y) {
    }

    @Override
    public void enableRelightingEffect(int effectType, DualPhotoNativeContext nativeContext) {
        NativeImage mOriginImage = nativeContext.getOriginImage();
        // Puts the light at the image centre; for example, a 4000x3000 origin gives (2000, 1500).
        MiDualPhotoJni.setBrainRelightingLightSource(mRelightingHandle,
                mOriginImage.width / 2, mOriginImage.height / 2, mOriginImage.width, mOriginImage.height);
        // A missing blur image is passed as pointer 0, and the result is written into the
        // context's effect image.
        MiDualPhotoJni.enableBrainRelightingEffect(mRelightingHandle, effectType, mBlurImage == null ? 0 : mBlurImage.pointer,
                nativeContext.getEffectImage().pointer, mOriginImage.pointer,
                getDepthData(nativeContext).pointer, getDepthData(nativeContext).length, mPointCache);
    }

    @Override
    public void doSave(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext, int effectType) {
        NativeImage srcImage = nativeContext.getOriginImage();
        // Built with isPreview false, so it is separate from the cached preview image; it is
        // released at the end of this method.
        NativeImage blurImage = getBlurImage(false, photoInfoProvider, nativeContext);
        // Frees the preview handle first so only the save handle is live. mRelightingHandle then
        // stays 0 until initProcessor runs again.
        if (mRelightingHandle != 0) {
            MiDualPhotoJni.releaseBrainRelightingHandle(mRelightingHandle);
            mRelightingHandle = 0;
        }

        long handle = MiDualPhotoJni.initBrainRelightingEffect(
                photoInfoProvider.getDepthDataDegree(),
                srcImage.pointer,
                getDepthData(nativeContext).pointer,
                getDepthData(nativeContext).length, mFacePoint);

        MiDualPhotoJni.setBrainRelightingLightSource(handle, srcImage.width / 2,
                srcImage.height / 2, srcImage.width, srcImage.height);

        MiDualPhotoJni.enableBrainRelightingEffect(handle, effectType,
                blurImage.pointer, nativeContext.getEffectImage().pointer,
                nativeContext.getOriginImage().pointer,
                getDepthData(nativeContext).pointer, getDepthData(nativeContext).length, mPointCache);

        // The save handle and the save blur image are temporary and are freed here, after
        // rendering.
        MiDualPhotoJni.releaseBrainRelightingHandle(handle);
        blurImage.release();
    }

    @Override
    public void release() {
        if (mRelightingHandle != 0) {
            MiDualPhotoJni.releaseBrainRelightingHandle(mRelightingHandle);
            mRelightingHandle = 0;
        }

        if (mBlurImage != null) {
            mBlurImage.release();
            mBlurImage = null;
        }
    }

    @Override
    public int getFaceX() {
        return 0;
    }

    @Override
    public int getFaceY() {
        return 0;
    }

    @Override
    public int getLightingSourceX() {
        return 0;
    }

    @Override
    public int getLightingSourceY() {
        return 0;
    }

    @Override
    public int getInitResult() {
        return 0;
    }

    /**
     * Lazy: a later call keeps the existing image, so a changed focus point or blur level is not
     * picked up until release clears the cache.
     */
    private void initBlurImage(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        if (mBlurImage == null) {
            mBlurImage = getBlurImage(true, photoInfoProvider, nativeContext);
        }
    }

    /**
     * Allocates a new NativeImage from the origin image and fills it through the camera refocus
     * call. The caller owns the result and must release it.
     */
    protected NativeImage getBlurImage(boolean isPreview, PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        NativeImage originImage = nativeContext.getOriginImage();
        NativeImage blurImage = new NativeImage(originImage);
        MiDualPhotoJni.processMiCameraRefocus(photoInfoProvider.getProfile(), isPreview, blurImage.width, blurImage.height,
                blurImage.pointer, originImage.pointer, 0, 0,
                nativeContext.getCurrentFocusPointX(), nativeContext.getCurrentFocusPointY(),
                photoInfoProvider.getAfCode(), photoInfoProvider.getBlurLevel(),
                photoInfoProvider.getISO(), photoInfoProvider.getTOF(), nativeContext.getDepthData().pointer,
                nativeContext.getDepthData().length);
        return blurImage;
    }

    /**
     * Hook for the depth data given to the relighting engine; the base returns the context's data
     * unchanged.
     */
    protected NativeData getDepthData(DualPhotoNativeContext nativeContext) {
        return nativeContext.getDepthData();
    }
}

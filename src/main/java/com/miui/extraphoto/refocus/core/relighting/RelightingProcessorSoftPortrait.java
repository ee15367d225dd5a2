/*
 * Relighting back end that works directly on the original image, with no blurred layer. 0 is
 * passed wherever the portrait variant passes a blur image. Depth data is always fetched through
 * the overridable getDepthData, so subclasses can substitute processed depth. Resetting to default
 * copies the origin image into the effect image, and saving sets the light source and then renders
 * straight into the effect image.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.graphics.Bitmap;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.model.NativeData;
import com.miui.extraphoto.refocus.model.NativeImage;

public class RelightingProcessorSoftPortrait extends ArcSoftRelightingProcessor {
    @Override
    public boolean initProcessor(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        // Fetched through the hook so that a subclass's replacement depth data reaches the native
        // init.
        NativeData depthData = getDepthData(nativeContext);
        Bitmap bitmap = photoInfoProvider.decodeOriginBitmap(null);
        NativeImage wrappedImage = new NativeImage(bitmap);
        bitmap.recycle();

        // The 0 stands in for the blur image pointer; mFacePoint is filled by the call.
        mRelightingHandle = DualPhotoJni.initRelightingEffect(photoInfoProvider.getDepthDataDegree(), 0, wrappedImage.pointer, depthData.pointer,
                depthData.length, mFacePoint);
        wrappedImage.release();

        // Success only when the first face-point element equals RESULT_OK.
        return mFacePoint[0] == RESULT_OK;
    }

    @Override
    public void changeToDefault(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        // The default state is simply the unmodified origin image copied into the effect image.
        DualPhotoJni.copyImage(nativeContext.getOriginImage().pointer, nativeContext.getEffectImage().pointer);
    }

    @Override
    public void enableRelightingEffect(int relightingIndex, DualPhotoNativeContext nativeContext) {
        NativeData depthData = getDepthData(nativeContext);
        DualPhotoJni.enableRelightingEffect(mRelightingHandle, relightingIndex, 0, nativeContext.getEffectImage().pointer, nativeContext.getOriginImage().pointer,
                depthData.pointer, depthData.length, mLightingSource);
    }

    @Override
    public void doSave(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext, int relightingIndex) {
        // Unlike the portrait variant, saving renders no separate copy: it updates the light
        // source with the original size and applies the effect in place.
        DualPhotoJni.setRelightingLightSource(mRelightingHandle, mLightingSource[0], mLightingSource[1], photoInfoProvider.getOriginBitmapWidth(),
                photoInfoProvider.getOriginBitmapHeight());
        NativeData depthData = getDepthData(nativeContext);
        DualPhotoJni.enableRelightingEffect(mRelightingHandle, relightingIndex, 0, nativeContext.getEffectImage().pointer, nativeContext.getOriginImage().pointer
                , depthData.pointer, depthData.length, mLightingSource);
    }

    @Override
    public void onRelease() {
    }

    /**
     * Subclass hook; by default it returns the context's own depth data.
     */
    protected NativeData getDepthData(DualPhotoNativeContext nativeContext) {
        return nativeContext.getDepthData();
    }
}

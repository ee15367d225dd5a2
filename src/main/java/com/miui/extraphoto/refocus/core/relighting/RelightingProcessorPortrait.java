/*
 * Relighting back end that lays the light over a depth-blurred version of the photo. Call
 * initProcessor first: it blurs a temporary copy of the decoded original, creates the native
 * relighting handle, and on success caches a blurred image built from the native context.
 * enableRelightingEffect and changeToDefault then reuse that cache. doSave renders its own freshly
 * blurred copy of the original instead. onRelease frees the cache.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.graphics.Bitmap;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.model.NativeImage;

class RelightingProcessorPortrait extends ArcSoftRelightingProcessor {

    /**
     * Cached refocused image, built lazily by initBlurImage and freed in onRelease. While it is
     * null, enableRelightingEffect passes 0 in its place.
     */
    private NativeImage mBlurImage = null;

    @Override
    public boolean initProcessor(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        // The decoded bitmap is recycled as soon as it has been wrapped, so only the NativeImage
        // is used afterwards.
        Bitmap bitmap = photoInfoProvider.decodeOriginBitmap(null);
        NativeImage wrappedImage = new NativeImage(bitmap);
        bitmap.recycle();
        // A second image shaped like the wrapped original, which receives the refocus output.
        NativeImage blurImage = new NativeImage(wrappedImage);

        // Renders the photo's stored focus point, blur, shine and filter settings into blurImage,
        // using the context's depth data.
        DualPhotoJni.processRefocus(blurImage.pointer, wrappedImage.pointer, photoInfoProvider.getFocusX(),
                photoInfoProvider.getFocusY(), photoInfoProvider.getBlurLevel(), photoInfoProvider.getShineLevel(),
                photoInfoProvider.getShineThreshold(), photoInfoProvider.getFilterId(), nativeContext.getDepthData().pointer,
                nativeContext.getDepthData().length, 0, 0);

        // The native call fills mFacePoint, and its first element doubles as the status that is
        // tested below.
        mRelightingHandle = DualPhotoJni.initRelightingEffect(photoInfoProvider.getDepthDataDegree(), blurImage.pointer, wrappedImage.pointer,
                nativeContext.getDepthData().pointer, nativeContext.getDepthData().length, mFacePoint);

        // Both temporaries are released before the status check, so they are freed whether
        // initialisation succeeds or fails.
        blurImage.release();
        wrappedImage.release();

        // The cached blurred image is built only on success, which is why a failed init leaves
        // mBlurImage null.
        if (mFacePoint[0] == RESULT_OK) {
            initBlurImage(photoInfoProvider, nativeContext);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void changeToDefault(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        // Rebuilds the cache if onRelease cleared it, then copies the blurred image into the
        // effect image, giving the refocused photo with no light added.
        initBlurImage(photoInfoProvider, nativeContext);
        DualPhotoJni.copyImage(mBlurImage.pointer, nativeContext.getEffectImage().pointer);
    }

    @Override
    public void enableRelightingEffect(int relightingIndex, DualPhotoNativeContext nativeContext) {
        // Passes the inherited light-source array along with the images, so the current light
        // position feeds into the effect.
        DualPhotoJni.enableRelightingEffect(mRelightingHandle, relightingIndex, mBlurImage == null ? 0 : mBlurImage.pointer, nativeContext.getEffectImage().pointer,
                nativeContext.getOriginImage().pointer, nativeContext.getDepthData().pointer, nativeContext.getDepthData().length, mLightingSource);
    }

    @Override
    public void doSave(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext, int relightingIndex) {
        // Saving refocuses a fresh copy of the origin image at the photo's stored focus and blur
        // level, not at the context's current focus point that the cache uses.
        NativeImage wrappedImage = new NativeImage(nativeContext.getOriginImage());
        DualPhotoJni.processRefocus(wrappedImage.pointer, nativeContext.getOriginImage().pointer, photoInfoProvider.getFocusX(),
                photoInfoProvider.getFocusY(), photoInfoProvider.getBlurLevel(), photoInfoProvider.getShineLevel(),
                photoInfoProvider.getShineThreshold(), photoInfoProvider.getFilterId(), nativeContext.getDepthData().pointer,
                nativeContext.getDepthData().length, 0, 0);

        // The light source is set together with the original bitmap's width and height before the
        // effect is applied.
        DualPhotoJni.setRelightingLightSource(mRelightingHandle, mLightingSource[0], mLightingSource[1], photoInfoProvider.getOriginBitmapWidth(),
                photoInfoProvider.getOriginBitmapHeight());

        DualPhotoJni.enableRelightingEffect(mRelightingHandle, relightingIndex, wrappedImage.pointer, nativeContext.getEffectImage().pointer,
                nativeContext.getOriginImage().pointer, nativeContext.getDepthData().pointer, nativeContext.getDepthData().length, mLightingSource);
        // The temporary copy is freed once the effect has been rendered into the effect image.
        wrappedImage.release();
    }

    @Override
    public void onRelease() {
        // The null check makes repeated releases harmless, and clearing the field lets
        // initBlurImage rebuild the cache later.
        if (mBlurImage != null) {
            mBlurImage.release();
            mBlurImage = null;
        }
    }

    private void initBlurImage(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        // Built only once: later focus or blur changes in the context do not refresh it until
        // onRelease clears the field. Focus and blur come from the native context, while shine and
        // filter come from the photo info.
        if (mBlurImage == null) {
            mBlurImage = new NativeImage(nativeContext.getEffectImage());
            DualPhotoJni.processRefocus(mBlurImage.pointer, nativeContext.getOriginImage().pointer, nativeContext.getCurrentFocusPointX(),
                    nativeContext.getCurrentFocusPointY(), nativeContext.getBlurLevel(), photoInfoProvider.getShineLevel(),
                    photoInfoProvider.getShineThreshold(), photoInfoProvider.getFilterId(), nativeContext.getDepthData().pointer,
                    nativeContext.getDepthData().length, 0, 0);
        }
    }

}

/*
 * A variant of the soft portrait back end for photos whose depth data must be decoded first. Init
 * copies the context's depth data, runs processMiRawDepth on the copy, and only then calls the
 * parent init. Through the getDepthData override, every parent call uses that processed copy,
 * which is released in onRelease.
 */
package com.miui.extraphoto.refocus.core.relighting;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.model.NativeData;

public class RelightingProcessorSoftEncrypted extends RelightingProcessorSoftPortrait {
    private NativeData mDepthData;

    @Override
    public boolean initProcessor(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext) {
        // This must run before super.initProcessor, because the parent reads depth through
        // getDepthData, which returns this field.
        mDepthData = new NativeData(nativeContext.getDepthData());
        DualPhotoJni.processMiRawDepth(mDepthData.pointer);
        return super.initProcessor(photoInfoProvider, nativeContext);
    }

    @Override
    public void onRelease() {
        // The parent's cleanup runs first, then the private depth copy is released.
        super.onRelease();

        if (mDepthData != null) {
            mDepthData.release();
            mDepthData = null;
        }
    }

    @Override
    protected NativeData getDepthData(DualPhotoNativeContext nativeContext) {
        // Null before initProcessor and after onRelease.
        return mDepthData;
    }

}

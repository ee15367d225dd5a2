/*
 * Base class for the refocus adjust processors. extractInitData runs the subclass's
 * onExtractInitData and then marks the instance as holding data, which isHasData reports. Each
 * subclass turns a RefocusData selection index into display text and into a native refocus call.
 * prepareForExport and processRefocusOnSave serve the full-size save path, and findIndex is the
 * shared linear lookup.
 */
package com.miui.extraphoto.refocus.function.adjuest.processor;

import com.miui.extraphoto.refocus.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.IPhotoInfoProvider;
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData;
import com.miui.extraphoto.refocus.model.NativeImage;

public abstract class AbstractAdjustProcessor {
    protected DualPhotoNativeContext mDualPhotoNativeContext;
    protected IPhotoInfoProvider mPhotoInfoProvider;

    private boolean mHasData = false;

    public AbstractAdjustProcessor(DualPhotoNativeContext dualPhotoNativeContext, IPhotoInfoProvider photoInfoProvider) {
        mDualPhotoNativeContext = dualPhotoNativeContext;
        mPhotoInfoProvider = photoInfoProvider;
    }


    public abstract String getDisplayText(int index);

    protected abstract void onExtractInitData(RefocusData refocusData);

    /**
     * The flag is set only after onExtractInitData returns, so if that call throws, isHasData
     * stays false.
     */
    public final void extractInitData(RefocusData refocusData) {
        onExtractInitData(refocusData);
        mHasData = true;
    }

    public abstract String generateStaticString(RefocusData refocusData);

    public boolean isHasData() {
        return mHasData;
    }

    /**
     * Does nothing here; a subclass that holds a native handle overrides it to free the handle.
     */
    public void release() {

    }

    public abstract void prepareForExport(RefocusData refocusData);

    public abstract void processRefocus(NativeImage resultBitmap, NativeImage scaledBitmap, RefocusData refocusData);

    //only when save
    public abstract void processRefocusOnSave(NativeImage resultBitmap, NativeImage originBitmap, RefocusData refocusData);

    /**
     * Returns the first matching position, or -1 when val is absent or candidates is empty.
     * Callers in these processors fall back to index 0 on -1.
     */
    static int findIndex(int[] candidates, int val) {
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] == val) return i;
        }
        return -1;
    }

    public abstract boolean isRefocusOff(RefocusData refocusData);
}

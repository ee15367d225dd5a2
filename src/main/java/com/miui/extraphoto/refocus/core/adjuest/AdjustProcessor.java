/*
 * Base for the per-algorithm bokeh processors that AdjustOperatingFragment drives. Subclasses
 * supply the initial slider data, preview and save rendering into native images, the rescaling
 * done before export, and the label strings. extractInitData is the final entry point: it lets the
 * subclass fill the data and then sets the flag that isHasData reports.
 */
package com.miui.extraphoto.refocus.core.adjuest;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.model.NativeImage;

abstract class AdjustProcessor {
    private boolean mHasData = false;
    protected PhotoInfoProvider mPhotoInfoProvider;
    protected DualPhotoNativeContext mDualPhotoNativeContext;

    public AdjustProcessor(DualPhotoNativeContext dualPhotoNativeContext, PhotoInfoProvider photoInfoProvider) {
        this.mDualPhotoNativeContext = dualPhotoNativeContext;
        this.mPhotoInfoProvider = photoInfoProvider;
    }

    protected abstract void onExtractInitData(AdjustOperatingFragment.RefocusData refocusData);

    protected abstract void prepareForExport(AdjustOperatingFragment.RefocusData refocusData);

    public final void extractInitData(AdjustOperatingFragment.RefocusData refocusData) {
        onExtractInitData(refocusData);
        mHasData = true;
    }

    public abstract void processRefocus(NativeImage effectImage, NativeImage originImage, AdjustOperatingFragment.RefocusData refocusData);

    public abstract void processRefocusOnSave(NativeImage effectImage, NativeImage originImage, AdjustOperatingFragment.RefocusData refocusData);

    public abstract String getDisplayText(int currentIndex);

    public abstract String generateStaticString(AdjustOperatingFragment.RefocusData refocusData);

    /**
     * Linear search that returns the first matching position or -1, e.g. [10, 20, 20] with target
     * 20 gives 1; callers must handle -1.
     */
    static int findIndex(int[] array, int target) {
        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == target) {
                index = i;
                break;
            }
        }
        return index;
    }

    public boolean isHasData() {
        return mHasData;
    }

    /**
     * Does nothing by default; the fragment calls it on the render thread when destroyed.
     */
    public void release() {

    }
}

/*
 * Shared base for relighting processors that hold a native relighting handle and read face and
 * light-source values from int arrays. Subclasses add their own cleanup in onRelease, which runs
 * after the handle is freed.
 */
package com.miui.extraphoto.refocus.core.relighting;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;

abstract class ArcSoftRelightingProcessor implements RelightingProcessor {

    /**
     * Index 0 holds the init result, and indices 1 and 2 hold the face x and y; index 3 is not
     * read here.
     */
    protected int[] mFacePoint = new int[4];
    protected int[] mLightingSource = new int[2];
    protected long mRelightingHandle = 0;

    @Override
    public boolean supportAdjustLightSource() {
        return true;
    }

    @Override
    public void setLightSource(PhotoInfoProvider photoInfoProvider, int x, int y) {
        DualPhotoJni.setRelightingLightSource(mRelightingHandle, x, y, photoInfoProvider.getOriginBitmapWidth(), photoInfoProvider.getOriginBitmapHeight());
    }

    @Override
    public int getFaceX() {
        return mFacePoint[1];
    }

    @Override
    public int getFaceY() {
        return mFacePoint[2];
    }

    @Override
    public int getLightingSourceX() {
        return mLightingSource[0];
    }

    @Override
    public int getLightingSourceY() {
        return mLightingSource[1];
    }

    @Override
    public int getInitResult() {
        return mFacePoint[0];
    }

    @Override
    public final void release() {
        if (mRelightingHandle != 0) {
            DualPhotoJni.releaseRelightingHandle(mRelightingHandle);
            mRelightingHandle = 0;
        }
        onRelease();
    }

    protected abstract void onRelease();
}

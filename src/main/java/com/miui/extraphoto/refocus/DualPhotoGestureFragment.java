/*
 * Base fragment that receives its collaborators through attach calls. Only the coordinate provider
 * and the operating fragment are stored, for subclasses to use. The other three attach methods
 * ignore their arguments here.
 */
package com.miui.extraphoto.refocus;

import android.app.Fragment;

import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;

public abstract class DualPhotoGestureFragment<T extends DualPhotoOperatingFragment> extends Fragment implements MetaDataProviderAttachable {
    protected CoordinateProvider mCoordinateProvider;
    protected T mOperatingFragment;

    /**
     * Does nothing in this class, so a subclass must override it to keep the provider.
     */
    public void attachPhotoInfoProvider(PhotoInfoProvider photoInfoProvider) {
    }

    public void attachDisplay(IDisplay display) {
    }

    public void attachDualPhotoNativeContext(DualPhotoNativeContext nativeContext) {
    }

    public void attachCoordinateProvider(CoordinateProvider coordinateProvider) {
        mCoordinateProvider = coordinateProvider;
    }

    public void attachOperatingFragment(DualPhotoOperatingFragment operatingFragment) {
        // The cast to T is unchecked, so a fragment of the wrong subtype is not rejected here.
        mOperatingFragment = (T) operatingFragment;
    }
}

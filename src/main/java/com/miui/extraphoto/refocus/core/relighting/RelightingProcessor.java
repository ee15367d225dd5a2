/*
 * Declares the contract shared by the relighting back ends. Each back end is initialised once
 * against a photo and its native context, then applies or resets the effect and saves it. The
 * light-source methods exist only for back ends that report support for moving the light.
 */
package com.miui.extraphoto.refocus.core.relighting;

import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;

interface RelightingProcessor {
    /**
     * Implementations compare the first element of their face-point array with this value to
     * decide whether initialisation succeeded.
     */
    public static final int RESULT_OK = 0;
    public static final float RELIGHTING_ADJUST_RATIO = 0.7F;

    public boolean initProcessor(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext);

    public int getInitResult();

    public int getFaceX();

    public int getFaceY();

    public void changeToDefault(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext);

    public void enableRelightingEffect(int relightingIndex, DualPhotoNativeContext nativeContext);

    public boolean supportAdjustLightSource();

    public int getLightingSourceX();

    public int getLightingSourceY();

    public void setLightSource(PhotoInfoProvider photoInfoProvider, int x, int y);

    /**
     * Writes the final relit result into the context's effect image, using the given relighting
     * index.
     */
    public void doSave(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext nativeContext, int relightingIndex);

    public void release();
}

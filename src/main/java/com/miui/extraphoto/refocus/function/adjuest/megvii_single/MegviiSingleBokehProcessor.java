/*
 * Adapts MegviiSingleBokehJni to the shared processor contract, passing every argument of each
 * call through unchanged and in order, so unlike the compat variant the front-camera flag, mask,
 * ratio and cutout arguments all reach native code.
 */
package com.miui.extraphoto.refocus.function.adjuest.megvii_single;

import com.miui.extraphoto.refocus.algorithm.MegviiSingleBokehJni;

public final class MegviiSingleBokehProcessor extends AbstractMegviiSingleJniProcessor{
    @Override
    public long init() {
        return MegviiSingleBokehJni.INSTANCE.init();
    }

    @Override
    public void setImage(long handle, long originalImageAddress, long output, int width, int height, int orientation, boolean isFrontCamera, long mask, int ratioWidth, int ratioHeight) {
        // Arguments cross in declaration order; since most are same-typed longs and ints, a
        // reordering in the contract would still compile and must be mirrored here by hand.
        MegviiSingleBokehJni.INSTANCE.setImage(handle,originalImageAddress,output, width, height, orientation, isFrontCamera, mask, ratioWidth, ratioHeight);
    }

    @Override
    public void process(long handle, long alphaPtr, int bokehLevel, int aperture, int focusMode, float opacityFactor, boolean needCutout, long bokehMask, int width, int height) {
        MegviiSingleBokehJni.INSTANCE.process(handle, alphaPtr, bokehLevel, aperture, focusMode, opacityFactor, needCutout, bokehMask, width, height);
    }

    @Override
    public void release(long handle) {
        MegviiSingleBokehJni.INSTANCE.release(handle);
    }
}

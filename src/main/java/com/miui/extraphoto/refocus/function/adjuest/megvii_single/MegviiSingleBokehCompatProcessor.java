/*
 * Adapts MegviiSingleRefocusJni to the shared processor contract by forwarding each call with its
 * handle to the matching native method.
 */
package com.miui.extraphoto.refocus.function.adjuest.megvii_single;

import com.miui.extraphoto.refocus.algorithm.MegviiSingleRefocusJni;

public final class MegviiSingleBokehCompatProcessor extends AbstractMegviiSingleJniProcessor {
    @Override
    public long init() {
        return MegviiSingleRefocusJni.INSTANCE.init();
    }

    @Override
    public void setImage(long handle, long originalImageAddress, long output, int width, int height, int orientation, boolean isFrontCamera, long mask, int ratioWidth, int ratioHeight) {

        // Only the first six arguments reach native code; isFrontCamera, mask, ratioWidth and
        // ratioHeight have no effect here.
        MegviiSingleRefocusJni.INSTANCE.setImage(handle, originalImageAddress, output, width, height, orientation);
    }

    @Override
    public void process(long handle, long alphaPtr, int bokehLevel, int aperture, int focusMode, float opacityFactor, boolean needCutout, long bokehMask, int width, int height) {
        // needCutout, bokehMask, width and height are dropped, so the result depends only on the
        // first six arguments.
        MegviiSingleRefocusJni.INSTANCE.process(handle, alphaPtr, bokehLevel, aperture, focusMode, opacityFactor);
    }

    @Override
    public void release(long handle) {
        MegviiSingleRefocusJni.INSTANCE.release(handle);
    }
}

/*
 * Defines a native-backed bokeh processor contract: init yields a long, and setImage, process and
 * release each take such a long handle first, so implementations can be swapped behind this type.
 */
package com.miui.extraphoto.refocus.function.adjuest.megvii_single;

public abstract class AbstractMegviiSingleJniProcessor {
    public abstract long init();

    public abstract void setImage(long handle, long originalImageAddress, long output, int width, int height, int orientation, boolean isFrontCamera, long mask, int ratioWidth, int ratioHeight);

    public abstract void process(long handle, long alphaPtr, int bokehLevel, int aperture, int focusMode, float opacityFactor, boolean needCutout, long bokehMask, int width, int height);

    public abstract void release(long handle);
}

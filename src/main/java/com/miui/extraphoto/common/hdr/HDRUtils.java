/*
 * Gates gainmap use on the platform level and copies gainmap metadata between Gainmap objects.
 */
package com.miui.extraphoto.common.hdr;

import android.graphics.Gainmap;
import android.os.Build;

public abstract class HDRUtils {
    /**
     * Bitmap gainmaps came with Android 14.
     */
    public static boolean supportGainmapApi() {
        // The Gainmap class only exists from API 34, so callers check this before touching any
        // Gainmap method.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * Copies every parameter but the contents from one gainmap to another.
     */
    public static void copyGainmapParams(Gainmap from, Gainmap to) {
        // A null on either side makes the copy a no-op.
        if (from == null || to == null) {
            return;
        }
        // Each getter returns three values, one per colour channel, which go to the setters in the
        // same order.
        float[] ratioMin = from.getRatioMin();
        float[] ratioMax = from.getRatioMax();
        float[] gamma = from.getGamma();
        float[] epsilonSdr = from.getEpsilonSdr();
        float[] epsilonHdr = from.getEpsilonHdr();
        to.setRatioMin(ratioMin[0], ratioMin[1], ratioMin[2]);
        to.setRatioMax(ratioMax[0], ratioMax[1], ratioMax[2]);
        to.setGamma(gamma[0], gamma[1], gamma[2]);
        to.setEpsilonSdr(epsilonSdr[0], epsilonSdr[1], epsilonSdr[2]);
        to.setEpsilonHdr(epsilonHdr[0], epsilonHdr[1], epsilonHdr[2]);
        to.setDisplayRatioForFullHdr(from.getDisplayRatioForFullHdr());
        to.setMinDisplayRatioForHdrTransition(from.getMinDisplayRatioForHdrTransition());
    }
}

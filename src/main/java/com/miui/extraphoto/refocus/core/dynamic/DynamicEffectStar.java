/*
 * Maps a playback progress to an integer blur level size along a four-segment curve. Each quarter
 * of progress is rescaled with progressInRange and passed to valueByProgress with two anchors run
 * through paramWithCoefficient: 45 to 100, 100 to 52.5, 52.5 to 90, then 90 back to 45.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import com.miui.extraphoto.common.utils.MathUtils;

public class DynamicEffectStar extends DynamicEffectBasic {
    @Override
    public int getBlurLevelSizeByProgress(float progress) {
        // Boundaries at 0.25, 0.5 and 0.75 take the earlier branch. A value above 1 matches no
        // branch and is rounded unchanged.
        if (progress <= 0.25f) {
            progress = MathUtils.progressInRange(progress, 0, 0.25f);
            progress = MathUtils.valueByProgress(progress, paramWithCoefficient(45), paramWithCoefficient(100));
        } else if (progress >= 0.25f && progress <= 0.5f) {
            progress = MathUtils.progressInRange(progress, 0.25f, 0.5f);
            progress = MathUtils.valueByProgress(progress, paramWithCoefficient(100), paramWithCoefficient(52.5f));
        } else if (progress >= 0.5f && progress <= 0.75f) {
            progress = MathUtils.progressInRange(progress, 0.5f, 0.75f);
            progress = MathUtils.valueByProgress(progress, paramWithCoefficient(52.5f), paramWithCoefficient(90));
        } else if (progress >= 0.75f && progress <= 1f) {
            progress = MathUtils.progressInRange(progress, 0.75f, 1f);
            progress = MathUtils.valueByProgress(progress, paramWithCoefficient(90), paramWithCoefficient(45));
        }

        return Math.round(progress);
    }
}

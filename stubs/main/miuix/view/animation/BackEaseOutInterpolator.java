// Stand-in for miuix.view.animation.BackEaseOutInterpolator (MIUI UI library, not served): the
// back-out easing curve, overshooting by the given amount.
package miuix.view.animation;

import android.view.animation.Interpolator;

public class BackEaseOutInterpolator implements Interpolator {
    private final float mOvershot;

    public BackEaseOutInterpolator(float overshot) {
        mOvershot = overshot;
    }

    @Override
    public float getInterpolation(float t) {
        t -= 1;
        return t * t * ((mOvershot + 1) * t + mOvershot) + 1;
    }
}

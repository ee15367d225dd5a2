// Stand-in for miuix.view.animation.CubicEaseOutInterpolator (MIUI UI library, not served): the cubic easing curve.
package miuix.view.animation;

import android.view.animation.Interpolator;

public class CubicEaseOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        t -= 1;
        return t * t * t + 1;
    }
}

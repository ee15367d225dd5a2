// Stand-in for miuix.view.animation.CubicEaseInOutInterpolator (MIUI UI library, not served): the cubic easing curve.
package miuix.view.animation;

import android.view.animation.Interpolator;

public class CubicEaseInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        if (t < 0.5f) {
            return 4 * t * t * t;
        }
        t = 2 * t - 2;
        return t * t * t / 2 + 1;
    }
}

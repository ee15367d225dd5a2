// Stand-in for miuix.view.animation.CubicEaseInInterpolator (MIUI UI library, not served): the cubic easing curve.
package miuix.view.animation;

import android.view.animation.Interpolator;

public class CubicEaseInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return t * t * t;
    }
}

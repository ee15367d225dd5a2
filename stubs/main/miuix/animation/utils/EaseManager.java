// Stand-in for miuix.animation.utils.EaseManager (MIUI animation library, not served).
package miuix.animation.utils;

public class EaseManager {
    public static class EaseStyle {
        public final int style;
        public final float[] factors;

        EaseStyle(int style, float[] factors) {
            this.style = style;
            this.factors = factors;
        }
    }

    /**
     * Returns an inert holder; nothing here eases values.
     */
    public static EaseStyle getStyle(int style, float... factors) {
        return new EaseStyle(style, factors);
    }
}

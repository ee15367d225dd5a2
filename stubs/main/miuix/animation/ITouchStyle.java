// Stand-in for miuix.animation.ITouchStyle (MIUI animation library, not served).
package miuix.animation;

import android.view.View;

import miuix.animation.base.AnimConfig;

public interface ITouchStyle {
    enum TouchType { UP, DOWN }

    ITouchStyle setAlpha(float alpha, TouchType... types);

    ITouchStyle setScale(float scale, TouchType... types);

    ITouchStyle setTint(float a, float r, float g, float b);

    void handleTouchOf(View view, AnimConfig... configs);
}

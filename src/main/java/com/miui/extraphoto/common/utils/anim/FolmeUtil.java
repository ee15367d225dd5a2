/*
 * Sets up press feedback on views through the Folme touch style. The preset methods build
 * AnimParams for the pressed (down) and released (up) states and pass them to the five-argument
 * setCustomTouchAnim. That method clears earlier Folme state on the view, applies only values
 * other than -1, adds an optional listener to a config and starts touch handling.
 * setDefaultTouchAnim skips AnimParams and only sets a zero tint.
 */
package com.miui.extraphoto.common.utils.anim;

import android.view.View;

import miuix.animation.Folme;
import miuix.animation.ITouchStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;

public abstract class FolmeUtil {

    public static void setOKDiscardAnim(View view) {
        AnimParams down = new AnimParams.Builder()
                .setAlpha(0.6f)
                .setTint(0, 0, 0, 0)
                .setScale(1f)
                .build();
        // Up is null here, so no released-state values are set.
        setCustomTouchAnim(view, down, null, null);
    }

    public static void setNormalIconAnim(View view) {
        AnimParams down = new AnimParams.Builder()
                .setAlpha(0.6f)
                .setTint(0, 0, 0, 0)
                .setScale(1f)
                .build();
        AnimParams up = new AnimParams.Builder()
                .setAlpha(1f)
                .setTint(0, 0, 0, 0)
                .setScale(1f)
                .build();

        setCustomTouchAnim(view, down, up, null);
    }

    public static void setCustomTouchAnim(View view, AnimParams down, AnimParams up, TransitionListener l) {
        setCustomTouchAnim(view, down, up, null, l);
    }

    public static void setCustomTouchAnim(View view, AnimParams down, AnimParams up, AnimConfig config, TransitionListener l) {
        Folme.clean(view);
        ITouchStyle touchStyle = Folme.useAt(view).touch();
        if (down != null) {
            float alpha = down.getAlpha();
            float scale = down.getScale();
            AnimParams.Tint tint = down.getTint();
            // -1 is read as unset, e.g. a down with alpha 0.6 and scale -1 changes only the
            // pressed alpha.
            if (alpha != -1) {
                touchStyle.setAlpha(alpha, ITouchStyle.TouchType.DOWN);
            }
            if (scale != -1) {
                touchStyle.setScale(scale, ITouchStyle.TouchType.DOWN);
            }
            // Tint comes only from down; a tint in up is never read.
            if (tint != null) {
                touchStyle.setTint(tint.getA(), tint.getR(), tint.getG(), tint.getB());
            }
        }

        if (up != null) {
            float alpha = up.getAlpha();
            float scale = up.getScale();
            if (alpha != -1) {
                touchStyle.setAlpha(alpha, ITouchStyle.TouchType.UP);
            }
            if (scale != -1) {
                touchStyle.setScale(scale, ITouchStyle.TouchType.UP);
            }
        }

        // A new config is made when none is given, so a listener can still be attached.
        if (config == null) {
            config = new AnimConfig();
        }

        if (l != null) {
            config.addListeners(l);
        }

        touchStyle.handleTouchOf(view, config);
    }

    public static void setDefaultTouchAnim(View view, TransitionListener l) {
        Folme.clean(view);
        ITouchStyle touchStyle = Folme.useAt(view).touch();
        touchStyle.setTint(0, 0, 0, 0);

        AnimConfig animConfig = new AnimConfig();
        if (l != null) {
            animConfig.addListeners(l);
        }

        touchStyle.handleTouchOf(view, animConfig);
    }
}

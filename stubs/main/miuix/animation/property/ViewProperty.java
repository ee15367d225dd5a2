// Stand-in for miuix.animation.property.ViewProperty (MIUI animation library, not served).
package miuix.animation.property;

import android.view.View;

/**
 * Only five properties and no getValue, unlike the library's ViewProperty, which can also read a
 * view's value.
 */
public abstract class ViewProperty {
    public static final ViewProperty ALPHA = new ViewProperty("alpha") {
        @Override public void setValue(View view, float value) { view.setAlpha(value); }
    };
    public static final ViewProperty SCALE_X = new ViewProperty("scaleX") {
        @Override public void setValue(View view, float value) { view.setScaleX(value); }
    };
    public static final ViewProperty SCALE_Y = new ViewProperty("scaleY") {
        @Override public void setValue(View view, float value) { view.setScaleY(value); }
    };
    public static final ViewProperty TRANSLATION_X = new ViewProperty("translationX") {
        @Override public void setValue(View view, float value) { view.setTranslationX(value); }
    };
    public static final ViewProperty TRANSLATION_Y = new ViewProperty("translationY") {
        @Override public void setValue(View view, float value) { view.setTranslationY(value); }
    };

    private final String mName;

    ViewProperty(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public abstract void setValue(View view, float value);
}

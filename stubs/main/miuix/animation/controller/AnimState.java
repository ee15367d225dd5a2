// Stand-in for miuix.animation.controller.AnimState (MIUI animation library, not served): a named
// set of target values keyed by property name or ViewProperty.
package miuix.animation.controller;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimState {
    private final Object mTag;
    private final Map<Object, Double> mValues = new LinkedHashMap<>();

    public AnimState(Object tag) {
        mTag = tag;
    }

    public AnimState add(Object property, int value) {
        return add(property, (double) value);
    }

    public AnimState add(Object property, float value) {
        return add(property, (double) value);
    }

    public AnimState add(Object property, double value) {
        mValues.put(property, value);
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    public Map<Object, Double> getValues() {
        return mValues;
    }
}

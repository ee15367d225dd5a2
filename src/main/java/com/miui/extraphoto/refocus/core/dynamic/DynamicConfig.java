/*
 * Plain settings holder for one dynamic effect, read by the manager, the effects and the adapter.
 */
package com.miui.extraphoto.refocus.core.dynamic;

class DynamicConfig {
    public String name;
    public String nameResName;
    public String relativePath;
    public String icon;
    public String iconColor;
    public String mask;
    public String startColor;
    public String endColor;
    public int totalSecond;
    public int degree;
    public int motionStep;
    public int dynamicType;
    public float motionScale;
    public float interpolatorFactor;

    public String getIconPath() {
        // Plain concatenation with no separator added; a null field appears as the text null.
        return relativePath + icon;
    }
}

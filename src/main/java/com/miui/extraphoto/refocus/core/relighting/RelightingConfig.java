/*
 * Plain data for one relighting option, with helpers for its icon path and its numeric effect
 * type.
 */
package com.miui.extraphoto.refocus.core.relighting;

class RelightingConfig {
    public String name;
    public String icon;
    public String startColor;
    public String endColor;
    public String relightingType;
    public int cameraDefinedType;
    public String relativePath;
    public String nameResName;

    public String getIconPath() {
        return relativePath + icon;
    }

    /**
     * Integer.decode accepts decimal, 0x or # hex, and leading-0 octal, so "0x10" gives 16; null
     * or unparsable text gives 0.
     */
    public int getEffectType() {
        int effectType = 0;
        try {
            effectType = Integer.decode(relightingType);
        } catch (Exception e) {
            //ignore
        }
        return effectType;
    }
}

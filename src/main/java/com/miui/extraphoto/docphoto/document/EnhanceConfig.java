/*
 * Holds one enhancement option: a tag, icon and text resource ids, whether it can be edited, and
 * an optional indicator animation resource. The shorter factory overloads set editable to false
 * and indicator to 0, and EnhanceItemAdapter treats 0 as "use the default indicator animation".
 */
package com.miui.extraphoto.docphoto.document;

public class EnhanceConfig {
    public int mText;
    public int mIcon;
    public String mTag;
    public boolean mEditable;

    public int mIndicator;

    public static EnhanceConfig createEnhanceConfig(String tag, int icon, int text, boolean editable) {
        return createEnhanceConfig(tag, icon, text, editable, 0);
    }

    public static EnhanceConfig createEnhanceConfig(String tag, int icon, int text, boolean editable, int indicator) {
        EnhanceConfig config = new EnhanceConfig();
        config.mTag = tag;
        config.mIcon = icon;
        config.mText = text;
        config.mEditable = editable;
        config.mIndicator = indicator;
        return config;
    }

    public static EnhanceConfig createEnhanceConfig(String tag, int icon, int text) {
        return createEnhanceConfig(tag, icon, text, false);
    }

}

/*
 * Integer resource ids for three seek bar popup line colors: default, divider and selected.
 */
package com.miui.extraphoto.refocus;

public abstract class R$color {

    // aapt-generated resources
    public static int refocus_adjust_seek_bar_popup_line_color_default = 2131101588;
    public static int refocus_adjust_seek_bar_popup_line_color_divider = 2131101589;
    public static int refocus_adjust_seek_bar_popup_line_color_selected = 2131101590;
}

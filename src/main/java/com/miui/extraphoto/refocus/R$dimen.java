/*
 * Integer resource ids for dimensions: menu heights, gesture size, and the gaps and sizes of the
 * adjust seek bar's lines.
 */
package com.miui.extraphoto.refocus;

public abstract class R$dimen {

    // aapt-generated resources
    public static int menu_height = 2131165901; // dimen.menu_height
    /**
     * Fields are public and non-final, so their values can be reassigned at runtime.
     */
    public static int refocus_adjust_seek_bar_line_default_circle_gap = 2131166870;
    public static int refocus_adjust_seek_bar_line_height = 2131166871;
    public static int refocus_adjust_seek_bar_line_line_gap = 2131166872;
    public static int refocus_adjust_seek_bar_line_width = 2131166873;
    public static int refocus_adjust_seek_bar_selected_height = 2131166875;
    public static int refocus_gesture_size = 2131166876; // dimen.refocus_gesture_size
    public static int refocus_small_menu_height = 2131166900; // dimen.refocus_small_menu_height
}

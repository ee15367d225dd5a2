/*
 * Integer resource ids for drawables: circle, the refocus_adjust_f_mask start and end images, and
 * refocus_adjust_f_number.
 */
package com.miui.extraphoto.refocus;

public abstract class R$drawable {

    // aapt-generated resources
    public static int circle = 2131230882; // drawable.circle
    public static int refocus_adjust_f_mask_end = 2131231836; // drawable.refocus_adjust_f_mask_end
    public static int refocus_adjust_f_mask_start = 2131231837; // drawable.refocus_adjust_f_mask_start
    public static int refocus_adjust_f_number = 2131231838; // drawable.refocus_adjust_f_number
}

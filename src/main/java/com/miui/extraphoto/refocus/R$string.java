/*
 * Integer string resource ids for the refocus screen: title, close, saving, the unsupported-photo
 * notice, the discard confirmation message with its two buttons, the static type label and the
 * slider accessibility label.
 */
package com.miui.extraphoto.refocus;

public abstract class R$string {

    // aapt-generated resources
    public static int acc_refocus_slider = 2131886107; // string.acc_refocus_slider
    public static int refocus_close = 2131886594; // string.refocus_close
    public static int refocus_discard_confirm_message = 2131886595; // string.refocus_discard_confirm_message
    public static int refocus_discard_negative_btn = 2131886596; // string.refocus_discard_negative_btn
    public static int refocus_discard_positive_btn = 2131886597; // string.refocus_discard_positive_btn
    public static int refocus_photo_not_support = 2131886614; // string.refocus_photo_not_support
    public static int refocus_saving = 2131886628; // string.refocus_saving
    public static int refocus_title = 2131886629; // string.refocus_title
    public static int refocus_type_static = 2131886634; // string.refocus_type_static
}

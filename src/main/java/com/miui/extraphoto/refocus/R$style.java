/*
 * Integer style ids: a dark alert dialog theme and the f-number text item style.
 */
package com.miui.extraphoto.refocus;

public abstract class R$style {

    // aapt-generated resources
    public static int AlertDialog_Theme_Dark = 2131951620; // style.AlertDialog.Theme.Dark
    public static int FNumberSingeTextItemTextStyle = 2131951946; // style.FNumberSingeTextItemTextStyle
}

/*
 * Integer identifier for a drawable resource, held in a static field that is not final.
 */
package com.miui.extraphoto.motionphoto;

public abstract class R$drawable {
    public static int motion_photo_shape_menu_selector = 2131231774;
}

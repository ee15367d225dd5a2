/*
 * Integer identifier for an array resource, held in a static field that is not final.
 */
package com.miui.extraphoto.motionphoto;

public abstract class R$array {
    public static int motion_photo_save_option = 2130903056;
}

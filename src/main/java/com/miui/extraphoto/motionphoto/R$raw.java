/*
 * Integer identifier for a raw resource holding a shader, static and not final.
 */
package com.miui.extraphoto.motionphoto;

public abstract class R$raw {
    public static int convert_to_wcg_fragment_shader = 2131820544;
}

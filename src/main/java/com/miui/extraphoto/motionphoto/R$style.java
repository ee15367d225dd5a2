/*
 * Integer identifier for a style resource, held in a static field that is not final.
 */
package com.miui.extraphoto.motionphoto;

public abstract class R$style {
    public static int MotionTipAnimation = 2131952047;
}

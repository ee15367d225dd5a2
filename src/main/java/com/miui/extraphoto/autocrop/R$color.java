/*
 * Holds one integer colour resource ID, resolved through Android resources.
 */
package com.miui.extraphoto.autocrop;

public abstract class R$color
{
    public static int drop_shadow_color = 2131099804;
}

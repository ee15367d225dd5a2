/*
 * Holds integer IDs of plural string resources, whose text is chosen by quantity.
 */
package com.miui.extraphoto.autocrop;

public abstract class R$plurals
{
    public static int talkback_selection_denominator = 2131755026;
    public static int talkback_selection_numerator = 2131755027;
}

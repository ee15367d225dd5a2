/*
 * Holds one integer transition resource ID, used for inflating a transition.
 */
package com.miui.extraphoto.autocrop;

public abstract class R$transition
{
    public static int grid_exit_transition = 2132082688;
}

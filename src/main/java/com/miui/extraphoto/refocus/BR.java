/*
 * Data-binding property ids: viewModel is 1, and _all (0) means every property.
 */
package com.miui.extraphoto.refocus;

public abstract class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}

/*
 * Callback contract for a selection moving between two indices, plus touch down and up.
 */
package com.miui.extraphoto.refocus.core.adjuest.widget;

public interface SelectChangeListener {
    public void onSelectChanged(int fromIndex ,int toIndex);
    public void onActionDown();
    public void onActonUp();
}

/*
 * Callbacks for touch down, touch up and index changes.
 */
package com.miui.extraphoto.refocus.function.adjuest.widget;

public interface SelectChangeListener {
    void onActionDown();
    void onActonUp();
    void onSelectChanged(int from, int to);
}

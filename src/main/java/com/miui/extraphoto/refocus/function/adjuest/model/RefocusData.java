/*
 * Mutable holder of focus point, count, current index, scale and touch flag.
 */
package com.miui.extraphoto.refocus.function.adjuest.model;

public class RefocusData {

    public int focusX;

    public int focusY;

    public int count;

    public int currentIndex;

    public float scale;

    public boolean userTouch;

    public RefocusData() {
    }

    /**
     * Copies all six primitive fields, so the copy is independent; a null argument throws
     * NullPointerException.
     */
    public RefocusData(RefocusData data) {
        this.focusX = data.focusX;
        this.focusY = data.focusY;
        this.count = data.count;
        this.currentIndex = data.currentIndex;
        this.scale = data.scale;
        this.userTouch = data.userTouch;
    }
}

/*
 * Gets and sets a region's points as a float array.
 */
package com.miui.extraphoto.docphoto.widget;

public interface Region {
    float[] getPoints();
    void setPoints(float[] points);
}

/*
 * Declares two no-argument callbacks, previousRecord and nextRecord, defined by implementing
 * classes.
 */
package com.miui.extraphoto.common.widget;

public interface RenderRecord {

    void previousRecord();

    void nextRecord();

}

/*
 * Contract the ID card fragments call: open adjustment, record an adjustment, cancel, save.
 */
package com.miui.extraphoto.docphoto.iactivity;

public interface IdCardActivityInterface extends ActivityInterface {
    void showAdjustFragment();

    void adjustRegion();

    void onCancel();

    void onSave();
}

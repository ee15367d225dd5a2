/*
 * Camera-flow activity contract: the loading indicators plus cancel and save.
 */
package com.miui.extraphoto.docphoto.iactivity;

public interface DocPhotoCameraActivityInterface extends ActivityInterface {
    void onCancel();

    void onSave();
}

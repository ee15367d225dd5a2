/*
 * Callbacks a view offers: exit, initialization status, save-loading display.
 */
package com.miui.extraphoto.refocus;

public interface ViewInterface {
    void onExit();

    boolean isInitFinish();

    void onShowSaveLoading();
}

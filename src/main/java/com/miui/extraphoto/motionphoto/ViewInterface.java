/*
 * Actions a host offers to fragments: re-picking the cover, exporting, saving and exiting.
 */
package com.miui.extraphoto.motionphoto;

public interface ViewInterface {

    void doRePickCover(int selectIndex, boolean isSelectionSuggest);

    void doExportGif();

    void doSaveVideo();

    void notifyExit();

    boolean isFinish();
}

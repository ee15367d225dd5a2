/*
 * Menu fragment contract for enabling save and toggling setCompateEnable.
 */
package com.miui.extraphoto.docphoto.ifragment;

public interface DocPhotoMenuFragInterface {
    void setSaveEnable(boolean enable);
    void setCompateEnable(boolean enable, boolean displayCompate, boolean displayBackupHint);
}

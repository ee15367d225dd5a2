/*
 * Serializable holder of auxiliary capture strings, each empty by default, with version 3; @Keep
 * stops shrinkers from removing it.
 */
package com.miui.camerainfra.exif;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XiaomiAuxiliaryInfo implements Serializable {
    public int version = 3;
    public String waterLogo = "";
    public String waterName = "";
    public String customize = "";
    public String buildDevice = "";
    public String livephotoInfo = "";
    public String filterName = "";
    public String cvLensName = "";
}

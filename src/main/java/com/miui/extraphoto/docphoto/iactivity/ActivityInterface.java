/*
 * Loading-indicator show and dismiss calls that the activity contracts extend.
 */
package com.miui.extraphoto.docphoto.iactivity;

public interface ActivityInterface {
    void showProcessLoading();

    void dismissProcessLoading();
}

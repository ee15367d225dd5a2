/*
 * Declares access to separate Y, U and V byte planes, an EGL core and a render handler, plus a
 * refresh-and-render call.
 */
package com.miui.extraphoto.refocus;

import android.os.Handler;

import com.miui.extraphoto.common.gles.EglCore;

public interface IDisplay {
    byte[] getYBuffer();

    byte[] getUBuffer();

    byte[] getVBuffer();

    EglCore getEglCore();

    Handler getRenderHandler();

    void refreshDataAndRender();
}

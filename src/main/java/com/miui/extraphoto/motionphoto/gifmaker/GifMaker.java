/*
 * GIF producer contract: make returns a boolean; makeAsync and makeConc return nothing.
 */
package com.miui.extraphoto.motionphoto.gifmaker;

public interface GifMaker {
    boolean make();

    void makeAsync();

    void makeConc();
}

/*
 * Base type for objects that paint themselves onto a supplied Canvas.
 */
package com.miui.extraphoto.docphoto.ui;

import android.graphics.Canvas;

public abstract class BaseDrawNode {
    public abstract void draw(Canvas canvas);
}

package com.miui.extraphoto.common.gles;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders once into an off-screen surface of the given size and reads the pixels back as a
 * bitmap, in the origin colour space when one is set.
 */
public class PixelBuffer {
    private final int mWidth;
    private final int mHeight;
    private final EglCore mEglCore;
    private final EGLSurface mEGLSurface;
    private GLSurfaceView.Renderer mRenderer;
    private ColorSpace mColorSpace;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        mEglCore = new EglCore(null, EglCore.FLAG_TRY_GLES3);
        mEGLSurface = mEglCore.createOffscreenSurface(width, height);
        mEglCore.makeCurrent(mEGLSurface);
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, mWidth, mHeight);
    }

    public void setOriginColorSpace(ColorSpace colorSpace) {
        mColorSpace = colorSpace;
    }

    public Bitmap getBitmap() {
        if (mRenderer == null) {
            return null;
        }
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mRenderer.onDrawFrame(null);
        ByteBuffer pixels = ByteBuffer.allocateDirect(mWidth * mHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        Bitmap bitmap = mColorSpace == null
                ? Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888, true, mColorSpace);
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows start at the bottom.
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight, flip, false);
    }

    public void destroy() {
        mEglCore.releaseSurface(mEGLSurface);
        mEglCore.release();
    }
}

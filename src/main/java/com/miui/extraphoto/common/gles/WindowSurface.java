package com.miui.extraphoto.common.gles;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface or SurfaceTexture. With wide colour gamut the surface is
 * asked for Display P3.
 */
public class WindowSurface {
    private static final int EGL_GL_COLORSPACE_KHR = 0x309D;
    private static final int EGL_GL_COLORSPACE_DISPLAY_P3_EXT = 0x3363;

    private final EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface, boolean supportWcg) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        mEGLSurface = eglCore.createWindowSurface(surface, attribs(supportWcg));
    }

    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture, boolean supportWcg) {
        mEglCore = eglCore;
        mReleaseSurface = false;
        mEGLSurface = eglCore.createWindowSurface(surfaceTexture, attribs(supportWcg));
    }

    private static int[] attribs(boolean supportWcg) {
        return supportWcg ? new int[] {EGL_GL_COLORSPACE_KHR, EGL_GL_COLORSPACE_DISPLAY_P3_EXT, EGL14.EGL_NONE}
                : new int[] {EGL14.EGL_NONE};
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public void release() {
        if (mEGLSurface != null) {
            mEglCore.releaseSurface(mEGLSurface);
            mEGLSurface = null;
        }
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }
}

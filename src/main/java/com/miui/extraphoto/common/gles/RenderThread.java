/*
 * Runs OpenGL rendering on its own thread, which has a Looper and an EGL context. Other threads
 * start it, wait in waitUntilReady, then post surface, resize, frame and shutdown requests, which
 * RenderHandler turns into calls on this thread. A created surface becomes the current
 * WindowSurface, and each frame clears, calls the subclass's onDrawFrame and swaps buffers.
 * Shutdown quits the looper, after which run releases the surface and the EGL context.
 */
package com.miui.extraphoto.common.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

public abstract class RenderThread extends Thread {
    private static final String TAG = "RenderThread";

    /**
     * Guards mReady so waitUntilReady returns only after run has built the handler and the EGL
     * core.
     */
    private Object mStartLock = new Object();
    private boolean mReady = false;
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private RenderHandler mHandler;

    @Override
    public void run() {
        // The looper must exist before the handler is built, since a Handler binds to the creating
        // thread's looper.
        Looper.prepare();
        mHandler = new RenderHandler(this);
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
        synchronized (mStartLock) {
            mReady = true;
            mStartLock.notify();
        }

        // Blocks, handling messages, until shutdown quits the looper.
        Looper.loop();

        Log.d(TAG, "looper quit");
        // The window surface is released before the EGL core that owns its context.
        releaseGl();
        mEglCore.release();

        synchronized (mStartLock) {
            mReady = false;
        }
        Log.d(TAG, "thread exit");
    }

    /**
     * Runs on the render thread after the looper quits, while the EGL core is still alive.
     */
    protected void releaseGl() {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (mWindowSurface != null) {
            mWindowSurface.release();
            Log.d(TAG, "windowSurface " + mWindowSurface + " released");
        }
    }

    /**
     * Looper.myLooper() belongs to the calling thread, so this only stops the render loop when the
     * handler calls it on the render thread.
     */
    private void shutdown() {
        Log.d(TAG, "shutdown");
        Looper.myLooper().quit();
    }

    public RenderHandler getHandler() {
        return mHandler;
    }

    /**
     * A null holder or an invalid surface returns without effect and leaves any previous surface
     * in place.
     */
    private void performSurfaceCreated(SurfaceHolder surfaceHolder, int width, int height) {
        if (surfaceHolder == null) {
            return;
        }
        Surface surface = surfaceHolder.getSurface();
        if (!surface.isValid()) {
            return;
        }
        WindowSurface windowSurface = new WindowSurface(mEglCore, surface,
                false, isNeedSupportWcg());
        prepareGl(windowSurface);
        onSurfaceCreated(width, height);
    }

    private void performSurfaceCreated(SurfaceTexture surfaceTexture, int width, int height) {
        if (surfaceTexture == null) {
            return;
        }
        WindowSurface windowSurface = new WindowSurface(mEglCore, surfaceTexture,
                isNeedSupportWcg());
        prepareGl(windowSurface);
        onSurfaceCreated(width, height);
    }

    /**
     * Any previous surface is released first so only one is held; the new one must be current
     * before the GL calls that follow.
     */
    private void prepareGl(WindowSurface windowSurface) {
        if (mWindowSurface != null) {
            mWindowSurface.release();
        }
        mWindowSurface = windowSurface;
        mWindowSurface.makeCurrent();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        onDrawBackground();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    private void performSurfaceChanged(int width, int height) {
        // The viewport covers the whole new size.
        GLES20.glViewport(0, 0, width, height);
        onSurfaceChanged(width, height);
    }

    /**
     * Makes the surface current each frame, then clears with the subclass's background colour
     * before drawing and swapping.
     */
    private void doFrame() {
        if (mWindowSurface == null) {
            return;
        }
        Log.d(TAG, "doFrame windowSurface " + mWindowSurface + " makeCurrent");
        mWindowSurface.makeCurrent();
        onDrawBackground();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        onDrawFrame();
        mWindowSurface.swapBuffers();
    }

    protected void onDrawBackground() {
        GLES20.glClearColor(0, 0, 0, 0);
    }

    protected abstract void onSurfaceChanged(int width, int height);

    protected abstract void onDrawFrame();

    protected void onSurfaceCreated(int width, int height) {
    }

    /**
     * The loop guards against spurious wakeups; interrupts are ignored, and waiting goes on until
     * run sets mReady.
     */
    public void waitUntilReady() {
        synchronized (mStartLock) {
            while (!mReady) {
                try {
                    mStartLock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * These senders use mHandler, which stays null until run starts, so call them only after
     * waitUntilReady.
     */
    public void sendShutdown() {
        mHandler.sendShutdown();
    }

    public void sendSurfaceCreated(SurfaceTexture surfaceTexture, int width, int height) {
        mHandler.sendSurfaceTextureCreated(surfaceTexture, width, height);
    }

    public void sendSurfaceChanged(int width, int height) {
        mHandler.sendSurfaceChanged(width, height);
    }

    public void requestRender() {
        mHandler.sendDoFrame();
    }

    /**
     * Draws on the calling thread, unlike requestRender, which posts the frame to the render
     * thread.
     */
    public void render() {
        doFrame();
    }

    public static class RenderHandler extends Handler {
        private static final int MSG_SURFACE_TEXTURE_CREATED = 1;
        private static final int MSG_SURFACE_CHANGED = 2;
        private static final int MSG_DO_FRAME = 3;
        private static final int MSG_SHUTDOWN = 4;

        /**
         * Holding the thread weakly lets it be collected while messages are still queued; those
         * messages are then dropped with a warning.
         */
        private WeakReference mWeakRenderThread;

        public RenderHandler(RenderThread renderThread) {
            mWeakRenderThread = new WeakReference(renderThread);
        }

        public void sendSurfaceTextureCreated(SurfaceTexture surfaceTexture, int width, int height) {
            // Width and height travel in arg1 and arg2, and the surface travels in obj.
            sendMessage(obtainMessage(MSG_SURFACE_TEXTURE_CREATED,
                    width, height, surfaceTexture));
        }

        public void sendSurfaceChanged(int width, int height) {
            sendMessage(obtainMessage(MSG_SURFACE_CHANGED,
                    width, height));
        }

        public void sendDoFrame() {
            sendMessage(obtainMessage(MSG_DO_FRAME));
        }

        public void sendShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            RenderThread renderThread = (RenderThread) mWeakRenderThread.get();
            if (renderThread == null) {
                Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_SURFACE_TEXTURE_CREATED:
                    renderThread.performSurfaceCreated(
                            (SurfaceTexture) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_SURFACE_CHANGED:
                    renderThread.performSurfaceChanged(msg.arg1, msg.arg2);
                    break;
                case MSG_DO_FRAME:
                    renderThread.doFrame();
                    break;
                case MSG_SHUTDOWN:
                    renderThread.shutdown();
                    break;
                // Code 0 carries a SurfaceHolder in obj and goes to the SurfaceHolder overload;
                // any other unknown code falls through to the subclass.
                case 0:
                    renderThread.performSurfaceCreated(
                            (SurfaceHolder) msg.obj, msg.arg1, msg.arg2);
                    break;
                default:
                    renderThread.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Receives, on the render thread, every message code the handler does not recognise.
     */
    protected abstract void handleMessage(Message message);

    /**
     * Its result is passed to each WindowSurface this thread creates; subclasses override it to
     * change that.
     */
    protected boolean isNeedSupportWcg() {
        return false;
    }



}

/*
 * Drives a GL render thread that draws YUV frames to a surface. The constructor starts the thread
 * and then takes its handler. sendRefreshDisplayInfo allocates the Y, U and V planes on the
 * caller's thread and posts the display info to the render thread. The render thread builds the
 * shader once both a surface and display info exist. Callers then fill the planes and call
 * refreshDataAndRender. Listener callbacks are posted to the thread that constructed this object.
 */
package com.miui.extraphoto.refocus.core;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.miui.extraphoto.common.gles.RenderThread;
import com.miui.extraphoto.common.gles.shader.GLYUVShader;
import com.miui.extraphoto.refocus.IDisplay;

public class GLRenderThread extends RenderThread implements IDisplay {
    private static final String TAG = "GLRenderThread";
    private static final int MSG_REFRESH_DISPLAY_INFO = 100;

    private GLYUVShader mGLYUVShader;
    private SurfaceReadyListener mSurfaceReadyListener;

    private byte[] mYBuffer;
    private byte[] mUBuffer;
    private byte[] mVBuffer;

    private int mViewWidth;
    private int mViewHeight;

    private boolean mSurfaceReady = false;
    private DisplayInfo mDisplayInfo;

    private Handler mHandler;
    /**
     * A no-argument Handler binds to the constructing thread's looper, so listener callbacks run
     * on that thread rather than the render thread.
     */
    private Handler mMainHandler = new Handler();

    public GLRenderThread() {
        super();
        start();
        waitUntilReady();
        // Read only after start and the wait, so the handler belongs to the running thread.
        mHandler = getHandler();
    }

    @Override
    protected void onSurfaceCreated(int width, int height) {
        super.onSurfaceCreated(width, height);
        mViewWidth = width;
        mViewHeight = height;
        // Must be set before notifyInitShader, which returns early while no surface is ready.
        mSurfaceReady = true;
        notifyInitShader();
        render();
    }

    @Override
    protected void onSurfaceChanged(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        render();
    }

    @Override
    protected void releaseGl() {
        super.releaseGl();
        Log.d(TAG, "releaseGl");
        if (mGLYUVShader != null) {
            mGLYUVShader.destroy();
        }
    }

    @Override
    protected void onDrawFrame() {
        if (mGLYUVShader != null) {
            // mDisplayInfo cannot be null here, because the shader is only created after display
            // info has arrived.
            mGLYUVShader.draw(mDisplayInfo.displayPosition, mDisplayInfo.textureCood);
            // onSurfaceDisplayInit fires at most once, after the first frame drawn with a shader.
            if (!mDisplayInit) {
                notifySurfaceDisplayInit();
                mDisplayInit = true;
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_DISPLAY_INFO:
                // Runs on the render thread, so the shader is created and replaced only there.
                mDisplayInfo = (DisplayInfo) msg.obj;
                notifyInitShader();
                break;
        }
    }

    private boolean mDisplayInit = false;

    private int mShaderWidth;
    private int mShaderHeight;

    public boolean displayInit() {
        return mDisplayInit;
    }

    /**
     * The shader needs both display info and a surface. It is rebuilt when later display info
     * brings a different process size.
     */
    private void notifyInitShader() {
        if (mDisplayInfo == null || !mSurfaceReady) {
            return;
        }
        if (mGLYUVShader != null) {
            // When the size is unchanged, the existing shader is kept and onSurfaceReady is not
            // sent again.
            if (mShaderWidth == mDisplayInfo.processWidth
                    && mShaderHeight == mDisplayInfo.processHeight) {
                return;
            }
            mGLYUVShader.destroy();
        }
        mGLYUVShader = new GLYUVShader(mDisplayInfo.processWidth, mDisplayInfo.processHeight);
        mShaderWidth = mDisplayInfo.processWidth;
        mShaderHeight = mDisplayInfo.processHeight;
        notifySurfaceReady();
    }

    public void sendRefreshDisplayInfo(DisplayInfo displayInfo) {
        int width = displayInfo.processWidth;
        int height = displayInfo.processHeight;
        // Sizes the planes as quarter-size 4:2:0 chroma. For example, 1920x1080 gives a
        // 2,073,600-byte Y plane and 518,400-byte U and V planes. The integer division rounds down
        // for odd sizes.
        int ySize = width * height;
        int uvSize = (width * height) / 4;
        mYBuffer = new byte[ySize];
        mUBuffer = new byte[uvSize];
        mVBuffer = new byte[uvSize];
        mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH_DISPLAY_INFO, displayInfo));
    }

    private void notifySurfaceReady() {
        if (mSurfaceReadyListener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener may be cleared between posting and
                    // running.
                    if (mSurfaceReadyListener != null) {
                        mSurfaceReadyListener.onSurfaceReady();
                    }
                }
            });
        }
    }

    private void notifySurfaceDisplayInit() {
        if (mSurfaceReadyListener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSurfaceReadyListener != null) {
                        mSurfaceReadyListener.onSurfaceDisplayInit();
                    }
                }
            });
        }
    }

    @Override
    public Handler getRenderHandler() {
        return mHandler;
    }

    @Override
    public byte[] getYBuffer() {
        return mYBuffer;
    }

    @Override
    public byte[] getUBuffer() {
        return mUBuffer;
    }

    @Override
    public byte[] getVBuffer() {
        return mVBuffer;
    }

    @Override
    public void refreshDataAndRender() {
        // Does nothing until a shader exists. Before that, filled buffers are not uploaded and no
        // frame is rendered.
        if (mGLYUVShader != null) {
            mGLYUVShader.configYUVData(mYBuffer, mUBuffer, mVBuffer);
            render();
        }
    }

    public void setSurfaceReadyListener(SurfaceReadyListener surfaceReadyListener) {
        mSurfaceReadyListener = surfaceReadyListener;
    }

    public interface SurfaceReadyListener {
        void onSurfaceReady();
        void onSurfaceDisplayInit();
    }

    /**
     * The process size sets both the shader size and the plane sizes. The two arrays are passed
     * unchanged to the shader's draw call.
     */
    public static class DisplayInfo {
        public float[] displayPosition;
        public float[] textureCood;
        public int processWidth;
        public int processHeight;
        public boolean mirror;
    }
}

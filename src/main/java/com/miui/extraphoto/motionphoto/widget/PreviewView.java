/*
 * A TextureView that shows a motion photo's still image or its decoded video frames, drawn with
 * OpenGL on a dedicated render thread. The view's public setters only post messages to that
 * thread's Handler, so all GL state is read and changed on the render thread alone. Drawing stays
 * off until the thread has a surface, a frame size, a media format, a position rectangle from the
 * gesture holder and an origin texture. The first time all of these are present, it marks the
 * preview ready, draws, and calls the SurfaceReadyListener. The still texture is drawn until a YUV
 * frame arrives, and after that the video shader draws.
 */
package com.miui.extraphoto.motionphoto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.miui.extraphoto.common.WcgSupportRecognizer;
import com.miui.extraphoto.common.gles.RenderThread;
import com.miui.extraphoto.common.gles.shader.GLTextureShader;
import com.miui.extraphoto.common.gles.shader.GLYUVShader;
import com.miui.extraphoto.common.gles.utils.OpenGlUtils;
import com.miui.extraphoto.common.gles.utils.TextureUtils;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.extraphoto.common.view.BitmapGestureParamsHolder;
import com.miui.extraphoto.motionphoto.IDisplay;
import com.miui.extraphoto.motionphoto.codec.YUVData;
import com.miui.extraphoto.motionphoto.gles.GLMotionPhotoShader;
import com.miui.extraphoto.motionphoto.manager.VideoFrameManager;
import com.miui.mediaeditor.wcg.WcgUtils;

public class PreviewView extends TextureView implements TextureView.SurfaceTextureListener, IDisplay {
    private GLRenderThread mRenderThread;
    //视频图形的宽高比
    private float mFrameRatio = -1;
    private int mFrameDegree = 0;
    private BitmapGestureParamsHolder mBitmapGestureParamsHolder;

    /**
     * Each new bitmap display rect reported by the gesture holder becomes a position update on the
     * render thread. Canvas matrix changes are ignored.
     */
    private BitmapGestureParamsHolder.ParamsChangeListener mParamsChangeListener = new BitmapGestureParamsHolder.ParamsChangeListener() {
        @Override
        public void onBitmapMatrixChanged() {
            mRenderThread.refreshPosition(mBitmapGestureParamsHolder.mBitmapDisplayRect);
        }

        @Override
        public void onCanvasMatrixChange() {

        }
    };

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void configWcg(final boolean isWcg) {
        // The lambda is evaluated on each isNeedSupportWcg call, so the system WCG setting is read
        // at that moment and combined with the per-content flag.
        mRenderThread.setWcgSupportRecognizer(() -> WcgUtils.INSTANCE.isWCGEnabled(StaticContext.sGetAndroidContext()) && isWcg);
    }

    private void init() {
        setOpaque(false);
        //创建带gl上下文的线程
        mRenderThread = new GLRenderThread();
        setSurfaceTextureListener(this);
        mBitmapGestureParamsHolder = new BitmapGestureParamsHolder(this, mParamsChangeListener);
    }

    @Override
    protected void onSizeChanged(int resultW, int resultH, int oldw, int oldh) {
        super.onSizeChanged(resultW, resultH, oldw, oldh);
        // The holder needs the view size to compute the display rect that drives the GL position.
        mBitmapGestureParamsHolder.onSizeChanged(resultW, resultH, oldw, oldh);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mRenderThread.sendSurfaceCreated(surface, width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mRenderThread.sendSurfaceChanged(width, height);
        Log.d("PreviewView", "onSurfaceTextureSizeChanged");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("PreviewView", "onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself. The render thread
        // keeps running until release() shuts it down.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        //don't render
    }

    public void setFrameSize(VideoFrameManager.FrameSize frameSize) {
        // Width over height, for example 1920/1080 ≈ 1.78. A zero height gives Infinity or NaN in
        // float division rather than an exception.
        mFrameRatio = (float) frameSize.frameWidth / frameSize.frameHeight;
        mFrameDegree = frameSize.frameDegree;
        // For degrees TextureUtils treats as vertical, width and height are swapped, so a
        // 1920x1080 frame is laid out as 1080x1920 the way it appears after rotation.
        if (TextureUtils.isVerticalDegree(mFrameDegree)) {
            mBitmapGestureParamsHolder.setBitmapSize(frameSize.frameHeight, frameSize.frameWidth);
        } else {
            mBitmapGestureParamsHolder.setBitmapSize(frameSize.frameWidth, frameSize.frameHeight);
        }
        // The render thread gets the unswapped size and applies the rotation through its texture
        // coordinates instead.
        mRenderThread.setFrameSize(frameSize);
    }

    public void setFormat(MediaFormat format) {
        mRenderThread.setFormat(format);
    }

    @Override
    public void displayYuvData(YUVData yuvData) {
        // This frame is dropped on the render thread if the preview is not ready yet or the shader
        // does not exist.
        mRenderThread.setYUVData(yuvData);
    }

    public void setOriginDisplay(Bitmap bitmap) {
        // The bitmap becomes a GL texture on the render thread, and that texture is one of the
        // prerequisites for the preview becoming ready.
        mRenderThread.setOriginTexture(bitmap);
    }

    public void setSurfaceReadyListener(SurfaceReadyListener mSurfaceReadyListener) {
        // The listener runs on the render thread, at most once, when the preview first becomes
        // ready.
        mRenderThread.mSurfaceReadyListener = mSurfaceReadyListener;
    }

    public void release() {
        // The listener is cleared before shutdown, so a ready message still queued cannot call
        // back into a released caller.
        setSurfaceReadyListener(null);
        mRenderThread.sendShutdown();
    }

    //准备好，显示第一帧
    public interface SurfaceReadyListener {
        void onSurfaceReady();
    }

    //Render线程
    private static class GLRenderThread extends RenderThread {
        /**
         * Each package-private setter posts exactly one of these codes, and handleMessage
         * dispatches on them in posting order.
         */
        private static final int MSG_VIDEO_YUV_DATA = 101;
        private static final int MSG_VIDEO_SIZE = 102;
        private static final int MSG_VIDEO_POSITION = 103;
        private static final int MSG_VIDEO_ORIGIN_TEXTURE = 104;
        private static final int MSG_VIDEO_DISPLAY_ORIGIN = 105;
        private static final int MSG_VIDEO_FORMAT = 106;

        private GLYUVShader mGLYUVShader;
        private GLTextureShader mGLTextureShader;
        private SurfaceReadyListener mSurfaceReadyListener;
        private WcgSupportRecognizer mWcgSupportRecognizer;
        //当前surface的状态
        private boolean mSurfaceInit = false;

        //video相关
        private float[] mTextureCood = new float[8];
        //展示区域的宽高
        private RectF mViewPort = new RectF();
        //经过缩放后的展示区域
        private float[] mGLPosition = new float[8];
        /**
         * The display rect in view pixels. It stays empty until the first position update, and
         * canDraw is false while it is empty.
         */
        private RectF mPositionRect = new RectF();
        private MediaFormat mMediaFormat;

        private int mFrameWidth;
        private int mFrameHeight;
        private int mFrameDegree;

        /**
         * True means the still texture is drawn. The first accepted YUV frame sets it to false.
         */
        private boolean mDisplayOrigin = true;
        /**
         * Set only once, in notifyPreviewInit. It gates both drawing and YUV frame handling.
         */
        private boolean mPreviewInit = false;
        /**
         * -1 means no still texture has been loaded yet.
         */
        private int mOriginTexture = -1;

        private Handler mHandler;

        GLRenderThread() {
            //使用waitUntilReady，当看到return的时候，渲染线程已经初始化完毕
            start();
            waitUntilReady();
            // The Handler is taken only after waitUntilReady returns, so every setter posts to a
            // live looper.
            mHandler = getHandler();
        }

        @Override
        protected boolean isNeedSupportWcg() {
            // Without a recognizer, WCG support is reported as off.
            return mWcgSupportRecognizer != null && mWcgSupportRecognizer.isSupportWcg();
        }

        public void setWcgSupportRecognizer(WcgSupportRecognizer wcgSupportRecognizer) {
            this.mWcgSupportRecognizer = wcgSupportRecognizer;
        }

        @Override
        protected void onSurfaceCreated(int width, int height) {
            super.onSurfaceCreated(width, height);
            mViewPort.set(0, 0, width, height);
            refreshGlPosition();
            // This must be set before notifyInitShader, because shader creation requires it.
            mSurfaceInit = true;
            // The frame size and format may already have arrived, so the shaders are created by
            // whichever of surface creation or format arrives last. Handling the frame size does
            // not retry creation, so setFrameSize must be posted before that last one.
            notifyInitShader();
            render();
        }

        @Override
        protected void onSurfaceChanged(int width, int height) {
            // Only the viewport changes here, so the GL position is recomputed against the
            // existing position rect.
            mViewPort.set(0, 0, width, height);
            refreshGlPosition();
            render();
        }

        //绘制原图或yuv数据
        @Override
        protected void onDrawFrame() {
            // canDraw needs the YUV shader and a position. mPreviewInit also guarantees the still
            // texture exists.
            if (!canDraw() || !mPreviewInit) {
                return;
            }
            if (mDisplayOrigin) {
                // mGLTextureShader is created together with mGLYUVShader, so it is non-null
                // whenever canDraw passes.
                mGLTextureShader.draw(mOriginTexture, mGLPosition, GLTextureShader.TEXTURE_NO_ROTATION);
            } else {
                mGLYUVShader.draw(mGLPosition, mTextureCood);
            }

        }

        @Override
        protected void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIDEO_SIZE:
                    VideoFrameManager.FrameSize size = (VideoFrameManager.FrameSize) msg.obj;
                    mFrameWidth = size.frameWidth;
                    mFrameHeight = size.frameHeight;
                    mFrameDegree = size.frameDegree;
                    // The degree is turned into texture coordinates here, which is why the view
                    // passes the unswapped width and height.
                    TextureUtils.configTextureCoodByDegree(mFrameDegree, mTextureCood);
                    break;
                case MSG_VIDEO_POSITION:
                    RectF rect = (RectF) msg.obj;
                    // The posted rect is already a copy, so storing its values in place keeps
                    // mPositionRect owned by this thread.
                    mPositionRect.set(rect);
                    refreshGlPosition();
                    // A position may be the last missing prerequisite, so readiness is checked
                    // again here.
                    notifyPreviewInit();
                    render();
                    break;
                case MSG_VIDEO_FORMAT:
                    mMediaFormat = (MediaFormat) msg.obj;
                    // A format may complete the shader prerequisites, and notifyInitShader also
                    // rechecks readiness.
                    notifyInitShader();
                    break;
                case MSG_VIDEO_YUV_DATA:
                    // Frames that arrive before the preview is ready are discarded, not queued.
                    if (!mPreviewInit || mGLYUVShader == null || msg.obj == null) {
                        return;
                    }
                    this.mDisplayOrigin = false;
                    YUVData yuvData = (YUVData) msg.obj;
                    // The YUVData passes its data to the shader, and the render that follows draws
                    // it with the video path.
                    yuvData.configYuvShader(mGLYUVShader);
                    render();
                    break;
                case MSG_VIDEO_DISPLAY_ORIGIN:
                    this.mDisplayOrigin = true;
                    render();
                    break;
                case MSG_VIDEO_ORIGIN_TEXTURE:
                    mOriginTexture = OpenGlUtils.loadTexture((Bitmap) msg.obj, -1, false);
                    notifyPreviewInit();
                    break;
            }
        }

        /**
         * This runs at most once. It requires the shaders, a non-empty position and a loaded still
         * texture, and it renders before calling the listener so a frame is already on screen.
         */
        private void notifyPreviewInit() {
            if (!mPreviewInit && canDraw() && mOriginTexture != -1) {
                mPreviewInit = true;
                render();
                Log.d("PreviewView", "notifyPreviewInit mSurfaceReadyListener" + mSurfaceReadyListener);
                if (mSurfaceReadyListener != null) {
                    mSurfaceReadyListener.onSurfaceReady();
                }
            }
        }

        private void refreshGlPosition() {
            // While either rect is empty, mGLPosition keeps its previous values. This is harmless
            // because canDraw blocks drawing while mPositionRect is empty.
            if (!(mPositionRect.isEmpty() || mViewPort.isEmpty())) {
                TextureUtils.configGLPositionByRect(mGLPosition, mPositionRect, mViewPort);
            }
        }

        private void notifyInitShader() {
            Log.d("PreviewView", "notifyInitShader " + mSurfaceInit + " mFrame w:" + mFrameWidth + " ,h:" + mFrameHeight + " mediaformat:" + mMediaFormat);
            // The mGLYUVShader null check limits creation to once per render thread, and both
            // shaders are made together.
            if (mSurfaceInit && mFrameWidth > 0 && mFrameHeight > 0 && mGLYUVShader == null && mMediaFormat != null) {
                mGLYUVShader = new GLMotionPhotoShader(mFrameWidth, mFrameHeight, mMediaFormat);
                mGLTextureShader = new GLTextureShader();
            }
            // Readiness is checked even when no shader was created, because the shaders may
            // already exist from an earlier call.
            notifyPreviewInit();
        }

        private boolean canDraw() {
            return mGLYUVShader != null && !mPositionRect.isEmpty();
        }

        void setFrameSize(VideoFrameManager.FrameSize size) {
            Message message = mHandler.obtainMessage(MSG_VIDEO_SIZE, size);
            mHandler.sendMessage(message);
        }

        void setFormat(MediaFormat format) {
            Message message = mHandler.obtainMessage(MSG_VIDEO_FORMAT, format);
            mHandler.sendMessage(message);
        }

        void setYUVData(YUVData yuvData) {
            Message message = mHandler.obtainMessage(MSG_VIDEO_YUV_DATA, yuvData);
            mHandler.sendMessage(message);
        }

        void refreshPosition(RectF rectF) {
            // The rect is copied so the holder can keep changing its own rect while this message
            // waits in the queue.
            Message message = mHandler.obtainMessage(MSG_VIDEO_POSITION, new RectF(rectF));
            mHandler.sendMessage(message);
        }

        void setOriginTexture(Bitmap texture) {
            Message message = mHandler.obtainMessage(MSG_VIDEO_ORIGIN_TEXTURE, texture);
            mHandler.sendMessage(message);
        }

        @Override
        protected void releaseGl() {
            super.releaseGl();
            // Nulling the shaders makes canDraw false, so no draw after release touches destroyed
            // GL objects.
            if (mGLYUVShader != null) {
                mGLYUVShader.destroy();
                mGLYUVShader = null;
            }
            if (mGLTextureShader != null) {
                mGLTextureShader.destroy();
                mGLTextureShader = null;
            }
            GLES20.glDeleteTextures(1, new int[]{mOriginTexture}, 0);
            Log.d("PreviewView", "releaseGl");
        }
    }
}

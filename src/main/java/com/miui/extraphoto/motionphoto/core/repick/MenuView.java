/*
 * Shows a horizontal strip of video-frame thumbnails, drawn with OpenGL on a TextureView, with a
 * selector box that the user taps or drags to pick one frame. The view turns the frame size and
 * its own size into an ItemPositionModel. It hands that model, the media format and decoded YUV
 * frames to a private render thread as handler messages, and the GL work runs on that thread.
 * Touch input becomes a 0..1 progress that may snap to attach points. After the thread has handled
 * notifyDecodeEnd, each progress looks up a frame from the VideoFrameProvider and tells the
 * SelectChangeListener when the frame index changes.
 */
package com.miui.extraphoto.motionphoto.core.repick;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;

import com.miui.extraphoto.common.gles.RenderThread;
import com.miui.extraphoto.common.gles.shader.GLFBOManager;
import com.miui.extraphoto.common.gles.shader.GLTextureShader;
import com.miui.extraphoto.common.gles.shader.GLYUVShader;
import com.miui.extraphoto.common.gles.utils.OpenGlUtils;
import com.miui.extraphoto.common.gles.utils.TextureUtils;
import com.miui.extraphoto.motionphoto.PhotoInfoProvider;
import com.miui.extraphoto.motionphoto.R;
import com.miui.extraphoto.motionphoto.VideoFrameProvider;
import com.miui.extraphoto.motionphoto.codec.YUVData;
import com.miui.extraphoto.motionphoto.gles.GLMotionPhotoShader;
import com.miui.extraphoto.motionphoto.manager.VideoFrameManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MenuView extends TextureView implements TextureView.SurfaceTextureListener {
    private GLRenderThread mRenderThread;
    private ValueAnimator mScrollAnimator;
    /**
     * Stays -1 until setFrameSize runs; generateItemPosition does nothing while it is not
     * positive.
     */
    private float mFrameRatio = -1;
    private int mFrameDegree = 0;
    private Drawable mSelectDrawable;
    private GestureDetector mGestureDetector;
    private GesListener mGesListener = new GesListener();
    private SelectChangeListener mSelectChangeListener;
    private ItemPositionModel mItemPositionModel;
    private VideoFrameProvider mVideoFrameProvider;
    /**
     * Index of the frame last reported to the listener; notifySelectChange compares each looked-up
     * frame against it to suppress repeat callbacks.
     */
    private int mCurrentIndex = 0;
    private PhotoInfoProvider mPhotoInfoProvider;
    /**
     * Raw list of boxed Float progress values added by addAttachItem; correctionPosition casts
     * each element back to Float.
     */
    private List mAttachItems = new ArrayList();
    /**
     * Snap radius in progress units. The 0.02 default is replaced in generateItemPosition by a
     * dimension divided by view width, e.g. 24 px on a 1200 px view gives 0.02.
     */
    private float mCorrectionSize = 0.02f;

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOpaque(false);
        // The thread's constructor starts it and waits for its handler, so messages can be sent
        // right after init.
        mRenderThread = new GLRenderThread(this);
        setSurfaceTextureListener(this);
        mGestureDetector = new GestureDetector(getContext(), mGesListener);
        // With long press off, a held touch yields only onDown followed by scrolls or a single
        // tap.
        mGestureDetector.setIsLongpressEnabled(false);
        // The render thread reads this drawable through its weak view reference to rasterize the
        // selector and mask textures.
        mSelectDrawable = getResources().getDrawable(R.drawable.motion_photo_shape_menu_selector);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector. UP and CANCEL are also forwarded to onActionUp,
        // because OnGestureListener has no callback for a finger lifting after a scroll. Returning
        // true keeps the rest of the gesture coming to this view.
        mGestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mGesListener.onActionUp();
        }
        return true;
    }

    // Snaps the position to the nearest attach item within the correction range.
    private float correctionPosition(float posOnly_) {
        int size = mAttachItems.size();
        float pos = posOnly_;
        float currentDiff = -1;
        for (int i = 0; i < size; i++) {
            Float atPos = (Float) mAttachItems.get(i);
            float diff = Math.abs(posOnly_ - atPos);
            if (diff <= mCorrectionSize) {
                // Only a strictly smaller distance replaces the pick, so on a tie the
                // earlier-added item wins. With items 0.30 and 0.33, a size of 0.02 and input
                // 0.315, both diffs are 0.015 and 0.30 is returned. Input 0.36 is 0.03 from 0.33,
                // so it comes back unchanged.
                if (currentDiff < 0 || diff < currentDiff) {
                    currentDiff = diff;
                    pos = atPos;
                }
            }
        }
        return pos;
    }

    private void onProgressChange(float pos) {
        // Taps and scrolls are dropped until the render thread has handled the decode-end message,
        // which sets the flag that selectReady reads.
        if (mRenderThread.selectReady()) {
            notifySelectChange(pos);
        }
    }

    private void notifyScroll() {
        if (mSelectChangeListener != null) {
            mSelectChangeListener.onScroll();
        }
    }

    private void notifySelectChange(float pos) {
        // The listener hears only of frames whose index differs from mCurrentIndex, so moving
        // within one frame's progress range sends nothing. The selector position is still sent to
        // the render thread on every call.
        if(mSelectChangeListener != null && mVideoFrameProvider != null) {
            YUVData data = mVideoFrameProvider.getDataByProgress(pos);
            if(data != null) {
                int frameIndex = data.index;
                if(mCurrentIndex != frameIndex) {
                    mCurrentIndex = frameIndex;
                    mSelectChangeListener.onSelectFrame(data, pos);
                }
            }
        }
        mRenderThread.setSelectFrameProgress(pos);
    }

    /**
     * Reached on the UI thread, posted from the render thread once the decode-end message has
     * placed the selector.
     */
    private void notifySelectInit(float pos) {
        SelectChangeListener listener = mSelectChangeListener;
        if(listener != null) {
            listener.onSelectProgressInit(pos);
        }
    }

    private void generateItemPosition() {
        // Needs both the frame ratio and a measured size. It runs from onSizeChanged and from
        // setFrameSize, so whichever comes second builds the model.
        if (mFrameRatio > 0 && getWidth() > 0 && getHeight() > 0) {
            int width = getWidth();
            int height = getHeight();
            // Thumbnails take 75.2% of the view height and the selector takes the full height. For
            // vertical degrees the ratio is inverted because the frame is shown rotated. Example:
            // height 100, ratio 16/9, not vertical: itemHeight 75, itemWidth round(133.3)=133,
            // selectItemWidth round(177.8)=178.
            int itemHeight = Math.round(0.752f * height);
            int itemWidth = Math.round(TextureUtils.isVerticalDegree(mFrameDegree) ? itemHeight / mFrameRatio : itemHeight * mFrameRatio);
            int selectItemWidth = Math.round(TextureUtils.isVerticalDegree(mFrameDegree) ? height / mFrameRatio : height * mFrameRatio);
            // ceil makes the strip cover the whole width, capped at 30 items. With width 1080 and
            // itemWidth 133 this gives ceil(8.12)=9, so previewWidth is 1197 and itemHeightOffset
            // is round(12.5)=13.
            int itemSize = Math.min((int) Math.ceil(width / (float) itemWidth), 30);
            mItemPositionModel = new ItemPositionModel();
            mItemPositionModel.viewWidth = width;
            mItemPositionModel.viewHeight = height;
            mItemPositionModel.itemWidth = itemWidth;
            mItemPositionModel.itemHeight = itemHeight;
            mItemPositionModel.selectItemWidth = selectItemWidth;
            mItemPositionModel.selectItemHeight = height;
            mItemPositionModel.itemSize = itemSize;
            mItemPositionModel.itemHeightOffset = Math.round((height - itemHeight) / 2.0f);
            mItemPositionModel.previewWidth = itemWidth * itemSize;
            // A new model object is built on every call and passed to the thread, so the thread
            // never holds an instance that is still being filled in.
            mRenderThread.setItemPositionModel(mItemPositionModel);
            float correctionValue = getResources().getDimension(R.dimen.motion_photo_menu_correction_size);
            // Converts the pixel snap radius into progress units relative to the view width.
            mCorrectionSize = correctionValue / width;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        generateItemPosition();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The surface and its size go to the render thread, which creates its GL surface there.
        mRenderThread.sendSurfaceCreated(surfaceTexture, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        // The size change is posted to the render thread's handler, so mViewRect is updated on the
        // GL thread and not on the UI thread.
        mRenderThread.mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRenderThread.onSurfaceChanged(width, height);
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d("MenuView", "onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public void setFrameSize(VideoFrameManager.FrameSize frameSize) {
        // Width over height of the decoded frame, before any rotation; generateItemPosition
        // applies the degree.
        mFrameRatio = frameSize.frameWidth / (float) frameSize.frameHeight;
        mFrameDegree = frameSize.frameDegree;
        mRenderThread.setFrameSize(frameSize);
        generateItemPosition();
    }

    public void setFormat(MediaFormat mediaFormat) {
        mRenderThread.setFormat(mediaFormat);
    }

    public void appendFrameData(int index, YUVData data) {
        mRenderThread.setItemData(index, data);
    }

    public void notifyDecodeEnd() {
        PhotoInfoProvider provider = mPhotoInfoProvider;
        if(provider != null) {
            long timeUs = provider.getSelectPresentationTimeUs();
            // Maps the photo's selected presentation time to a frame index, then to a progress,
            // and sends it to the render thread as the initial selector position. It does nothing
            // without a PhotoInfoProvider, and mVideoFrameProvider must already be set because it
            // is used without a check.
            mCurrentIndex = mVideoFrameProvider.getIndexByPresentationTimeUs(timeUs);
            float progress = mVideoFrameProvider.getProgressByIndex(mCurrentIndex);
            mRenderThread.notifyDecodeEnd(progress);
        }
    }

    private static void generateSelectFrameRect(Rect rect, ItemPositionModel data, float progress) {
        if (data == null) {
            return;
        }
        // The selector's left edge slides from 0 to viewWidth - selectItemWidth as progress goes
        // from 0 to 1. With 1080 and 178, progress 0.5 gives left 451 and right 629.
        rect.left = Math.round((data.viewWidth - data.selectItemWidth) * progress);
        rect.right = rect.left + data.selectItemWidth;
        rect.top = 0;
        rect.bottom = data.viewHeight;
    }

    private static void generateItemFrameRect(RectF rect, ItemPositionModel data, int index) {
        // The offset goes negative when the strip is wider than the view, so the overflow is split
        // evenly on both sides. With 1080 and 1197 the offset is -58.5, and item 2 starts at -58.5
        // + 266 = 207.5.
        float offset = (data.viewWidth - data.previewWidth) / 2f;
        rect.left = offset + index * data.itemWidth;
        rect.right = rect.left + data.itemWidth;
        rect.top = data.itemHeightOffset;
        rect.bottom = rect.top + data.itemHeight;
    }

    public void setSelectChangeListener(SelectChangeListener listener) {
        mSelectChangeListener = listener;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setCurrentProgress(float progress) {
        // Unlike touch input, this path does not wait for selectReady; it moves the selector and
        // may notify the listener at once.
        notifySelectChange(progress);
    }

    private void cancelAnimator() {
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
        }
    }

    public void setVideoFrameProvider(VideoFrameProvider provider) {
        mVideoFrameProvider = provider;
    }

    public void setPhotoInfoProvider(PhotoInfoProvider provider) {
        mPhotoInfoProvider = provider;
    }

    /**
     * Fills the caller's rect in pixels and leaves it untouched while no position model exists.
     */
    public void getSelectRectByProgress(Rect rect, float progress) {
        generateSelectFrameRect(rect, mItemPositionModel, progress);
    }

    /**
     * The float is autoboxed into the raw list.
     */
    public void addAttachItem(float pos) {
        mAttachItems.add(pos);
    }

    public void release() {
        mRenderThread.sendShutdown();
        ValueAnimator animator = mScrollAnimator;
        if(animator != null) {
            // Update listeners are removed before cancel, so cancelling cannot push one more
            // progress into a view that is being released.
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }

    /**
     * Message payload pairing a decoded frame with its index for MSG_SET_ITEM_DATA.
     */
    private static class ItemYuvData {
        YUVData data;
        int index;
    }

    /**
     * Pixel layout in view coordinates. It is built on the UI thread and read by the render thread
     * once sent.
     */
    private static class ItemPositionModel {
        int viewWidth;
        int viewHeight;
        int itemWidth;
        int itemHeight;
        int itemHeightOffset;
        int selectItemWidth;
        int selectItemHeight;
        int previewWidth;
        int itemSize;
    }

    /**
     * Holds the view weakly, so the running thread does not keep the view alive. Its fields are
     * changed in its own callbacks, except mDecodeEnd, which the UI thread reads through
     * selectReady and which is therefore an AtomicBoolean.
     */
    private static class GLRenderThread extends RenderThread {
        private static final int MSG_SET_ITEM_DATA = 100;
        private static final int MSG_SET_FRAME_SIZE = 101;
        private static final int MSG_SET_POSITION_MODEL = 102;
        private static final int MSG_SET_SELECT_PROGRESS = 103;
        private static final int MSG_NOTIFY_DECODE_END = 104;
        private static final int MSG_SET_FORMAT = 105;

        private GLFBOManager mGLFBOManager;
        private WeakReference mViewWeakReference;
        private Handler mHandler;
        private GLYUVShader mGLYUVShader;
        private GLTextureShader mGLTextureShader;
        private boolean mSurfaceInit = false;
        /**
         * Texture coordinates rotated for the frame degree when MSG_SET_FRAME_SIZE is handled.
         */
        private float[] mTextureCood = new float[8];
        private MediaFormat mMediaFormat;
        private int mFrameWidth;
        private int mFrameHeight;
        private int mFrameCount;
        private int mFrameDegree;
        /**
         * -1 means no selector texture yet; onDrawFrame then draws the selected frame without the
         * mask and border.
         */
        private int mSelectTexture = -1;
        private int mSelectMaskTexture = -1;
        private GLFBOManager mSelectMaskFBO;
        private RectF mViewRect = new RectF();
        private Rect mSelectFrameRect = new Rect();
        private RectF mRectF = new RectF();
        private float[] mSelectFramePosition = new float[8];
        private ItemPositionModel mItemPositionModel;
        /**
         * -1 until a progress arrives through MSG_SET_SELECT_PROGRESS or MSG_NOTIFY_DECODE_END.
         */
        private float mSelectFrameProgress = -1;
        private AtomicBoolean mDecodeEnd = new AtomicBoolean(false);
        /**
         * One FrameRenderData per thumbnail slot, rebuilt whenever a position model arrives.
         */
        private List mFrameRenderDataList = new ArrayList();

        GLRenderThread(MenuView view) {
            mViewWeakReference = new WeakReference(view);
            start();
            // Waiting first makes getHandler return the handler of the running looper, which every
            // send method needs.
            waitUntilReady();
            mHandler = getHandler();
        }

        @Override
        protected void onSurfaceCreated(int width, int height) {
            super.onSurfaceCreated(width, height);
            mViewRect.set(0, 0, width, height);
            mSurfaceInit = true;
            // The YUV shader needs a surface, the frame size and the format. notifyInitShader is
            // called here and on MSG_SET_FORMAT to cover both orders of arrival.
            notifyInitShader();

            // The FBOs are created at surface size only if a position model has not already
            // created them.
            if(mGLFBOManager == null) {
                mGLFBOManager = new GLFBOManager(width, height, width, height);
            }

            if(mSelectMaskFBO == null) {
                mSelectMaskFBO = new GLFBOManager(width, height, width, height);
            }
            if(mGLTextureShader == null) {
                mGLTextureShader = new GLTextureShader();
            }
            // Returns early if no position model has arrived; MSG_SET_POSITION_MODEL builds the
            // textures later.
            generateSelectTexture(mItemPositionModel);
        }

        @Override
        protected void onSurfaceChanged(int width, int height) {
            mViewRect.set(0, 0, width, height);
            requestRender();
        }

        @Override
        protected void onDrawFrame() {
            VideoFrameProvider frameProvider;
            // Thumbnails are drawn once each into a persistent FBO, tracked by the rendered flag;
            // slots whose frame is not decoded yet are retried on later frames. The whole FBO is
            // then copied to the screen on every frame.
            if (canDraw() && (frameProvider = getFrameProvider()) != null) {
                for(int i = 0; i < mFrameRenderDataList.size(); i++) {
                    FrameRenderData data = (FrameRenderData) mFrameRenderDataList.get(i);
                    if(data == null || data.rendered) {
                        continue;
                    }
                    int index = data.frameIndex;
                    // Goes from slot frame index to progress and back to data, so the lookup uses
                    // the provider's own progress mapping.
                    float progress = frameProvider.getProgressByIndex(index);
                    YUVData yuvData = frameProvider.getDataByProgress(progress);
                    if(yuvData != null) {
                        draw(yuvData, data.glPosition);
                        data.rendered = true;
                    }
                }
                mGLTextureShader.drawFBO(mGLFBOManager.getTextureId());
                YUVData selectData = frameProvider.getDataByProgress(mSelectFrameProgress);
                if(selectData == null) {
                    // Without data at the selected progress, only the strip is drawn this frame.
                    return;
                }
                selectData.configYuvShader(mGLYUVShader);
                if(mSelectTexture == -1) {
                    mGLYUVShader.draw(mSelectFramePosition, mTextureCood);
                } else {
                    // Clip the selected frame by the selector mask, then draw the selector on top.
                    mSelectMaskFBO.bind();
                    GLES20.glClearColor(0, 0, 0, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    // The first pass copies the white mask straight in. The second blend scales
                    // the frame's color by the destination alpha and keeps the mask alpha, so the
                    // frame shows only inside the mask.
                    GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ZERO);
                    mGLTextureShader.draw(mSelectMaskTexture);
                    GLES20.glBlendFuncSeparate(GLES20.GL_DST_ALPHA, GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ONE);

                    mGLYUVShader.draw(GLTextureShader.CUBE_REVERSE, mTextureCood);
                    GLES20.glDisable(GLES20.GL_BLEND);
                    mSelectMaskFBO.unBind();
                    GLES20.glEnable(GLES20.GL_BLEND);
                    // Premultiplied source-over composite: first the masked frame, then the
                    // selector border on top, both at the selector's position.
                    GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
                    mGLTextureShader.draw(mSelectMaskFBO.getTextureId(), mSelectFramePosition);
                    GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
                    mGLTextureShader.draw(mSelectTexture, mSelectFramePosition);
                    GLES20.glDisable(GLES20.GL_BLEND);
                }
            }
        }

        @Override
        protected void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SET_FORMAT:
                    // Setting the format may be the last missing input for the YUV shader.
                    mMediaFormat = (MediaFormat) message.obj;
                    notifyInitShader();
                    return;
                case MSG_SET_ITEM_DATA:
                    ItemYuvData data = (ItemYuvData) message.obj;
                    if(canDraw()) {
                        // Incoming frames are used only as placeholders; onDrawFrame draws the
                        // real thumbnails from the provider.
                        onDrawPlaceHolderItem(data);
                        render();
                    }
                    return;
                case MSG_SET_FRAME_SIZE:
                    VideoFrameManager.FrameSize size = (VideoFrameManager.FrameSize) message.obj;
                    mFrameWidth = size.frameWidth;
                    mFrameHeight = size.frameHeight;
                    mFrameDegree = size.frameDegree;
                    mFrameCount = size.frameCount;
                    // Recomputes mTextureCood for the new rotation, which both thumbnails and the
                    // selected frame use.
                    TextureUtils.configTextureCoodByDegree(mFrameDegree, mTextureCood);
                    return;
                case MSG_SET_POSITION_MODEL:
                    ItemPositionModel modelTmp = mItemPositionModel;
                    mItemPositionModel = (ItemPositionModel) message.obj;
                    // The FBOs are recreated at the model's view size when the size differs from
                    // the previous model or when an FBO already exists; the old ones are cleared
                    // first.
                    if((modelTmp != null && (modelTmp.viewWidth != mItemPositionModel.viewWidth
                            || modelTmp.viewHeight != mItemPositionModel.viewHeight)
                            ) || mGLFBOManager != null) {
                        int viewWidth = mItemPositionModel.viewWidth;
                        int viewHeight = mItemPositionModel.viewHeight;
                        GLFBOManager manager = mGLFBOManager;
                        if(manager != null) {
                            manager.clear();
                        }
                        mGLFBOManager = new GLFBOManager(viewWidth, viewHeight, viewWidth, viewHeight);
                        if(mSelectMaskFBO != null) {
                            mSelectMaskFBO.clear();
                        }
                        mSelectMaskFBO = new GLFBOManager(viewWidth, viewHeight, viewWidth, viewHeight);
                    }
                    // The new slot list starts unrendered, so onDrawFrame redraws every thumbnail.
                    // The selector rect is built before the selector textures because
                    // generateSelectTexture sizes them from it.
                    generateFrameRenderData(mItemPositionModel);
                    generateSelectFrameRect(mItemPositionModel, mSelectFrameProgress);
                    generateSelectTexture(mItemPositionModel);
                    render();
                    return;
                case MSG_SET_SELECT_PROGRESS:
                    // obtainMessage autoboxed the float, so obj is a Float.
                    mSelectFrameProgress = (Float) message.obj;
                    generateSelectFrameRect(mItemPositionModel, mSelectFrameProgress);
                    render();
                    return;
                case MSG_NOTIFY_DECODE_END:
                    // Set first so the UI thread's selectReady turns true before the listener gets
                    // the initial progress.
                    mDecodeEnd.set(true);
                    mSelectFrameProgress = (Float) message.obj;
                    VideoFrameProvider frameProvider = getFrameProvider();
                    if(frameProvider != null) {
                        YUVData data1 = frameProvider.getDataByProgress(1);
                        // canDraw is checked before indexing, and it guarantees the slot list is
                        // non-empty, so the last slot is drawn from progress 1 right away.
                        if(data1 != null && canDraw()) {
                            draw(data1, ((FrameRenderData) mFrameRenderDataList.get(mFrameRenderDataList.size() - 1)).glPosition);
                        }
                    }
                    generateSelectFrameRect(mItemPositionModel, mSelectFrameProgress);
                    render();
                    // Posted back to the UI thread through the weak view reference.
                    notifySelectInit(mSelectFrameProgress);
                    return;
                default:
                    break;
            }
        }

        private void draw(YUVData yuvData, float[] position) {
            mGLFBOManager.bind();
            GLES20.glEnable(GLES20.GL_BLEND);
            // DST_ALPHA scales the frame by the alpha already in the FBO, and ZERO/ONE keeps that
            // alpha. Thumbnails therefore appear only where generateSelectTexture painted its
            // black band shape.
            GLES20.glBlendFuncSeparate(GLES20.GL_DST_ALPHA, GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ONE);
            yuvData.configYuvShader(mGLYUVShader);
            mGLYUVShader.draw(position, mTextureCood);
            GLES20.glDisable(GLES20.GL_BLEND);
            mGLFBOManager.unBind();
        }

        // When the first item's frame arrives, it fills every item slot as a placeholder.
        private void onDrawPlaceHolderItem(ItemYuvData data) {
            int size = mFrameRenderDataList.size();
            int position = -1;
            for(int i = 0; i < size; i++) {
                FrameRenderData renderData = (FrameRenderData) mFrameRenderDataList.get(i);
                // Keeps the last matching slot; only a match at slot 0 triggers drawing, and
                // frames for other slots are ignored here.
                if(data.index == renderData.frameIndex) {
                    position = i;
                }
            }
            if(position == 0) {
                mGLFBOManager.bind();
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFuncSeparate(GLES20.GL_DST_ALPHA, GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ONE);
                data.data.configYuvShader(mGLYUVShader);
                // The one first frame is drawn into every slot, so the strip is filled before the
                // other frames arrive.
                for (FrameRenderData renderData : (List<FrameRenderData>) mFrameRenderDataList) {
                    mGLYUVShader.draw(renderData.glPosition, mTextureCood);
                }
                GLES20.glDisable(GLES20.GL_BLEND);
                mGLFBOManager.unBind();
            }
        }

        private void generateFrameRenderData(ItemPositionModel model) {
            mViewRect.set(0, 0, model.viewWidth, model.viewHeight);
            mFrameRenderDataList.clear();
            int itemSize = model.itemSize;
            RectF itemRectF = new RectF();
            for(int i = 0; i < itemSize; i++) {
                FrameRenderData data = new FrameRenderData();
                float[] glPosition = new float[8];
                generateItemFrameRect(itemRectF, model, i);
                TextureUtils.configGLPositionByRect(glPosition, itemRectF, mViewRect);
                data.glPosition = glPosition;
                mFrameRenderDataList.add(data);
                // Spreads frame indices evenly from first to last. With 9 slots and 61 frames,
                // slot 4 gets round(0.5 * 60) = 30, slot 0 gets 0 and slot 8 gets 60.
                data.frameIndex = Math.round(((i / (float) (itemSize - 1)) * (mFrameCount - 1)));
                data.rendered = false;
            }
        }

        private void generateSelectFrameRect(ItemPositionModel data, float progress) {
            MenuView.generateSelectFrameRect(mSelectFrameRect, data, progress);
            mRectF.set(mSelectFrameRect);
            // Converts the pixel rect to GL vertex positions relative to mViewRect, the current
            // view bounds.
            TextureUtils.configGLPositionByRect(mSelectFramePosition, mRectF, mViewRect);
        }

        private void generateSelectTexture(ItemPositionModel model) {
            if(model == null) {
                return;
            }
            GLFBOManager fboManager = mGLFBOManager;
            if(fboManager == null) {
                return;
            }
            // Sized from mSelectFrameRect, so generateSelectFrameRect must have run with the
            // current model before this.
            int w = mSelectFrameRect.width();
            int h = mSelectFrameRect.height();
            Drawable drawable = getSelectDrawable();
            if(drawable != null) {
                int[] temp = new int[1];
                Rect rect = new Rect();
                rect.set(0, 0, w, h);
                // The same drawable is rasterized three times: untinted as the border, tinted
                // white as the mask, and tinted black across the thumbnail band.
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(rect);
                drawable.setTintList(null);
                drawable.draw(canvas);
                if(mSelectTexture != -1) {
                    // The previous pair of textures is deleted before new ids replace them.
                    GLES20.glDeleteTextures(2, new int[]{mSelectTexture, mSelectMaskTexture}, 0);
                }
                int texture = OpenGlUtils.loadTexture(bitmap, -1);
                mSelectTexture = texture;

                // The 1 px inset keeps the mask just inside the border, so the frame's edge is
                // covered by the border.
                rect.inset(1, 1);
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                drawable.setBounds(rect);
                drawable.setTint(Color.WHITE);
                drawable.draw(canvas);
                texture = OpenGlUtils.loadTexture(bitmap, -1);
                mSelectMaskTexture = texture;

                int itemHeightOffset = model.itemHeightOffset;
                // The black shape spans the view width over the thumbnail band. It is painted into
                // the cleared thumbnail FBO as the alpha template that draw() multiplies against.
                rect.set(0, itemHeightOffset, model.viewWidth, itemHeightOffset + model.itemHeight);
                bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, rect.width(), rect.height());
                drawable.setTint(Color.BLACK);
                drawable.draw(canvas);
                // temp keeps the id so the texture can be deleted once it has been drawn into the
                // FBO.
                texture = temp[0] = OpenGlUtils.loadTexture(bitmap, -1);

                RectF rectF = new RectF(rect);
                float[] arr = new float[8];
                TextureUtils.configGLPositionByRect(arr, rectF, mViewRect);

                fboManager.bind();
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                mGLTextureShader.draw(texture, arr);

                fboManager.unBind();

                GLES20.glDeleteTextures(1, temp, 0);
            }
        }

        private void notifyInitShader() {
            Log.d("MenuView", "notifyInitShader " + mSurfaceInit + " mFrame w:" + mFrameWidth + " ,h:" + mFrameHeight);
            // The shader is built once, after the surface exists and the frame size and format are
            // known.
            if(mSurfaceInit && mFrameWidth > 0 && mFrameHeight > 0) {
                if(mGLYUVShader == null && mMediaFormat != null) {
                    mGLYUVShader = new GLMotionPhotoShader(mFrameWidth, mFrameHeight, mMediaFormat);
                }
            }
        }

        private void notifySelectInit(float pos) {
            // If the view has been collected, the notification is dropped.
            MenuView menuView = (MenuView) mViewWeakReference.get();
            if(menuView != null) {
                menuView.post(new Runnable() {
                    @Override
                    public void run() {
                        menuView.notifySelectInit(pos);
                    }
                });
            }
        }

        void setItemData(int index, YUVData data) {
            ItemYuvData yuvData = new ItemYuvData();
            yuvData.index = index;
            yuvData.data = data;
            Message message = mHandler.obtainMessage(MSG_SET_ITEM_DATA, yuvData);
            mHandler.sendMessage(message);
        }

        void setFrameSize(VideoFrameManager.FrameSize size) {
            Message message = mHandler.obtainMessage(MSG_SET_FRAME_SIZE, size);
            mHandler.sendMessage(message);
        }

        void setFormat(MediaFormat format) {
            Message message = mHandler.obtainMessage(MSG_SET_FORMAT, format);
            mHandler.sendMessage(message);
        }

        void setItemPositionModel(ItemPositionModel model) {
            Message message = mHandler.obtainMessage(MSG_SET_POSITION_MODEL, model);
            mHandler.sendMessage(message);
        }

        void setSelectFrameProgress(float progress) {
            // Pending progress messages are dropped first, so a fast drag leaves only the newest
            // position in the queue.
            mHandler.removeMessages(MSG_SET_SELECT_PROGRESS);
            Message message = mHandler.obtainMessage(MSG_SET_SELECT_PROGRESS, progress);
            mHandler.sendMessage(message);
        }

        void notifyDecodeEnd(float pos) {
            Message message = mHandler.obtainMessage(MSG_NOTIFY_DECODE_END, pos);
            mHandler.sendMessage(message);
        }

        boolean selectReady() {
            return mDecodeEnd.get();
        }

        private VideoFrameProvider getFrameProvider() {
            MenuView view = (MenuView) mViewWeakReference.get();
            if(view != null) {
                return view.mVideoFrameProvider;
            }
            return null;
        }

        private Drawable getSelectDrawable() {
            MenuView view = (MenuView) mViewWeakReference.get();
            if(view != null) {
                return view.mSelectDrawable;
            }
            return null;
        }

        private boolean canDraw() {
            // The shader, the thumbnail FBO and at least one slot must all exist before any
            // thumbnail can be drawn.
            return mGLYUVShader != null && mGLFBOManager != null && mFrameRenderDataList.size() > 0;
        }

        @Override
        protected void releaseGl() {
            super.releaseGl();
            if(mGLYUVShader != null) {
                mGLYUVShader.destroy();
                mGLYUVShader = null;
            }
            if(mGLFBOManager != null) {
                mGLFBOManager.clear();
                mGLFBOManager = null;
            }
            if(mGLTextureShader != null) {
                mGLTextureShader.destroy();
                mGLTextureShader = null;
            }
            if(mSelectMaskFBO != null) {
                mSelectMaskFBO.clear();
                mSelectMaskFBO = null;
            }
            // Deletes both selector textures after the shaders and FBOs are freed.
            GLES20.glDeleteTextures(2, new int[]{mSelectTexture, mSelectMaskTexture}, 0);
            Log.d("MenuView", "releaseGl");
        }

        /**
         * One thumbnail slot: its vertex positions, the frame index it shows, and whether it is
         * already in the FBO.
         */
        static class FrameRenderData {
            float[] glPosition;
            int frameIndex;
            boolean rendered;
        }
    }

    private class GesListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running smooth scroll before the listener hears onDown.
            cancelAnimator();
            if (mSelectChangeListener != null) {
                mSelectChangeListener.onDown();
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mItemPositionModel != null) {
                // A tap moves the selector straight to the tapped point, using the same snapping
                // as a drag.
                onProgressChange(getProgress(e.getX()));
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mItemPositionModel != null) {
                notifyScroll();
                onProgressChange(getProgress(e2.getX()));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are not handled, so the selection stays where the last scroll left it.
            return false;
        }

        void onActionUp() {
            SelectChangeListener listener = mSelectChangeListener;
            if(listener != null) {
                listener.onSelectUp();
            }
        }

        private float getProgress(float x) {
            // Maps the finger to the selector's center. With x 540, selector width 178 and view
            // width 1080: (540 - 89) / 902 = 0.5. Values are clamped to 0..1 and then snapped.
            float posTemp = (x - mItemPositionModel.selectItemWidth / 2.0f) / (mItemPositionModel.viewWidth - mItemPositionModel.selectItemWidth);
            if (posTemp < 0) {
                posTemp = 0;
            }
            if (posTemp > 1) {
                posTemp = 1;
            }
            return correctionPosition(posTemp);
        }
    }

    /**
     * Each animated value goes through setCurrentProgress, so it moves the selector without the
     * decode-end check that touch input has.
     */
    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();
            setCurrentProgress(value);
        }
    };

    /**
     * Cancel and normal end both report onSmoothScrollEnd, so the listener sees the same signal
     * either way.
     */
    private AnimatorListenerAdapter mAnimatorListenerAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator animation) {
            if (mSelectChangeListener != null) {
                mSelectChangeListener.onSmoothScrollEnd();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (mSelectChangeListener != null) {
                mSelectChangeListener.onSmoothScrollEnd();
            }
        }
    };

    /**
     * Callbacks run on the UI thread: frame changes from touch or setCurrentProgress, the initial
     * progress after decode end, and touch and scroll phases.
     */
    public interface SelectChangeListener {
        void onSelectFrame(YUVData data, float progress);

        void onSelectProgressInit(float progress);

        void onDown();

        void onScroll();

        void onSmoothScrollEnd();

        void onSelectUp();
    }

}

/*
 * Renders an animated refocus effect frame by frame with OpenGL ES and encodes it into an H.264
 * MP4 file. generateVideo builds a MediaCodec encoder, wraps its input surface as an EGL window
 * surface, and hands the frames to drawOnSurface. For each frame, drawOnSurface draws the native
 * YUV image and a watermark onto that surface, stamps a presentation time, swaps buffers and
 * drains encoded output into a MediaMuxer. The muxer track is added and started only when the
 * encoder reports its output format. For DynamicEffectBasic effects, frames with the same blur
 * level are rendered once into an offscreen framebuffer and then reused, and release runs in a
 * finally block to free the codec, muxer, shaders, cached framebuffers and surface.
 */
package com.miui.extraphoto.refocus.core;

import android.content.res.Resources;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import com.miui.extraphoto.common.feature.watermark.WaterMarkPainter;
import com.miui.extraphoto.common.gles.EglCore;
import com.miui.extraphoto.common.gles.WindowSurface;
import com.miui.extraphoto.common.gles.shader.GLFBOManager;
import com.miui.extraphoto.common.gles.shader.GLTextureShader;
import com.miui.extraphoto.common.gles.shader.GLYUVShader;
import com.miui.extraphoto.common.gles.utils.TextureUtils;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.core.dynamic.DynamicEffect;
import com.miui.extraphoto.refocus.core.dynamic.DynamicEffectBasic;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DualPhotoVideoGenerator {
    private static final String TAG = "DualPhotoVideoGenerator";
    private Surface mInputSurface;
    private static final float I_FRAME_INTERVAL = 1;//I帧间隔
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private static final int FRAME_RATE = 30;
    /**
     * Eight texture coordinates copied from GLTextureShader.TEXTURE_NO_ROTATION and mirrored when
     * the photo is mirrored. They are passed to every YUV draw.
     */
    private float[] mTextureCood = new float[8];
    /**
     * Planar Y, U and V buffers sized once in initBuffer, handed to the native context's
     * configYuvData and then uploaded by the YUV shader.
     */
    private byte[] mYData;
    private byte[] mUData;
    private byte[] mVData;
    private final DynamicEffect mDynamicEffect;
    private PhotoInfoProvider mPhotoInfoProvider;
    private DualPhotoNativeContext mDualPhotoNativeContext;
    private final int mWidth;
    private final int mHeight;
    private final int mVideoWidth;
    private final int mVideoHeight;
    private final int mTotalFrame;
    /**
     * Framebuffers keyed by blur level size. Only the DynamicEffectBasic path fills this, and
     * release frees and clears it.
     */
    private SparseArray<GLFBOManager> mBufferSparseArray;
    private GLYUVShader mGLYUVShader;
    private GLTextureShader mGLTextureShader;
    private final int mOrientation;
    private WaterMarkPainter mWaterMarkPainter;
    private MediaCodec mEncoder;
    private MediaMuxer mediaMuxer;
    /**
     * Stays -1 until the encoder reports its output format and the muxer adds the track.
     */
    private int mTrackIndex;
    private EglCore mEglCore;
    private WindowSurface mInputWindowSurface;

    public DualPhotoVideoGenerator(Resources resources, EglCore eglCore, final DynamicEffect dynamicEffect, PhotoInfoProvider photoInfoProvider,
                                   DualPhotoNativeContext dualPhotoNativeContext, int width, int height) {
        this.mDynamicEffect = dynamicEffect;
        this.mPhotoInfoProvider = photoInfoProvider;
        this.mDualPhotoNativeContext = dualPhotoNativeContext;
        this.mWidth = width;
        this.mHeight = height;
        this.mVideoWidth = width;
        this.mVideoHeight = height;
        // initBuffer reads mWidth and mHeight, so it must run after they are assigned.
        initBuffer();
        // The frame count comes from the effect at 30 fps, and the encode loop runs exactly this
        // many times.
        mTotalFrame = this.mDynamicEffect.getTotalFrame(FRAME_RATE);
        mBufferSparseArray = new SparseArray<>();
        mEglCore = eglCore;
        mGLYUVShader = new GLYUVShader(mWidth, mHeight);
        mGLTextureShader = new GLTextureShader();
        mOrientation = this.mPhotoInfoProvider.getDepthDataOrientation();
        generateTextureCood(mTextureCood, mOrientation, this.mPhotoInfoProvider.isMirror());
        mWaterMarkPainter = new WaterMarkPainter(resources, mWidth, mHeight, photoInfoProvider.getOriginBitmapWidth(), photoInfoProvider.getOriginBitmapHeight(),
                mPhotoInfoProvider.getDepthDataOrientation(), photoInfoProvider.getWaterMarkManager());
        mWaterMarkPainter.generateWaterMarkTexture();
    }

    /**
     * The copy length is taken from the destination array, so the source must hold at least eight
     * values. Mirroring depends on orientation because the axis to flip changes with rotation.
     */
    private static void generateTextureCood(float[] textureCood, int orientation, boolean isMirror) {
        System.arraycopy(GLTextureShader.TEXTURE_NO_ROTATION, 0, textureCood, 0, textureCood.length);
        if (isMirror) {
            TextureUtils.mirrortextureCoord(textureCood, orientation);
        }
    }

    /**
     * Index runs from 0 to totalFrame-1, so with 30 frames progress goes 0, 1/30 … 29/30 and never
     * reaches 1.0.
     */
    private static float getCurrentProgress(int currentStep, int totalFrame) {
        return ((float) currentStep) / totalFrame;
    }

    private static ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        // Lollipop added per-index buffer accessors, and older releases only expose the whole
        // buffer array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(index);
        } else {
            return codec.getInputBuffers()[index];
        }

    }

    private static ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(index);
        } else {
            return codec.getOutputBuffers()[index];
        }
    }

    /**
     * Generates a frame of data using GL commands.
     */
    private void generateFrame(int index) {
        // Blur-level effects can produce the same image for many frames, so each distinct level is
        // rendered once and cached.
        if (mDynamicEffect instanceof DynamicEffectBasic) {
            DynamicEffectBasic dynamicEffect = (DynamicEffectBasic) mDynamicEffect;
            int blurLevelSize = dynamicEffect.getBlurLevelSizeByProgress(getCurrentProgress(index, mTotalFrame));
            GLFBOManager cacheBuffer = mBufferSparseArray.get(blurLevelSize);
            // On a cache miss the effect is configured before the YUV buffers are requested from
            // the native context. As a result, each blur level costs one native pass.
            if (cacheBuffer == null) {
                dynamicEffect.configEffectByBlurLevel(blurLevelSize);
                mDualPhotoNativeContext.configYuvData(mYData, mUData, mVData);
                // The cache framebuffer has the video size, so the cached texture can later be
                // drawn full-frame without scaling.
                cacheBuffer = new GLFBOManager(mVideoWidth, mVideoHeight, mVideoWidth, mVideoHeight);
                cacheBuffer.bind();
                drawByYUV();
                cacheBuffer.unBind();
                mBufferSparseArray.put(blurLevelSize, cacheBuffer);
            }
            // Draws the cached texture into whatever is bound now, which is the encoder's window
            // surface.
            mGLTextureShader.drawFBO(cacheBuffer.getTextureId());
        } else {
            // Other effects are configured by raw progress and re-rendered every frame with no
            // caching.
            mDynamicEffect.configEffectByProgress(getCurrentProgress(index, mTotalFrame));
            mDualPhotoNativeContext.configYuvData(mYData, mUData, mVData);
            drawByYUV();
        }
    }

    private void initBuffer() {
        // 4:2:0 layout, so U and V are each a quarter of Y. For example, 1920x1080 gives 2,073,600
        // Y bytes and 518,400 bytes for each chroma plane.
        int ySize = mWidth * mHeight;
        int uvSize = ySize / 4;
        mYData = new byte[ySize];
        mUData = new byte[uvSize];
        mVData = new byte[uvSize];
    }

    private void prepareEncoder(String path) {
        try {

            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mVideoWidth, mVideoHeight);
            // Set some properties.  Failing to specify some of these can cause the MediaCodec configure() call to throw an unhelpful exception.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Bit rate is five bits per pixel per second. For example, 1920x1080 gives 10,368,000
            // bps.
            format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoWidth * mVideoHeight * 5);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure and before start, as MediaCodec
            // requires.
            mInputSurface = mEncoder.createInputSurface();
            mEncoder.start();
            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int rotation = mPhotoInfoProvider.getDepthDataDegree();
            // For example, a degree value of 450 becomes a 90 orientation hint. The hint is set
            // here because the muxer only starts later, in drainEncoder.
            mediaMuxer.setOrientationHint(rotation % 360);
            mTrackIndex = -1;
            mInputWindowSurface = new WindowSurface(mEglCore, mInputSurface, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void drawOnSurface() {
        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        // Makes the encoder surface current so all GL draws below land in encoder input.
        mInputWindowSurface.makeCurrent();
        GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 0);
        // Each iteration draws one frame and submits it with swapBuffers. It then drains output
        // without waiting, except on the last frame, where end of stream is signalled and the
        // drain waits for it.
        for (int i = 0; i < mTotalFrame; i++) {
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClearColor(0, 0, 0, 0);
            generateFrame(i);
            // presentation time is expected in nanoseconds
            mInputWindowSurface.setPresentationTime(computePresentationTime(i, FRAME_RATE) * 1000L);
            mInputWindowSurface.swapBuffers();
            drainEncoder(i == (mTotalFrame - 1), mBufferInfo);
        }
    }

    /**
     * The BufferInfo is shared across calls and overwritten by each dequeue. When endOfStream is
     * false the loop exits as soon as no output is ready, and when it is true the loop keeps
     * polling until the EOS-flagged buffer arrives.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo mBufferInfo) {
        if (endOfStream) {
            try {
                mEncoder.signalEndOfInputStream();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
        while (true) {
            // Waits up to 10,000 microseconds (10 ms) for an output buffer.
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    Log.i(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.i(TAG, "encoder output format changed: " + newFormat);
                // now that we have the output format, start the muxer
                mTrackIndex = mediaMuxer.addTrack(newFormat);
                mediaMuxer.start();
            } else if (encoderStatus < 0) {
                Log.i(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = getOutputBuffer(mEncoder, encoderStatus);

                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Codec config data is not written as a sample. The muxer already receives it
                // through the format given to addTrack.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    Log.d(TAG, "BufferInfo: " + mBufferInfo.offset + "," + mBufferInfo.size + "," + mBufferInfo.presentationTimeUs);
                    try {
                        mediaMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    } catch (Exception e) {
                        // A failed write drops this sample but lets encoding continue.
                        Log.i(TAG, "Too many frames");
                    }
                }

                // Every dequeued buffer is returned to the codec, whether or not it was written,
                // so the encoder can keep producing output.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.i(TAG, "reached end of stream unexpectedly");
                        break;      // out of while
                    } else {
                        Log.i(TAG, "end of stream reached");
                        break;      // out of while
                    }
                }

            }
        }
    }

    private static long computePresentationTime(int frameIndex, int frameRate) {
        // Integer microseconds. For example, frame 3 at 30 fps gives 3000000 / 30 + 132 = 100132.
        return 1000000 * frameIndex / frameRate + 132;
    }

    private void drawByYUV() {
        mGLYUVShader.configYUVData(mYData, mUData, mVData);
        // Draws with the orientation-adjusted coordinates into the current target, either a cache
        // framebuffer or the encoder surface. The watermark is then drawn into that same target.
        mGLYUVShader.draw(GLTextureShader.CUBE, mTextureCood);
        drawWartMark();
    }

    private void drawWartMark() {
        if (mWaterMarkPainter != null) {
            mWaterMarkPainter.glDrawWaterMark(mGLTextureShader);
        }
    }

    /**
     * The encoder is stopped before the muxer. After that the watermark, shaders, cached
     * framebuffers and window surface are freed.
     */
    private void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
            Log.d(TAG, "RELEASE CODEC");
        }
        if (mediaMuxer != null) {
            mediaMuxer.stop();
            mediaMuxer.release();
            mediaMuxer = null;
            Log.d(TAG, "RELEASE MUXER");
        }
        if (mWaterMarkPainter != null) {
            mWaterMarkPainter.release();
        }
        mGLYUVShader.destroy();
        mGLTextureShader.destroy();
        for (int i = 0; i < mBufferSparseArray.size(); i++) {
            int key = mBufferSparseArray.keyAt(i);
            // keyAt gives the key at the i-th slot, and get looks up that slot's framebuffer by
            // key.
            GLFBOManager cacheBuffer = mBufferSparseArray.get(key);
            if (cacheBuffer != null) {
                cacheBuffer.clear();
            }
        }
        mBufferSparseArray.clear();
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
        }
    }

    /**
     * Public entry point. The finally block runs release even when encoder setup fails or drawing
     * throws.
     */
    public void generateVideo(String path) {
        try {
            prepareEncoder(path);
            if (mInputWindowSurface != null) {
                drawOnSurface();
            }
        } finally {
            release();
        }
    }
}

/*
 * Plays a byte range of a file through a MediaPlayer that renders onto this TextureView's surface.
 * setVideoFileSource opens the file, builds and configures a new player and prepares it
 * asynchronously; the prepared callback then runs any start() that came too early. The surface
 * arrives separately through the SurfaceTextureListener callbacks, so whichever of player and
 * surface comes second joins them. release() is the teardown used on a new source, stopPlayback, a
 * setup failure and window detach, and it also gives back audio focus.
 */
package com.miui.extraphoto.motionphoto.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.IOUtils;

/**
 * Plays a video stored inside a file, from a byte offset to the file's end, like a VideoView: a
 * start before the player is prepared is kept and carried out once it is.
 */
public class GalleryVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "GalleryVideoView";

    private MediaPlayer mMediaPlayer;
    private ParcelFileDescriptor mFileDescriptor;
    private Surface mSurface;
    /**
     * Set by the prepared callback and cleared by release(); start and isPlaying use the player
     * only while it is true.
     */
    private boolean mPrepared;
    /**
     * Records a start() asked for before preparation; cleared by start, pause, completion, error
     * and release.
     */
    private boolean mStartWhenPrepared;
    /**
     * Kept so that a player created later by setVideoFileSource gets the last volume set.
     */
    private float mVolume = 1.0f;
    private int mAudioFocusType = AudioManager.AUDIOFOCUS_GAIN;
    /**
     * Non-null while focus is held; requestAudioFocus asks only once, until release() abandons the
     * request.
     */
    private AudioFocusRequest mAudioFocusRequest;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;

    public GalleryVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * One of the AudioManager.AUDIOFOCUS_* gains requested when playback starts;
     * AUDIOFOCUS_NONE requests none.
     */
    public void setAudioFocusRequest(int focusGain) {
        mAudioFocusType = focusGain;
    }

    public void setVideoFileSource(Storage source, long offset) {
        // Frees any previous player, descriptor and focus first, so the view plays one source at a
        // time.
        release();
        try {
            mFileDescriptor = source.getParcelFileDescriptor("r");
            if (mFileDescriptor == null) {
                throw new IllegalStateException("can't open " + source.getUri());
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            mMediaPlayer.setVolume(mVolume, mVolume);
            // mPrepared is set before the client listener runs, so a start() called from inside it
            // plays at once and clears the pending flag, and the check below does not start a
            // second time.
            mMediaPlayer.setOnPreparedListener(mp -> {
                mPrepared = true;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
                if (mStartWhenPrepared) {
                    start();
                }
            });
            mMediaPlayer.setOnCompletionListener(mp -> {
                mStartWhenPrepared = false;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            });
            mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.w(TAG, "play error " + what + "/" + extra);
                mStartWhenPrepared = false;
                // When no client listener handles the error this returns false, and MediaPlayer
                // then goes on to call the completion listener.
                return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
            });
            // If the texture already exists its surface is attached now; otherwise
            // onSurfaceTextureAvailable attaches it later.
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
            }
            // Plays from offset to the end of the file: for a 5,000,000-byte file and offset
            // 3,000,000, the player gets the 2,000,000 bytes starting at byte 3,000,000.
            mMediaPlayer.setDataSource(mFileDescriptor.getFileDescriptor(), offset, mFileDescriptor.getStatSize() - offset);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "setVideoFileSource", e);
            release();
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void start() {
        if (mMediaPlayer != null && mPrepared) {
            // Focus, with the gain from setAudioFocusRequest, is asked for before playback begins.
            requestAudioFocus();
            mMediaPlayer.start();
            mStartWhenPrepared = false;
        } else {
            mStartWhenPrepared = true;
        }
    }

    public void pause() {
        mStartWhenPrepared = false;
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        // Returns false before preparation without querying the player.
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    /**
     * Stops, then releases; setVideoFileSource must be called again before anything can play.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        release();
    }

    private void requestAudioFocus() {
        if (mAudioFocusType == AudioManager.AUDIOFOCUS_NONE || mAudioFocusRequest != null) {
            return;
        }
        mAudioFocusRequest = new AudioFocusRequest.Builder(mAudioFocusType).build();
        getContext().getSystemService(AudioManager.class).requestAudioFocus(mAudioFocusRequest);
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mStartWhenPrepared = false;
        // The descriptor is closed only after the player that reads it has been released.
        IOUtils.close(TAG, mFileDescriptor);
        mFileDescriptor = null;
        if (mAudioFocusRequest != null) {
            getContext().getSystemService(AudioManager.class).abandonAudioFocusRequest(mAudioFocusRequest);
            mAudioFocusRequest = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * Detaches the player before releasing the Surface it draws on; returning true lets the
     * TextureView release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}

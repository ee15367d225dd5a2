/*
 * Host stand-in for the device's media player: Robolectric's MediaPlayer shadow, told the
 * duration of an MP4 data source given as (fd, offset, length), read from its tracks.
 */
package com.miui.extraphoto.host;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowMp4MediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        long durationUs = 0;
        try {
            for (Mp4Reader.Track track : Mp4Reader.read(ShadowMp4MediaExtractor.readRange(fd, offset, length))) {
                durationUs = Math.max(durationUs, track.format.getLong(MediaFormat.KEY_DURATION));
            }
        } catch (RuntimeException e) {
            throw new IOException("unreadable MP4", e);
        }
        addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo((int) (durationUs / 1000), 0));
        super.setDataSource(fd, offset, length);
    }
}

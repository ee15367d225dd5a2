/*
 * Host stand-in for the device's metadata retriever: Robolectric's MediaMetadataRetriever shadow,
 * told the duration of an MP4 file given by path, read from its video track.
 */
package com.miui.extraphoto.host;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

@Implements(MediaMetadataRetriever.class)
public class ShadowMp4MediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            for (Mp4Reader.Track track : Mp4Reader.read(Files.readAllBytes(new File(path).toPath()))) {
                MediaFormat format = track.format;
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(format.getLong(MediaFormat.KEY_DURATION) / 1000));
                }
            }
        } catch (Exception e) {
            // not an MP4 this host can read: the retriever answers nothing, as the shadow does
        }
        super.setDataSource(path);
    }
}

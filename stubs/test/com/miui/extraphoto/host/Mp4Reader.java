/*
 * Host part: reads the tracks of an MP4 (ISO base media file) held in memory, for the media
 * stand-ins: each track's format as Android's extractor reports it, and where its samples lie.
 */
package com.miui.extraphoto.host;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class Mp4Reader {
    static final class Track {
        MediaFormat format = new MediaFormat();
        long[] offsets = new long[0];
        int[] sizes = new int[0];
        long[] timesUs = new long[0];
    }

    private Mp4Reader() {
    }

    static List<Track> read(byte[] data) {
        List<Track> tracks = new ArrayList<>();
        ByteBuffer file = ByteBuffer.wrap(data);
        for (ByteBuffer moov : children(file, "moov")) {
            for (ByteBuffer trak : children(moov, "trak")) {
                tracks.add(track(trak));
            }
        }
        return tracks;
    }

    private static Track track(ByteBuffer trak) {
        Track track = new Track();
        ByteBuffer mdia = child(trak, "mdia");
        ByteBuffer stbl = child(child(mdia, "minf"), "stbl");
        ByteBuffer mdhd = child(mdia, "mdhd");
        boolean v1 = mdhd.get(0) == 1;
        long timescale = mdhd.getInt(v1 ? 20 : 12) & 0xffffffffL;
        long duration = v1 ? mdhd.getLong(24) : mdhd.getInt(16) & 0xffffffffL;
        String handler = fourcc(child(mdia, "hdlr"), 8);

        // stts: runs of (count, delta)
        ByteBuffer stts = child(stbl, "stts");
        // Sample times come only from stts, so composition offsets (ctts) and edit lists (elst)
        // are not applied, unlike Android's extractor, which honours both.
        List<Long> times = new ArrayList<>();
        long t = 0;
        for (int i = 0, runs = stts.getInt(4); i < runs; i++) {
            for (int n = 0; n < stts.getInt(8 + i * 8); n++) {
                times.add(t * 1000000 / timescale);
                t += stts.getInt(12 + i * 8) & 0xffffffffL;
            }
        }
        ByteBuffer stsz = child(stbl, "stsz");
        int count = stsz.getInt(8);
        track.sizes = new int[count];
        track.timesUs = new long[count];
        int maxSize = 0;
        for (int i = 0; i < count; i++) {
            track.sizes[i] = stsz.getInt(4) != 0 ? stsz.getInt(4) : stsz.getInt(12 + i * 4);
            track.timesUs[i] = i < times.size() ? times.get(i) : t * 1000000 / timescale;
            maxSize = Math.max(maxSize, track.sizes[i]);
        }
        // chunk offsets (stco or co64), then samples per chunk runs (stsc)
        ByteBuffer stco = child(stbl, "stco");
        ByteBuffer co64 = stco == null ? child(stbl, "co64") : null;
        int chunks = (stco != null ? stco : co64).getInt(4);
        ByteBuffer stsc = child(stbl, "stsc");
        int runs = stsc.getInt(4);
        track.offsets = new long[count];
        int sample = 0;
        // Samples are read only from the sample table, so a fragmented file, whose samples sit in
        // moof boxes, yields tracks with no samples, while Android's extractor reads such files.
        for (int chunk = 0; chunk < chunks && sample < count; chunk++) {
            long offset = stco != null ? stco.getInt(8 + chunk * 4) & 0xffffffffL : co64.getLong(8 + chunk * 8);
            int perChunk = 0;
            for (int r = 0; r < runs && stsc.getInt(8 + r * 12) - 1 <= chunk; r++) {
                perChunk = stsc.getInt(12 + r * 12);
            }
            for (int s = 0; s < perChunk && sample < count; s++, sample++) {
                track.offsets[sample] = offset;
                offset += track.sizes[sample];
            }
        }

        ByteBuffer entry = child(stbl, "stsd").slice();
        entry.position(8);
        entry = entry.slice();
        String type = fourcc(entry, 4);
        MediaFormat format = track.format;
        format.setString(MediaFormat.KEY_MIME, mime(handler, type));
        format.setLong(MediaFormat.KEY_DURATION, duration * 1000000 / timescale);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
        if (handler.equals("vide")) {
            format.setInteger(MediaFormat.KEY_WIDTH, entry.getShort(32) & 0xffff);
            format.setInteger(MediaFormat.KEY_HEIGHT, entry.getShort(34) & 0xffff);
            long durationUs = duration * 1000000 / timescale;
            format.setInteger(MediaFormat.KEY_FRAME_RATE, durationUs > 0 ? (int) Math.round(count * 1e6 / durationUs) : 0);
            int degrees = rotation(child(trak, "tkhd"));
            if (degrees != 0) {
                format.setInteger(MediaFormat.KEY_ROTATION, degrees);
            }
        } else if (handler.equals("soun")) {
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, entry.getShort(24) & 0xffff);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, (entry.getInt(32) >>> 16));
        }
        return track;
    }

    private static String mime(String handler, String type) {
        switch (type) {
            case "avc1":
            case "avc3":
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "hvc1":
            case "hev1":
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "mp4v":
                return MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "NV12":
                return MediaFormat.MIMETYPE_VIDEO_RAW;
            case "mp4a":
                return MediaFormat.MIMETYPE_AUDIO_AAC;
            default:
                return (handler.equals("vide") ? "video/" : handler.equals("soun") ? "audio/" : "application/") + type.trim();
        }
    }

    /** The display rotation the track header's matrix gives, in degrees. */
    private static int rotation(ByteBuffer tkhd) {
        int matrix = tkhd.get(0) == 1 ? 52 : 40;
        int a = tkhd.getInt(matrix);
        int b = tkhd.getInt(matrix + 4);
        // Any matrix angle is rounded to whole degrees here, so a tilted track can report, say,
        // 45, whereas Android's extractor reports only 0, 90, 180 or 270 and treats other matrices
        // as 0.
        return (int) ((Math.round(Math.toDegrees(Math.atan2(b, a))) + 360) % 360);
    }

    private static String fourcc(ByteBuffer box, int at) {
        byte[] type = new byte[4];
        for (int i = 0; i < 4; i++) {
            type[i] = box.get(at + i);
        }
        return new String(type, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static ByteBuffer child(ByteBuffer parent, String type) {
        List<ByteBuffer> found = children(parent, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The payloads (after the header) of the boxes of that type directly inside parent. */
    private static List<ByteBuffer> children(ByteBuffer parent, String type) {
        List<ByteBuffer> found = new ArrayList<>();
        int pos = 0;
        int limit = parent.limit();
        while (pos + 8 <= limit) {
            long size = parent.getInt(pos) & 0xffffffffL;
            int header = 8;
            if (size == 1) {
                size = parent.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = limit - pos;
            }
            if (size < header || pos + size > limit) {
                break;
            }
            if (fourcc(parent, pos + 4).equals(type)) {
                ByteBuffer payload = parent.duplicate();
                payload.limit((int) (pos + size)).position(pos + header);
                found.add(payload.slice());
            }
            pos += size;
        }
        return found;
    }
}

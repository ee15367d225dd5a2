/*
 * Host part: makes motion photos for the launcher and the tests. The photo is a JPEG (the cover
 * frame at twice the video size) with EXIF (size, Make, Orientation, DateTime, UserComment) and
 * the camera XMP (MicroVideo, MicroVideoVersion, MicroVideoOffset,
 * MicroVideoPresentationTimestampUs) in APP1 segments, followed by an MP4
 * whose one video track holds raw NV12 frames: a square moving over a checkerboard whose contrast
 * peaks three quarters of the way through. "plain" makes the same JPEG without the XMP or video.
 */
package com.miui.extraphoto.host;

import android.graphics.Bitmap;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class MotionPhotoMaker {
    public static final String CAMERA_NS = "http://ns.google.com/photos/1.0/camera/";
    public static final String DATE_TIME = "2026:01:02 03:04:05";
    private static final int TIMESCALE = 90000;

    private MotionPhotoMaker() {
    }

    /** spec: "path" or "path:plain"; 160x120, 30 frames at 30 fps, cover at frame 15. */
    public static File make(String spec) throws Exception {
        boolean plain = spec.endsWith(":plain");
        File out = new File(plain ? spec.substring(0, spec.length() - 6) : spec);
        write(out, 160, 120, 30, 30, 15, !plain);
        System.out.println("made: " + out.getAbsolutePath() + " (" + out.length() + " bytes)");
        return out;
    }

    public static void write(File out, int width, int height, int frames, int fps, int cover, boolean motion) throws Exception {
        int[] argb = rgbFrame(cover, frames, width, height);
        Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(frame, width * 2, height * 2, true).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] photo = withApp1(jpeg.toByteArray(), bytes("Exif\0\0"), exif(width * 2, height * 2));
        byte[] video = new byte[0];
        if (motion) {
            // Camera motion photos carry compressed video such as H.264 or HEVC, but this track
            // holds uncompressed NV12 frames under a sample entry named NV12, which ordinary MP4
            // players do not decode.
            video = mp4(width, height, frames, fps);
            XMPMetaFactory.getSchemaRegistry().registerNamespace(CAMERA_NS, "GCamera");
            XMPMeta xmp = XMPMetaFactory.create();
            xmp.setPropertyInteger(CAMERA_NS, "MicroVideo", 1);
            xmp.setPropertyInteger(CAMERA_NS, "MicroVideoVersion", 1);
            xmp.setPropertyInteger(CAMERA_NS, "MicroVideoOffset", video.length);
            xmp.setPropertyLong(CAMERA_NS, "MicroVideoPresentationTimestampUs", cover * 1000000L / fps);
            byte[] packet = XMPMetaFactory.serializeToBuffer(xmp, new SerializeOptions().setOmitPacketWrapper(true));
            photo = withApp1(photo, "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1), packet);
        }
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(photo);
            stream.write(video);
        }
    }

    /** Inserts an APP1 segment after the SOI and any APP0/APP1 segments. */
    private static byte[] withApp1(byte[] jpeg, byte[] header, byte[] payload) {
        int pos = 2;
        while ((jpeg[pos + 1] & 0xff) == 0xe0 || (jpeg[pos + 1] & 0xff) == 0xe1) {
            pos += 2 + ((jpeg[pos + 2] & 0xff) << 8 | (jpeg[pos + 3] & 0xff));
        }
        int length = 2 + header.length + payload.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, pos);
        out.write(0xff);
        out.write(0xe1);
        out.write(length >> 8);
        out.write(length & 0xff);
        out.write(header, 0, header.length);
        out.write(payload, 0, payload.length);
        out.write(jpeg, pos, jpeg.length - pos);
        return out.toByteArray();
    }

    /** Big-endian TIFF: IFD0 ImageWidth, ImageLength, Make, Orientation 1, DateTime; EXIF IFD UserComment. */
    private static byte[] exif(int width, int height) throws IOException {
        byte[] make = bytes("Host\0");
        byte[] date = bytes(DATE_TIME + "\0");
        byte[] comment = bytes("ASCII\0\0\0note");
        int exifIfd = 8 + 2 + 6 * 12 + 4;
        int data = exifIfd + 2 + 12 + 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream tiff = new DataOutputStream(out);
        tiff.write(bytes("MM"));
        tiff.write(shorts(42));
        tiff.write(ints(8));
        tiff.write(shorts(6, 0x100, 4));
        tiff.write(ints(1, width));
        tiff.write(shorts(0x101, 4));
        tiff.write(ints(1, height));
        tiff.write(shorts(0x10f, 2));
        tiff.write(ints(make.length, data));
        tiff.write(shorts(0x112, 3));
        tiff.write(ints(1));
        tiff.write(shorts(1, 0));
        tiff.write(shorts(0x132, 2));
        tiff.write(ints(date.length, data + make.length));
        tiff.write(shorts(0x8769, 4));
        tiff.write(ints(1, exifIfd, 0));
        tiff.write(shorts(1, 0x9286, 7));
        tiff.write(ints(comment.length, data + make.length + date.length, 0));
        tiff.write(concat(make, date, comment));
        return out.toByteArray();
    }

    static int[] rgbFrame(int index, int frames, int width, int height) {
        int peak = frames * 3 / 4;
        int contrast = 10 + 100 * (frames - Math.abs(index - peak)) / frames;
        int size = height / 3;
        int left = (width - size) * index / Math.max(1, frames - 1);
        int top = (height - size) / 2;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int base = 128 + (((x / 8 + y / 8) & 1) == 0 ? contrast : -contrast);
                boolean square = x >= left && x < left + size && y >= top && y < top + size;
                argb[y * width + x] = square ? 0xffe03030 : 0xff000000 | base / 2 << 16 | base << 8 | (255 - base / 2);
            }
        }
        return argb;
    }

    /** BT.601 limited range NV12: the Y plane, then U and V interleaved at half size. */
    public static byte[] nv12Frame(int index, int frames, int width, int height) {
        int[] argb = rgbFrame(index, frames, width, height);
        byte[] nv12 = new byte[width * height * 3 / 2];
        for (int i = 0; i < argb.length; i++) {
            int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
            nv12[i] = (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
            int x = i % width, y = i / width;
            if (x % 2 == 0 && y % 2 == 0) {
                int uv = width * height + (y / 2) * width + x;
                nv12[uv] = (byte) (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
                nv12[uv + 1] = (byte) (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
            }
        }
        return nv12;
    }

    /** An MP4 with one video track of raw NV12 samples (sample entry "NV12"), all in one chunk. */
    public static byte[] mp4(int width, int height, int frames, int fps) throws IOException {
        int frameSize = width * height * 3 / 2;
        long durationMs = frames * 1000L / fps;
        byte[] ftyp = box("ftyp", bytes("isom"), ints(0x200), bytes("isommp41"));
        long dataOffset = ftyp.length + 8;
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            samples.write(nv12Frame(i, frames, width, height));
        }
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, (int) durationMs, 0x10000), shorts(0x100, 0), ints(0, 0), matrix,
                new byte[24], ints(2));
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, (int) durationMs, 0, 0), shorts(0, 0, 0, 0), matrix,
                ints(width << 16, height << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, TIMESCALE, frames * (TIMESCALE / fps)), shorts(0x55c4, 0));
        byte[] hdlr = box("hdlr", ints(0, 0), bytes("vide"), ints(0, 0, 0), bytes("VideoHandle\0"));
        byte[] entry = box("NV12", new byte[6], shorts(1, 0, 0), new byte[12], shorts(width, height),
                ints(0x480000, 0x480000, 0), shorts(1), new byte[32], shorts(0x18, -1));
        byte[] stbl = box("stbl",
                box("stsd", ints(0, 1), entry),
                box("stts", ints(0, 1, frames, TIMESCALE / fps)),
                box("stsc", ints(0, 1, 1, frames, 1)),
                box("stsz", ints(0, frameSize, frames)),
                box("stco", ints(0, 1, (int) dataOffset)));
        byte[] minf = box("minf", box("vmhd", ints(1), shorts(0, 0, 0, 0)),
                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
        return concat(ftyp, box("mdat", samples.toByteArray()), moov);
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] payload = concat(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(8 + payload.length);
        data.write(bytes(type));
        data.write(payload);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int value : values) {
            data.writeInt(value);
        }
        return out.toByteArray();
    }

    private static byte[] shorts(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int value : values) {
            data.writeShort(value);
        }
        return out.toByteArray();
    }
}

/*
 * Gathers a motion photo's metadata: image size and orientation from EXIF, the video offset,
 * version, type and presentation time and the origin photo offset from XMP, and watermark bytes
 * and XML passed into a WaterMarkManager. The expected order is extractImageExifData first, which
 * sets totalLength and exifTags, and then extractImageXmpData, which reuses those parsed tags.
 * skipToNext relies on totalLength and originPhotoOffset set by both passes.
 */
package com.miui.extraphoto.motionphoto.xmp;

import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.feature.watermark.WaterMarkManager;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.ExifUtil;

import java.io.IOException;
import java.io.InputStream;

public class ImageMetaData {
    private String mWaterMarkXml;
    public int originPhotoOffset; //原图偏移
    public int microVideoType; // 微动态类型
    public int microVideoVersion; //微动态版本
    public int videoOffset; // 编码视频起始位置在文件的偏移量
    public int width;
    public int height;
    public int totalLength;
    public long takenTime;
    public long videoPresentationTimeUs;
    public WaterMarkManager waterMarkManager = new WaterMarkManager();
    public int orientation;
    public ExifInterface exifTags;

    public void extractImageExifData(InputStream inputStream) throws IOException {
        // This is taken before EXIF parsing consumes the stream, so it is the byte count reported
        // from the stream's position at that moment.
        totalLength = inputStream.available();
        exifTags = ExifUtil.getExifInterface(inputStream);
        extractBaseExifInfo(exifTags);
        extractWaterMarkExifInfo(exifTags);
        takenTime = ExifUtil.getTakenTime(exifTags);
    }

    public void extractImageXmpData(InputStream inputStream) throws XMPException {
        if (exifTags == null) {
            // The stream is parsed here only when the EXIF pass has not run.
            exifTags = ExifUtil.getExifInterface(inputStream);
        }
        XMPMeta xmp = exifTags.getXMPMeta();
        if (xmp != null) {
            extractXMPMeta(xmp);
        }
        // This runs even when there is no XMP. In that case the watermark XML is whatever an
        // earlier call stored, or null.
        extractWaterMarkData();
    }

    /**
     * 仅读取宽高、方向等基础信息
     */
    public void extractImageSizeData(InputStream inputStream) throws IOException {
        // Only width, height and orientation are set here, while exifTags and totalLength stay
        // untouched.
        ExifInterface exifInterface = new ExifInterface(inputStream);
        extractBaseExifInfo(exifInterface);
    }

    public void extractDataFromOriginFile(Storage storage) {
        waterMarkManager.extraDataFromOriginFile(storage);
    }

    private void extractBaseExifInfo(ExifInterface exifTags) {
        if (exifTags == null) {
            return;
        }
        // A missing tag gives -1 for the size, and that -1 is also passed to the watermark
        // manager.
        width = exifTags.getAttributeInt("ImageWidth", -1);
        height = exifTags.getAttributeInt("ImageLength", -1);
        waterMarkManager.setOriginSize(width, height);
        orientation = exifTags.getAttributeInt("Orientation", 0);
    }

    private void extractWaterMarkExifInfo(ExifInterface exifTags) {
        waterMarkManager.addWaterMarkImageBytes(exifTags.getAttributeBytes("waterMark"));
        waterMarkManager.addWaterMarkTimeBytes(exifTags.getAttributeBytes("waterMarkTime"));
    }

    private void extractWaterMarkData() {
        waterMarkManager.initWaterMarkPositionXml(mWaterMarkXml);
    }

    private void extractXMPMeta(XMPMeta xmp) throws XMPException {
        Integer value = xmp.getPropertyInteger("http://ns.google.com/photos/1.0/camera/", "MicroVideoOffset");
        // Missing properties default to offset 0, timestamp 0, version 1 and type 0.
        videoOffset = value == null ? 0 : value.intValue();
        Long video = xmp.getPropertyLong("http://ns.google.com/photos/1.0/camera/", "MicroVideoPresentationTimestampUs");
        videoPresentationTimeUs = video == null ? 0 : video.longValue();
        Integer version = xmp.getPropertyInteger("http://ns.google.com/photos/1.0/camera/", "MicroVideoVersion");
        microVideoVersion = version == null ? 1 : version.intValue();
        Integer type = xmp.getPropertyInteger("http://ns.google.com/photos/1.0/camera/", "MicroVideo");
        microVideoType = type == null ? 0 : type.intValue();
        // A missing origin offset becomes -1, which isOriginPhoto treats as an origin photo.
        if (xmp.getProperty("http://ns.google.com/photos/1.0/camera/", "OriginPhotoOffset") != null) {
            originPhotoOffset = xmp.getPropertyInteger("http://ns.google.com/photos/1.0/camera/", "OriginPhotoOffset").intValue();
        } else {
            originPhotoOffset = -1;
        }
        // A failure to read the watermark property is logged only, and all values set above are
        // kept.
        try {
            mWaterMarkXml = xmp.getPropertyString("http://ns.xiaomi.com/photos/1.0/camera/", "XMPMeta");
        } catch (XMPException e) {
            Log.e("ImageMetaData", "XMP WaterMark occurs exception", e);
        }
    }

    public void skipToNext(InputStream inputStream) throws IOException {
        if (isOriginPhoto()) {
            return;
        }
        // For example, totalLength 5,000,000 and originPhotoOffset 3,000,000 give 2,000,000 bytes
        // to skip from the current position.
        long remaining = totalLength - originPhotoOffset;
        while (remaining > 0) {
            long skipped = inputStream.skip(remaining);
            // skip may return 0 without reaching the end, so one byte is read to tell end of
            // stream apart from a stalled skip.
            if (skipped <= 0) {
                if (inputStream.read() < 0) {
                    break;
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    public boolean isOriginPhoto() {
        // Both 0 and the -1 default count as an origin photo, so only a positive offset makes
        // skipToNext move the stream.
        return originPhotoOffset <= 0;
    }
}

/*
 * Declares the document-image steps a processor offers: finding a point array in a bitmap,
 * normalizing points, cropping and enhancing a page, undistorting, and watermarking with text.
 * Point arrays pass between the scan and crop calls.
 */
package com.miui.extraphoto.docphoto.manager;

import android.graphics.Bitmap;

import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess;

public interface IDocProcessor {

    boolean normalizationPoints(float[] points);

    float[] doScan(Bitmap src, DocumentProcess.DocumentType documentType);

    Bitmap doCropAndEnhance(Bitmap rawBitmap, float[] points, DocumentProcess.EnhanceType enhanceType, DocumentProcess.DocumentType documentType, boolean outputOriginImage);

    Bitmap doCrop(Bitmap rawBitmap, float[] points, DocumentProcess.DocumentType documentType);

    Bitmap doEnhance(Bitmap bitmap, DocumentProcess.EnhanceType enhanceType, boolean outputOriginImage);

    Bitmap doUndistortion(Bitmap bitmap);

    Bitmap doWatermark(Bitmap bitmap, String watermark);
}

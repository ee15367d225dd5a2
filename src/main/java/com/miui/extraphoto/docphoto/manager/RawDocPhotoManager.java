/*
 * Turns a source JPEG of a document into an exported doc photo. parseBase reads the metadata and a
 * delegate bitmap sampled by mDelegateInSampleSize. parseExtension scans that delegate for crop
 * points and builds the inverse matrix back to source coordinates. The preview crops and enhances
 * the delegate directly, while render maps the points through the matrix and crops the full-size
 * source. export writes the rendered JPEG with EXIF and an XMP record, then appends the unchanged
 * source bytes; parseBase must run before parseExtension, and both before rendering or export.
 */
package com.miui.extraphoto.docphoto.manager;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.miui.extraphoto.common.ExtraPhotoApp;
import com.miui.extraphoto.common.manager.xmp.XmpHelper;
import com.miui.extraphoto.common.utils.FileUtils;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.MatrixUtils;
import com.miui.extraphoto.docphoto.Util;
import com.miui.gallery3d.exif.ExifInterface;
import com.xiaomi.ocr.sdk.imgprocess.DocumentType;
import com.xiaomi.ocr.sdk.imgprocess.EnhanceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class RawDocPhotoManager extends PhotoManager {
    private static final String TAG = "RawDocPhotoManager";

    private String mSource;
    private PhotoMetaData mPhotoMetaData;
    /**
     * Crop points in the delegate bitmap's coordinate space, as returned by doScan in
     * parseExtension or replaced through setPointsDelegate.
     */
    private float[] mPointsDelegate;
    /**
     * Maps delegate-bitmap coordinates back to source-image coordinates; null until parseExtension
     * runs.
     */
    private Matrix mDelegateBitmapInverseMatrix;
    private DocProcessor mDocProcessor;
    /**
     * Null until setEnhanceType is called; addXmpData and both render paths read it, so callers
     * must set it before rendering or exporting.
     */
    private EnhanceType mEnhanceType;

    public RawDocPhotoManager(String source, DocProcessor processor) {
        mSource = source;
        mDocProcessor = processor;
    }

    /**
     * Serializes a docPhoto XML string and stores it as the XMPMeta property in the camera
     * namespace of the target JPEG; returns null if either the XML build or the XMP write fails.
     */
    private byte[] addXmpData(byte[] target, long rawLength) {
        byte[] data = null;
        String xmp = null;

        // Points are stored in source-image space, so a reader can crop the appended original
        // without knowing the delegate's sample size.
        float[] mappedPoints = MatrixUtils.mapPoints(getPointsDelegate(), mDelegateBitmapInverseMatrix);

        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "docPhoto");
            serializer.attribute(null, "version", String.valueOf(1));

            serializer.attribute(null, "enhanceType", getEnhanceType().toString());
            serializer.attribute(null, "cropPoints", Util.convertToString(mappedPoints));
            // rawLength lets a reader find the appended source at the end of the file, e.g. a
            // 2,500,000-byte file with rawLength 2,000,000 has the source starting at offset
            // 500,000.
            serializer.attribute(null, "rawLength", String.valueOf(rawLength));

            serializer.endTag(null, "docPhoto");
            serializer.endDocument();
            xmp = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "build xmp string error");
        }
        if (TextUtils.isEmpty(xmp)) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(target);
            XMPMeta metadata = XmpHelper.createXMPMeta();

            metadata.setProperty("http://ns.xiaomi.com/photos/1.0/camera/", "XMPMeta", xmp);
            XmpHelper.writeXMPMeta(inputStream, outputStream, metadata);
            data = outputStream.toByteArray();
            Log.d(TAG, " built xmp data complete");
        } catch (XMPException e) {
            e.printStackTrace();
            Log.e(TAG, "build xmp bytes error");
        }
        return data;
    }

    /**
     * Reads the whole source file into memory; returns null when it cannot be opened, which export
     * treats as failure.
     */
    private byte[] rawJpeg() {
        FileInputStream inputStream = null;
        byte[] data = null;
        try {
            inputStream = new FileInputStream(mSource);
            data = IOUtils.readInputStreamBytes(TAG, inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "read raw jpeg data fail");
        } finally {
            IOUtils.close(TAG, inputStream);
        }
        return data;
    }

    @Override
    public boolean export(File file) {
        byte[] compressed;
        byte[] xmpData;
        byte[] rawJpegData;
        byte[] docPhotoData;

        Bitmap bitmap = render();
        ExifInterface exifInterface = defaultExportExif(mPhotoMetaData.mExif);
        // Marks the EXIF with doc photo version 1, the same number written as the XMP version
        // attribute.
        exifInterface.addXiaomiDocPhotoVersion((byte) 1);


        compressed = exportJpegWithExif(bitmap, exifInterface);
        rawJpegData = rawJpeg();
        if (rawJpegData == null) {
            return false;
        }
        xmpData = addXmpData(compressed, rawJpegData.length);
        if (xmpData == null) {
            return false;
        }

        // Final layout is the processed JPEG carrying the XMP, immediately followed by every byte
        // of the original source file.
        docPhotoData = new byte[xmpData.length + rawJpegData.length];
        System.arraycopy(xmpData, 0, docPhotoData, 0, xmpData.length);
        System.arraycopy(rawJpegData, 0, docPhotoData, xmpData.length, rawJpegData.length);

        boolean result = writeToFile(TAG, docPhotoData, file);
        Log.d(TAG, "export doc photo : " + result);
        return result;
    }

    public Bitmap getBitmapDelegate() {
        return mPhotoMetaData.mBitmapDelegate;
    }

    public EnhanceType getEnhanceType() {
        return mEnhanceType;
    }

    @Override
    public File getExportFile() {
        // Creates a new file to save into, under DCIM/Camera on external storage.
        File file = FileUtils.createFileForSave(Environment.getExternalStorageDirectory() + File.separator + "DCIM/Camera", 0, ExtraPhotoApp.sGetAndroidContext());
        return file;
    }

    public float[] getPointsDelegate() {
        return mPointsDelegate;
    }

    @Override
    protected boolean parseBase() {
        mPhotoMetaData = new PhotoMetaData();
        return mPhotoMetaData.extract(Uri.fromFile(new File(mSource)));
    }

    @Override
    protected boolean parseExtension() {
        // Scans the delegate rather than the full image, so the returned points are in delegate
        // coordinates.
        float[] docPoint = mDocProcessor.doScan(mPhotoMetaData.mBitmapDelegate, DocumentType.DEFAULT);
        setPointsDelegate(docPoint);

        // Built from the source size, the scale 1/inSampleSize (0.25 for a sample size of 4) and
        // the orientation, then inverted, so it maps delegate points to source-image points.
        mDelegateBitmapInverseMatrix = MatrixUtils
                .inverseMatrix(Util.getDelegateBitmapMatrix(mPhotoMetaData.mWidth,
                        mPhotoMetaData.mHeight,
                        1.0f / mPhotoMetaData.mDelegateInSampleSize,
                        mPhotoMetaData.mOrientation));
        return true;
    }

    @Override
    protected Bitmap render() {
        // Decodes the full-resolution source, unlike renderPreview, so the delegate points must
        // first be mapped into its space.
        Bitmap srcBitmap = decodeBitmap(TAG, mSource);
        float[] mappedPoints = MatrixUtils.mapPoints(getPointsDelegate(), mDelegateBitmapInverseMatrix);
        Bitmap bitmapCrop = mDocProcessor.doCrop(srcBitmap, mappedPoints, DocumentType.DEFAULT);
        bitmapCrop = mDocProcessor.doEnhance(bitmapCrop, getEnhanceType(), false);
        return ImageUtils.generateBitmapWithOrientation(bitmapCrop, mPhotoMetaData.mOrientation);
    }

    @Override
    protected Bitmap renderPreview() {
        // Works on the delegate with its own points, so no matrix mapping is needed, and unlike
        // render it applies no orientation.
        Bitmap bitmapCrop = mDocProcessor.doCrop(mPhotoMetaData.mBitmapDelegate, getPointsDelegate(), DocumentType.DEFAULT);
        return mDocProcessor.doEnhance(bitmapCrop, getEnhanceType(), false);
    }

    public void setEnhanceType(EnhanceType type) {
        mEnhanceType = type;
    }

    public void setPointsDelegate(float[] pointsDelegate) {
        mPointsDelegate = pointsDelegate;
    }
}

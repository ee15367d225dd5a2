/*
 * Builds one page image from two photos of an ID card, a portrait side and an emblem side, within
 * the PhotoManager flow. parseBase extracts metadata and a delegate bitmap from each Uri.
 * parseExtension reads those results, scans both delegates for corner points and stores inverse
 * delegate matrices, so it must run after parseBase. Previews render the delegates with their
 * delegate-space points at a size derived from the preview width. Export decodes both full images,
 * maps the points into source pixels, renders at a fixed size and writes a JPEG to a storage entry
 * created on first use.
 */
package com.miui.extraphoto.docphoto.manager;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.MatrixUtils;
import com.miui.extraphoto.common.utils.UriUtils;
import com.miui.extraphoto.docphoto.Util;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess;

import java.util.Locale;

public class IdCardPhotoManager extends PhotoManager {
    private PhotoMetaData mEmblemPhotoMetaData;

    private Storage mExportStorage;

    /**
     * Inverse of the emblem's delegate matrix; turns points found on the delegate back into
     * full-image coordinates.
     */
    private Matrix mEmblemDelegateInverseMatrix;

    private Matrix mPortraitDelegateInverseMatrix;

    /**
     * Derived from mPreviewWidth in setPreviewWidth; both stay 0 until it is called.
     */
    private int mPreviewHeight;

    private int mPreviewWidth;

    private IdCardRender mRender;
    private Uri mEmblemUri;

    private Uri mPortraitUri;

    private PhotoMetaData mPortraitPhotoMetaData;

    /**
     * Points from doScan on the emblem delegate, in delegate pixels; null or all zeros when the
     * processor was already released.
     */
    private float[] mEmblemPointsDelegate;

    private float[] mPortraitPointsDelegate;

    private String mWatermarkText;

    private DocProcessor mDocProcessor;

    public IdCardPhotoManager(Uri portraitUri, Uri emblemUri, DocProcessor docProcessor, String watermarkText) {
        mPortraitUri = portraitUri;
        mEmblemUri = emblemUri;
        mRender = new IdCardRender(docProcessor);
        mDocProcessor = docProcessor;
        mWatermarkText = watermarkText;
    }

    /**
     * Returns false as soon as the portrait extraction fails, without touching the emblem Uri.
     */
    @Override
    protected boolean parseBase() {
        mPortraitPhotoMetaData = new PhotoMetaData();
        if (!mPortraitPhotoMetaData.extract(mPortraitUri)) {
            return false;
        }
        mEmblemPhotoMetaData = new PhotoMetaData();
        if (!mEmblemPhotoMetaData.extract(mEmblemUri)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean parseExtension() {
        // Both sides are scanned as ID_CARD on their delegate bitmaps, so the stored points are in
        // delegate coordinates.
        setPortraitPointsDelegate(mDocProcessor.doScan(mPortraitPhotoMetaData.mBitmapDelegate, DocumentProcess.DocumentType.ID_CARD));
        setEmblemPointsDelegate(mDocProcessor.doScan(mEmblemPhotoMetaData.mBitmapDelegate, DocumentProcess.DocumentType.ID_CARD));
        // The delegate matrix is built from the source size, a scale of 1/inSampleSize (0.25 for
        // an inSampleSize of 4) and the orientation. Inverting it lets render() move scan points
        // back to source pixels.
        mPortraitDelegateInverseMatrix = MatrixUtils.inverseMatrix(Util.getDelegateBitmapMatrix(mPortraitPhotoMetaData.mWidth, mPortraitPhotoMetaData.mHeight,
                1f / mPortraitPhotoMetaData.mDelegateInSampleSize, mPortraitPhotoMetaData.mOrientation));
        mEmblemDelegateInverseMatrix = MatrixUtils.inverseMatrix(Util.getDelegateBitmapMatrix(mEmblemPhotoMetaData.mWidth, mEmblemPhotoMetaData.mHeight,
                1f / mEmblemPhotoMetaData.mDelegateInSampleSize, mEmblemPhotoMetaData.mOrientation));
        return true;
    }

    private Bitmap render() {
        // Points are converted here rather than stored, so the delegate-space values stay usable
        // for renderPreview.
        float[] portraitPointsSrc = MatrixUtils.mapPoints(getPortraitPointsDelegate(), mPortraitDelegateInverseMatrix);
        float[] emblemPointsSrc = MatrixUtils.mapPoints(getEmblemPointsDelegate(), mEmblemDelegateInverseMatrix);

        Point exportedImageSize = getExportedImageSize();
        // Full-resolution bitmaps are decoded again on each call, not cached.
        return mRender.render(exportedImageSize.x,
                exportedImageSize.y,
                decodePortraitBitmap(),
                decodeEmblemBitmap(),
                portraitPointsSrc,
                emblemPointsSrc,
                mWatermarkText);
    }

    public Bitmap decodePortraitBitmap() {
        return DocPhotoUtils.decodeBitmap("IdCardPhotoManager", mPortraitUri);
    }

    public Bitmap getPortraitBitmapDelegate() {
        return mPortraitPhotoMetaData.mBitmapDelegate;
    }

    public Bitmap decodeEmblemBitmap() {
        return DocPhotoUtils.decodeBitmap("IdCardPhotoManager", mEmblemUri);
    }

    public Bitmap getEmblemBitmapDelegate() {
        return mEmblemPhotoMetaData.mBitmapDelegate;
    }

    public boolean writeToStorage(String tag, byte[] buffer, Storage storage) {
        return DocPhotoUtils.writeToFileDirectly(tag, buffer, storage.getUri());
    }

    /**
     * Uses the delegates with unmapped points, which share delegate coordinates; the size comes
     * from setPreviewWidth.
     */
    @Override
    protected Bitmap renderPreview() {
        return mRender.render(mPreviewWidth,
                mPreviewHeight,
                mPortraitPhotoMetaData.mBitmapDelegate,
                mEmblemPhotoMetaData.mBitmapDelegate,
                getPortraitPointsDelegate(),
                getEmblemPointsDelegate(),
                mWatermarkText);
    }

    @Override
    public Uri updateMediaStore() {
        updateImageUri(getExportStorage());
        return getExportStorage().getUri();
    }

    @Override
    public boolean export(Storage storage) {
        Bitmap bitmap = render();
        // Exif starts from the emblem photo's metadata. The docPhoto and Xmp attributes are
        // cleared and the dimensions are replaced with the rendered bitmap's size.
        ExifInterface exif = DocPhotoUtils.defaultExportExif(mEmblemPhotoMetaData.mExif);
        exif.setAttribute("docPhoto", null);
        exif.setAttribute("ImageWidth", String.valueOf(bitmap.getWidth()));
        exif.setAttribute("ImageLength", String.valueOf(bitmap.getHeight()));
        exif.setAttribute("Xmp", null);
        boolean exportSuccess = writeToStorage("IdCardPhotoManager",
                DocPhotoUtils.exportJpegWithExif(bitmap, exif),
                storage);
        Log.d("IdCardPhotoManager", "export idcard photo : " + exportSuccess);
        return exportSuccess;
    }

    public String getExportFilePath() {
        // The path is generated once and then reused, even after onCancelExport. It sits in the
        // source photo's folder with an IMG_ timestamp name and a jpg extension.
        if (TextUtils.isEmpty(mExportFilePath)) {
            mExportFilePath = BaseFileUtils.generate(
                    BaseFileUtils.getParentFolderPath(getSrcFilePath()),
                    String.format(Locale.US, "IMG_%s", BaseFileUtils.getTimeStampString()),
                    "jpg");
        }
        return mExportFilePath;
    }

    public String getSrcFilePath() {
        String path = UriUtils.toPath(mPortraitUri);
        // Falls back to the emblem path when the portrait Uri gives no path.
        if (TextUtils.isEmpty(path)) {
            return UriUtils.toPath(mEmblemUri);
        }
        return path;
    }

    @Override
    public Storage getExportStorage() {
        // Creates the media entry only once. On an empty path, a failed insert or a null Uri it
        // returns null and caches nothing, so the next call tries again.
        if (mExportStorage == null) {
            String exportFilePath = getExportFilePath();
            if (TextUtils.isEmpty(exportFilePath)) {
                Log.e("IdCardPhotoManager", "Export file path is empty");
                return null;
            }
            XResult xResult = XStorage.insert(exportFilePath, "IdCardPhotoManager");
            Log.d("IdCardPhotoManager", "IdCardPhotoManager getExportStorage: xResult=" + xResult.toString());
            if (!xResult.isSuccess()) {
                Log.e("IdCardPhotoManager", "XStorage.insert failed");
                return null;
            }
            Uri uri = xResult.getUri();
            if (uri != null) {
                mExportStorage = new Storage(exportFilePath, uri);
            } else {
                Log.e("IdCardPhotoManager", "Export storage URI is null");
            }
        }
        return mExportStorage;
    }

    @Override
    public void onCancelExport() {
        // Only the cached storage is dropped; the next getExportStorage inserts a new entry for
        // the same remembered path.
        mExportStorage = null;
    }

    public void setPreviewWidth(int previewWidth) {
        mPreviewWidth = previewWidth;
        // Height keeps 297:210 proportions, truncated; a width of 1080 gives 1527.43, stored as
        // 1527.
        mPreviewHeight = (int) (previewWidth * 297f / 210f);
    }

    /**
     * Fixed export canvas of 3320 by 4680 pixels, whatever the source sizes.
     */
    private static Point getExportedImageSize() {
        Point size = new Point();
        size.x = 3320;
        size.y = 4680;
        return size;
    }

    public float[] getPortraitPointsDelegate() {
        return mPortraitPointsDelegate;
    }

    public void setPortraitPointsDelegate(float[] portraitPointsDelegate) {
        this.mPortraitPointsDelegate = portraitPointsDelegate;
    }

    public float[] getEmblemPointsDelegate() {
        return mEmblemPointsDelegate;
    }

    public void setEmblemPointsDelegate(float[] emblemPointsDelegate) {
        this.mEmblemPointsDelegate = emblemPointsDelegate;
    }
}

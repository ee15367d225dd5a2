/*
 * Edits a document photo. Parsing loads a small delegate bitmap and crop points, user edits change
 * the fields, previews rerun the processing steps on the delegate, and export reruns them on a
 * full-resolution decode. A source is read in one of two ways. A composite file from an earlier
 * doc export holds a rendered JPEG followed by the unedited capture's bytes. Any other photo has
 * its corners found by DocProcessor.doScan. The constructor's two flags pick a Parser and an
 * Exporter. Call parseBase before parseExtension, because each parser's parseExtension reads
 * metadata that parseBase sets. Call parseExtension before any preview or export, because they
 * need the delegate and points.
 */
package com.miui.extraphoto.docphoto.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.google.common.io.ByteStreams;
import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.XmpHelper;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.BigBitmapLoadUtils;
import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.common.utils.FileUtils;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.InSampleInfo;
import com.miui.extraphoto.common.utils.MatrixUtils;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.extraphoto.common.utils.UriUtils;
import com.miui.extraphoto.docphoto.Util;
import com.miui.extraphoto.docphoto.ui.HandNode;
import com.miui.extraphoto.docphoto.ui.HandRecoverNode;
import com.miui.extraphoto.docphoto.ui.HandRemoveNode;
import com.miui.mediaeditor.bizlibs.storage.utils.EditorFileUtils;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.miui.mediaeditor.storage.utils.BaseMediaUtils;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess.DocumentType;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess.EnhanceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * mCurrentPreview and mExportFilePath are inherited from PhotoManager. Edit state lives in the
 * fields below and is read by render, renderPreview and CancelablePreview.run. Those three repeat
 * the same order of steps, so a change to one order must be made in all three.
 */
public class DocPhotoManager extends PhotoManager {
    /**
     * Sticky: setCroped can only move this from false to true.
     */
    private boolean mCroped;
    /**
     * Crop and rotation with only the parsed input enhance type and the watermark. Effects and the
     * current enhance type are never applied here.
     */
    private Bitmap mCurrentCropPreview;
    private boolean mDeHandwrite;
    private boolean mDemoire;
    private DocProcessor mDocProcessor;
    /**
     * Current enhance type. isOriginImage and isDoEffect compare it with mInputEnhanceType, which
     * holds the parsed baseline.
     */
    private EnhanceType mEnhanceType;
    private Exporter mExporter;
    /**
     * Hand-edit nodes. They are replayed only while de-handwrite is on, and they are cleared when
     * de-handwrite is toggled off.
     */
    private List<HandNode> mHandNodeList;
    private EnhanceType mInputEnhanceType;
    /**
     * Second bitmap from the last preview's doDeHandwrite, given the same BIN and demoire passes
     * as the main image. Preview hand nodes restore pixels from it.
     */
    private Bitmap mOriginRecoverBitmap;
    private Parser mParser;
    /**
     * Crop quadrilateral in delegate-bitmap coordinates, set by parseExtension or
     * setPointsDelegate.
     */
    private float[] mPointsDelegate;
    /**
     * Passed unchanged to DocProcessor.doRotate. Any nonzero value makes isCroped true and
     * isOriginImage false.
     */
    private int mRotate;
    private Storage mSource;
    private boolean mUndistortion;
    private String mWatermarkText;

    /**
     * Contract for reading a source. Call parseBase, then parseExtension, before the getters. raw
     * returns a full-resolution bitmap with a matrix that maps delegate coordinates into that
     * bitmap. raw may return null, or a pair whose bitmap is null.
     */
    interface Parser {
        float[] delegatePoints();

        Bitmap effectDelegate();

        EnhanceType getEnhanceType();

        ExifInterface getOriginExif();

        Matrix getRawScaleOnlyMatrix();

        String getWatermarkText();

        boolean parseBase();

        boolean parseExtension();

        Bitmap photoDelegate();

        Pair raw();

        Bitmap rawDelegate();

        int rawOrientation();
    }

    /**
     * enableDocParser expects a composite doc photo; otherwise the photo is scanned for corners.
     * After a successful parseBase, the enhance type and watermark passed here are replaced by the
     * parser's values. PhotoParser returns these same arguments, while DocPhotoParser returns what
     * it read from the file.
     */
    public DocPhotoManager(Storage source, EnhanceType inputEnhanceType, boolean enableDocParser, boolean enableDocExport, DocProcessor docProcessor, String watermarkText) {
        this.mRotate = 0;
        this.mUndistortion = false;
        this.mDemoire = false;
        this.mDeHandwrite = false;
        this.mCroped = false;
        this.mHandNodeList = new ArrayList<>();
        this.mSource = source;
        this.mDocProcessor = docProcessor;
        this.mInputEnhanceType = inputEnhanceType;
        this.mEnhanceType = inputEnhanceType;
        this.mWatermarkText = watermarkText;
        this.mParser = enableDocParser ? new DocPhotoParser(source) : new PhotoParser(source, inputEnhanceType, docProcessor, watermarkText);
        this.mExporter = enableDocExport ? new DocPhotoExporter() : new PhotoExporter();
    }

    /**
     * Starts from RAW enhancement with no watermark.
     */
    public DocPhotoManager(Storage source, boolean enableDocParser, boolean enableDocExport, DocProcessor docProcessor) {
        this(source, EnhanceType.RAW, enableDocParser, enableDocExport, docProcessor, null);
    }

    /**
     * True only when nothing differs from the parsed baseline. Calling setRotate(90) alone makes
     * it false, and so does switching BIN to COLOR.
     */
    public boolean isOriginImage() {
        return this.mEnhanceType == this.mInputEnhanceType && !this.mUndistortion && !this.mDemoire && !this.mDeHandwrite && !this.mCroped && this.mRotate == 0;
    }

    /**
     * Same checks as isOriginImage, but crop and rotation are ignored. True when the enhance type
     * matches the baseline and all three effects are off.
     */
    public boolean isDoEffect() {
        return this.mEnhanceType == this.mInputEnhanceType && !this.mUndistortion && !this.mDemoire && !this.mDeHandwrite;
    }

    /**
     * Full-resolution pipeline used by both exporters. The steps are crop, rotate, orient,
     * de-handwrite or undistort, enhance, demoire, hand nodes, then watermark. Returns null when
     * the parser could not decode the raw bitmap. Otherwise the pair's second element is the
     * delegate-to-raw matrix, which the doc exporter reuses to store crop points.
     */
    private Pair<Bitmap, Matrix> render() {
        Pair<Bitmap, Matrix> pair = this.mParser.raw();
        if (pair == null || pair.first == null) {
            return null;
        }
        // The points are in delegate coordinates, so they are mapped into the raw bitmap's pixel
        // space before cropping it.
        float[] matrixPointArray = MatrixUtils.mapPoints(getPointsDelegate(), pair.second);
        Bitmap bmp = this.mDocProcessor.doCrop(pair.first, matrixPointArray, DocumentType.DEFAULT);
        Bitmap rotateBmp = this.mDocProcessor.doRotate(bmp, this.mRotate);
        // This step turns the crop upright using the raw orientation. The delegate points were
        // mapped through a matrix that includes orientation, while the raw decode is taken as
        // stored.
        Bitmap docBitMap = ImageUtils.generateBitmapWithOrientation(rotateBmp, this.mParser.rawOrientation());
        Bitmap handwrittenDst = null;
        if (this.mDeHandwrite && docBitMap != null) {
            // doDeHandwrite receives a mutable copy as its second argument. It returns the image
            // with handwriting removed, plus the bitmap that hand nodes later restore pixels from.
            handwrittenDst = docBitMap.copy(Bitmap.Config.ARGB_8888, true);
            Pair<Bitmap, Bitmap> replaceHandwriting = this.mDocProcessor.doDeHandwrite(docBitMap, handwrittenDst);
            docBitMap = replaceHandwriting.first;
            handwrittenDst = replaceHandwriting.second;
            // The restore bitmap gets BIN and demoire so restored strokes match the main image.
            // COLOR is not applied to it.
            if (this.mEnhanceType == EnhanceType.BIN) {
                handwrittenDst = this.mDocProcessor.doEnhance(handwrittenDst, EnhanceType.BIN, false);
            }
            if (this.mDemoire) {
                handwrittenDst = this.mDocProcessor.doEnhance(handwrittenDst, EnhanceType.DEMOIRE, false);
            }
        }
        // Undistortion runs only when de-handwrite is off, even if both flags are set.
        if (!this.mDeHandwrite && this.mUndistortion) {
            docBitMap = this.mDocProcessor.doUndistortion(docBitMap);
        }
        // Enhancement is skipped in exactly one case: de-handwrite together with COLOR. Every
        // other combination, RAW included, goes through doEnhance.
        if (!this.mDeHandwrite || this.mEnhanceType != EnhanceType.COLOR) {
            docBitMap = this.mDocProcessor.doEnhance(docBitMap, this.mEnhanceType, false);
        }
        if (this.mDemoire) {
            docBitMap = this.mDocProcessor.doEnhance(docBitMap, EnhanceType.DEMOIRE, false);
        }
        if (this.mDeHandwrite && this.mHandNodeList.size() > 0) {
            // Here the nodes are replayed with the parser's scale-only inverse matrix (built with
            // orientation 1); the preview paths pass null instead.
            docBitMap = this.mDocProcessor.doHandMode(handwrittenDst, docBitMap, this.mHandNodeList, this.mParser.getRawScaleOnlyMatrix());
        }
        // The watermark is applied last so no later step alters it.
        return new Pair<>(this.mDocProcessor.doWatermark(docBitMap, this.mWatermarkText), pair.second);
    }

    @Override
    protected Bitmap renderPreview() {
        Bitmap desBmp = this.mDocProcessor.doCrop(getRawBitmapDelegate(), getPointsDelegate(), DocumentType.DEFAULT);
        Bitmap fittedBmp = this.mDocProcessor.doRotate(desBmp, this.mRotate);
        if (fittedBmp == null) {
            return null;
        }
        this.mCurrentCropPreview = fittedBmp.copy(Bitmap.Config.ARGB_8888, true);
        // Uses mInputEnhanceType rather than the current type, so the crop preview shows the
        // parsed look.
        this.mCurrentCropPreview = this.mDocProcessor.doEnhance(this.mCurrentCropPreview, this.mInputEnhanceType, false);
        this.mCurrentCropPreview = this.mDocProcessor.doWatermark(this.mCurrentCropPreview, this.mWatermarkText);
        if (this.mDeHandwrite) {
            Bitmap handwrittenDst = fittedBmp.copy(Bitmap.Config.ARGB_8888, true);
            // Temporarily holds the copy; the next statements replace it with doDeHandwrite's
            // second result.
            this.mOriginRecoverBitmap = handwrittenDst;
            Pair<Bitmap, Bitmap> replaceHandwriting = this.mDocProcessor.doDeHandwrite(fittedBmp, handwrittenDst);
            Bitmap bmp = replaceHandwriting.first;
            this.mOriginRecoverBitmap = replaceHandwriting.second;
            if (this.mEnhanceType == EnhanceType.BIN) {
                this.mOriginRecoverBitmap = this.mDocProcessor.doEnhance(this.mOriginRecoverBitmap, EnhanceType.BIN, false);
            }
            if (this.mDemoire) {
                this.mOriginRecoverBitmap = this.mDocProcessor.doEnhance(this.mOriginRecoverBitmap, EnhanceType.DEMOIRE, false);
            }
            fittedBmp = bmp;
        }
        if (!this.mDeHandwrite && this.mUndistortion) {
            fittedBmp = this.mDocProcessor.doUndistortion(fittedBmp);
        }
        if (!this.mDeHandwrite || this.mEnhanceType != EnhanceType.COLOR) {
            fittedBmp = this.mDocProcessor.doEnhance(fittedBmp, this.mEnhanceType, false);
        }
        if (this.mDemoire) {
            fittedBmp = this.mDocProcessor.doEnhance(fittedBmp, EnhanceType.DEMOIRE, false);
        }
        if (this.mDeHandwrite && this.mHandNodeList.size() > 0) {
            // With null for the matrix, node coordinates are used as they are, at delegate scale.
            fittedBmp = this.mDocProcessor.doHandMode(this.mOriginRecoverBitmap, fittedBmp, this.mHandNodeList, null);
        }
        // mCurrentPreview keeps an unwatermarked copy; only the returned bitmap carries the
        // watermark.
        this.mCurrentPreview = fittedBmp.copy(Bitmap.Config.ARGB_8888, true);
        return this.mDocProcessor.doWatermark(fittedBmp, this.mWatermarkText);
    }

    public Bitmap getCurrentCropPreview() {
        return this.mCurrentCropPreview;
    }

    public Bitmap getOriginRecoverBitmap() {
        return this.mOriginRecoverBitmap;
    }

    public int getModeColor(Bitmap originRecoverBitmap) {
        return this.mDocProcessor.getPointsModeColor(originRecoverBitmap);
    }

    /**
     * Appends to the existing list rather than replacing it. Passing the same list twice
     * duplicates its nodes, so call clearHand first to replace them.
     */
    public void setHandNodeList(List<HandNode> handNodeList) {
        this.mHandNodeList.addAll(handNodeList);
    }

    @Override
    protected boolean parseBase() {
        boolean ret = this.mParser.parseBase();
        if (ret) {
            EnhanceType enhanceType = this.mParser.getEnhanceType();
            this.mInputEnhanceType = enhanceType;
            this.mEnhanceType = enhanceType;
            this.mWatermarkText = this.mParser.getWatermarkText();
        }
        return ret;
    }

    @Override
    protected boolean parseExtension() {
        boolean ret = this.mParser.parseExtension();
        if (ret) {
            this.mPointsDelegate = this.mParser.delegatePoints();
        }
        return ret;
    }

    @Override
    public boolean export(Storage dstStorage) {
        return this.mExporter.export(dstStorage);
    }

    @Override
    public Storage getExportStorage() {
        return this.mExporter.getExportStorage();
    }

    @Override
    public void onCancelExport() {
        this.mExporter.onCancelExport();
    }

    public String getSrcFilePath() {
        return this.mSource.getPath();
    }

    /**
     * Generated lazily and cached in the inherited field. The name is IMG_ plus a timestamp with a
     * jpg extension, in the source's parent folder. Only DocPhotoExporter uses it; PhotoExporter
     * builds its own path.
     */
    public String getExportFilePath() {
        if (TextUtils.isEmpty(this.mExportFilePath)) {
            this.mExportFilePath = BaseFileUtils.generate(BaseFileUtils.getParentFolderPath(getSrcFilePath()), String.format(Locale.US, "IMG_%s", new Object[]{BaseFileUtils.getTimeStampString()}), "jpg");
        }
        return this.mExportFilePath;
    }

    public Bitmap getRawBitmapDelegate() {
        return this.mParser.rawDelegate();
    }

    @Override
    protected PhotoManager.CancelableWork previewWork() {
        return new CancelablePreview(this);
    }

    @Override
    public Uri updateMediaStore() {
        Storage storage = getExportStorage();
        if (UriUtils.isFileUri(storage.getUri())) {
            BaseMediaUtils.triggerScanFile(storage.getPath());
        } else {
            updateImageUri(getExportStorage());
        }
        return getExportStorage().getUri();
    }

    public float[] getPointsDelegate() {
        return this.mPointsDelegate;
    }

    public void setPointsDelegate(float[] delegatePoints) {
        this.mPointsDelegate = delegatePoints;
    }

    public EnhanceType getEnhanceType() {
        // A null current type, for example one taken from a parser that returned null, is reported
        // as RAW.
        EnhanceType enhanceType = this.mEnhanceType;
        return enhanceType == null ? EnhanceType.RAW : enhanceType;
    }

    /**
     * Accepts only "bin", "raw" and "color"; any other non-null string leaves the type unchanged.
     * A null argument throws NullPointerException, as any switch on a null String does.
     */
    public void setEnhanceType(String enhanceType) {
        switch (enhanceType) {
            case "bin":
                this.mEnhanceType = EnhanceType.BIN;
                break;
            case "raw":
                this.mEnhanceType = EnhanceType.RAW;
                break;
            case "color":
                this.mEnhanceType = EnhanceType.COLOR;
                break;
            default:
                break;
        }
    }

    public String getEnhanceTypeString() {
        // Uses the enum's toString, the same text that addXmpData writes as the enhanceType
        // attribute.
        return this.mEnhanceType.toString();
    }

    public Bitmap getPhotoBitmapDelegate() {
        return this.mParser.photoDelegate();
    }

    public Bitmap getEffectDelegate() {
        return this.mParser.effectDelegate();
    }

    public void clearHand() {
        this.mHandNodeList.clear();
    }

    public boolean isHanded() {
        return this.mHandNodeList.size() > 0;
    }

    public int getRotate() {
        return this.mRotate;
    }

    public void setRotate(int rotate) {
        this.mRotate = rotate;
    }

    public void setCroped(boolean croped) {
        // Once true it stays true, so a later setCroped(false) is ignored.
        if (!this.mCroped) {
            this.mCroped = croped;
        }
    }

    /**
     * Recognises "demoire", "dehandwrite" and "undistortion"; other names are ignored. When
     * de-handwrite is being turned off, the nodes are cleared before the flag flips, so stale
     * nodes are never replayed.
     */
    public void toggleEffect(String effectName) {
        switch (effectName) {
            case "demoire":
                this.mDemoire = !this.mDemoire;
                break;
            case "dehandwrite":
                if (this.mDeHandwrite) {
                    this.mHandNodeList.clear();
                }
                this.mDeHandwrite = !this.mDeHandwrite;
                break;
            case "undistortion":
                this.mUndistortion = !this.mUndistortion;
                break;
            default:
                break;
        }
    }

    public boolean isEffectOn(String effectName) {
        switch (effectName) {
            case "demoire":
                return this.mDemoire;
            case "dehandwrite":
                return this.mDeHandwrite;
            case "undistortion":
                return this.mUndistortion;
            default:
                return false;
        }
    }

    public boolean isCroped() {
        // Rotation counts as a crop: mCroped false with rotate 90 gives true.
        return this.mCroped || this.mRotate != 0;
    }

    public boolean isDeHandwrite() {
        return this.mDeHandwrite;
    }

    public boolean isDemoire() {
        return this.mDemoire;
    }

    public boolean isUndistortion() {
        return this.mUndistortion;
    }

    /**
     * Counts HandRemoveNode entries; subclasses of it count too.
     */
    public int getHandRemoveCount() {
        int count = 0;
        for (HandNode handNode : this.mHandNodeList) {
            if (handNode instanceof HandRemoveNode) {
                count++;
            }
        }
        return count;
    }

    public int getHandRecoverCount() {
        int count = 0;
        for (HandNode handNode : this.mHandNodeList) {
            if (handNode instanceof HandRecoverNode) {
                count++;
            }
        }
        return count;
    }

    /**
     * A weak reference keeps pending work from holding the manager alive. The cancel flag is
     * checked between stages, so a cancel arriving mid-stage takes effect only at the next check.
     * Fields already written before then, such as mCurrentCropPreview and mOriginRecoverBitmap,
     * keep their new values.
     */
    private static class CancelablePreview implements PhotoManager.CancelableWork {
        private final WeakReference<DocPhotoManager> docPhotoManagerRef;
        private boolean mIsCancel;

        CancelablePreview(DocPhotoManager docPhotoManager) {
            this.docPhotoManagerRef = new WeakReference<>(docPhotoManager);
        }

        @Override
        public boolean isCancel() {
            return this.mIsCancel;
        }

        @Override
        public void cancel() {
            this.mIsCancel = true;
        }

        @Override
        public Bitmap run() {
            DocPhotoManager docPhotoManager;
            // Returns null at once if cancelled or if the manager has been collected. The strong
            // local reference keeps the manager alive for the rest of the run.
            if (this.mIsCancel || (docPhotoManager = (DocPhotoManager) this.docPhotoManagerRef.get()) == null) {
                return null;
            }
            // Mirrors renderPreview step for step, with a cancel check after each stage.
            Bitmap desBmp = docPhotoManager.mDocProcessor.doCrop(docPhotoManager.getRawBitmapDelegate(), docPhotoManager.getPointsDelegate(), DocumentType.DEFAULT);
            Bitmap fittedBmp = docPhotoManager.mDocProcessor.doRotate(desBmp, docPhotoManager.mRotate);
            if (fittedBmp == null) {
                return null;
            }
            docPhotoManager.mCurrentCropPreview = fittedBmp.copy(Bitmap.Config.ARGB_8888, true);
            docPhotoManager.mCurrentCropPreview = docPhotoManager.mDocProcessor.doEnhance(docPhotoManager.mCurrentCropPreview, docPhotoManager.mInputEnhanceType, false);
            docPhotoManager.mCurrentCropPreview = docPhotoManager.mDocProcessor.doWatermark(docPhotoManager.mCurrentCropPreview, docPhotoManager.mWatermarkText);
            if (this.mIsCancel) {
                return null;
            }
            if (docPhotoManager.mDeHandwrite) {
                Bitmap handwrittenDst = fittedBmp.copy(Bitmap.Config.ARGB_8888, true);
                docPhotoManager.mOriginRecoverBitmap = handwrittenDst;
                Pair<Bitmap, Bitmap> replaceHandwriting = docPhotoManager.mDocProcessor.doDeHandwrite(fittedBmp, handwrittenDst);
                Bitmap bmp = replaceHandwriting.first;
                docPhotoManager.mOriginRecoverBitmap = replaceHandwriting.second;
                if (docPhotoManager.mEnhanceType == EnhanceType.BIN) {
                    docPhotoManager.mOriginRecoverBitmap = docPhotoManager.mDocProcessor.doEnhance(docPhotoManager.mOriginRecoverBitmap, EnhanceType.BIN, false);
                }
                if (docPhotoManager.mDemoire) {
                    docPhotoManager.mOriginRecoverBitmap = docPhotoManager.mDocProcessor.doEnhance(docPhotoManager.mOriginRecoverBitmap, EnhanceType.DEMOIRE, false);
                }
                fittedBmp = bmp;
            }
            if (this.mIsCancel) {
                return null;
            }
            if (!docPhotoManager.mDeHandwrite && docPhotoManager.mUndistortion) {
                fittedBmp = docPhotoManager.mDocProcessor.doUndistortion(fittedBmp);
            }
            if (this.mIsCancel) {
                return null;
            }
            if (!docPhotoManager.mDeHandwrite || docPhotoManager.mEnhanceType != EnhanceType.COLOR) {
                fittedBmp = docPhotoManager.mDocProcessor.doEnhance(fittedBmp, docPhotoManager.mEnhanceType, false);
            }
            if (this.mIsCancel) {
                return null;
            }
            if (docPhotoManager.mDemoire) {
                fittedBmp = docPhotoManager.mDocProcessor.doEnhance(fittedBmp, EnhanceType.DEMOIRE, false);
            }
            if (this.mIsCancel) {
                return null;
            }
            if (docPhotoManager.mDeHandwrite && !docPhotoManager.mHandNodeList.isEmpty()) {
                fittedBmp = docPhotoManager.mDocProcessor.doHandMode(docPhotoManager.mOriginRecoverBitmap, fittedBmp, docPhotoManager.mHandNodeList, null);
            }
            docPhotoManager.mCurrentPreview = fittedBmp.copy(Bitmap.Config.ARGB_8888, true);
            return docPhotoManager.mDocProcessor.doWatermark(fittedBmp, docPhotoManager.mWatermarkText);
        }
    }

    /**
     * Reads a composite file: a rendered JPEG carrying the docPhoto EXIF tag and an XMP docPhoto
     * element, with the capture's JPEG bytes appended. mSeparatePosition is the byte offset where
     * those appended bytes begin.
     */
    static class DocPhotoParser implements Parser {
        private DocPhotoMetaData mDocPhotoMetaData;
        private PhotoMetaData mPhotoMetaData;
        private float[] mPointsDelegate;
        private Bitmap mRawBitmapDelegate;
        private int mRawOrientation;
        private Matrix mRawPhotoDelegateInverseMatrix;
        private Matrix mRawPhotoDelegateInverseMatrixWithoutOrientation;
        private float mScale;
        private long mSeparatePosition;
        private Storage mSource;

        DocPhotoParser(Storage source) {
            this.mSource = source;
        }

        @Override
        public boolean parseBase() {
            this.mPhotoMetaData = new PhotoMetaData();
            if (!this.mPhotoMetaData.extract(this.mSource.getUri()) || !parseDocMetaInfo()) {
                return false;
            }
            return true;
        }

        @Override
        public boolean parseExtension() {
            InputStream input = null;
            if (this.mDocPhotoMetaData == null) {
                return false;
            }
            try {
                // the original photo is stored at the tail of the file
                this.mSeparatePosition = FileUtils.length(this.mSource.getPath()) - this.mDocPhotoMetaData.mRawPhotoLength;
                input = this.mSource.getInputStream();
                ByteStreams.skipFully(input, this.mSeparatePosition);
                this.mRawOrientation = ExifUtil.getOrientation(ExifUtil.getExifInterface(input));
                IOUtils.close("DocPhotoManager", input);
                input = this.mSource.getInputStream();
                ByteStreams.skipFully(input, this.mSeparatePosition);
                InSampleInfo info = ImageUtils.computeInSampleInfo(input);
                IOUtils.close("DocPhotoManager", input);
                input = this.mSource.getInputStream();
                ByteStreams.skipFully(input, this.mSeparatePosition);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = info.inSampleSize;
                this.mRawBitmapDelegate = BitmapFactory.decodeStream(input, null, opts);
                if (this.mRawBitmapDelegate == null) {
                    return false;
                }
                // The delegate is turned upright, so delegate coordinates are in display
                // orientation.
                this.mRawBitmapDelegate = ImageUtils.generateBitmapWithOrientation(this.mRawBitmapDelegate, this.mRawOrientation);
                IOUtils.close("DocPhotoManager", input);
                // One matrix includes the capture's orientation and one uses orientation 1. Their
                // inverses serve raw() and getRawScaleOnlyMatrix respectively.
                Matrix reverseRawBitmapDelegateMatrix = Util.getDelegateBitmapMatrix(info.outWidth, info.outHeight, 1.0f / ((float) info.inSampleSize), this.mRawOrientation);
                Matrix reverseRawBitmapDelegateMatrixWithoutOrientation = Util.getDelegateBitmapMatrix(info.outWidth, info.outHeight, 1.0f / ((float) info.inSampleSize), 1);
                this.mScale = (float) info.inSampleSize;
                // Stored crop points are in full-size capture coordinates, because the exporter
                // maps them through the render matrix. Here they are brought back to delegate
                // coordinates.
                this.mPointsDelegate = MatrixUtils.mapPoints(this.mDocPhotoMetaData.mCropPoints, reverseRawBitmapDelegateMatrix);
                this.mRawPhotoDelegateInverseMatrix = MatrixUtils.inverseMatrix(reverseRawBitmapDelegateMatrix);
                this.mRawPhotoDelegateInverseMatrixWithoutOrientation = MatrixUtils.inverseMatrix(reverseRawBitmapDelegateMatrixWithoutOrientation);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                IOUtils.close("DocPhotoManager", input);
            }
        }

        private boolean parseDocMetaInfo() {
            // Runs in two passes over fresh streams: first the EXIF data is read to check the doc
            // marker, then the XMP string is fetched and parsed. Any exception, a missing stream,
            // a non-doc photo or empty XMP returns false.
            InputStream input = null;
            try {
                input = this.mSource.getInputStream();
                if (input == null) {
                    return false;
                }
                this.mDocPhotoMetaData = new DocPhotoMetaData();
                this.mDocPhotoMetaData.parseExifData(input);
                IOUtils.close("DocPhotoManager", input);
                if (!this.mDocPhotoMetaData.mIsDocPhoto) {
                    return false;
                }
                input = this.mSource.getInputStream();
                String xmpString = getXmpString(input);
                if (TextUtils.isEmpty(xmpString)) {
                    return false;
                }
                this.mDocPhotoMetaData.parseXmpData(xmpString);
                IOUtils.close("DocPhotoManager", input);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                IOUtils.close("DocPhotoManager", input);
            }
            return true;
        }

        @Override
        public ExifInterface getOriginExif() {
            // mExif may have been filled by getXmpString if extract left it null.
            return this.mPhotoMetaData.mExif;
        }

        @Override
        public EnhanceType getEnhanceType() {
            return this.mDocPhotoMetaData.mEnhanceType;
        }

        @Override
        public String getWatermarkText() {
            return this.mDocPhotoMetaData.mWatermarkText;
        }

        @Override
        public Bitmap photoDelegate() {
            return this.mPhotoMetaData.mBitmapDelegate;
        }

        @Override
        public Bitmap effectDelegate() {
            return this.mPhotoMetaData.mBitmapDelegate;
        }

        @Override
        public Bitmap rawDelegate() {
            return this.mRawBitmapDelegate;
        }

        @Override
        public float[] delegatePoints() {
            return this.mPointsDelegate;
        }

        @Override
        public Pair raw() {
            InputStream input = null;
            Bitmap bmp = null;
            try {
                input = this.mSource.getInputStream();
                if (input != null) {
                    ByteStreams.skipFully(input, this.mSeparatePosition);
                    bmp = BitmapFactory.decodeStream(input, null, null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.close("DocPhotoManager", input);
            }
            return new Pair<>(bmp, this.mRawPhotoDelegateInverseMatrix);
        }

        @Override
        public int rawOrientation() {
            return this.mRawOrientation;
        }

        @Override
        public Matrix getRawScaleOnlyMatrix() {
            return this.mRawPhotoDelegateInverseMatrixWithoutOrientation;
        }

        private String getXmpString(InputStream input) {
            // Reuses existing EXIF if present; only otherwise is the passed stream read. The
            // XMPMeta string property in the camera namespace holds the docPhoto XML.
            if (this.mPhotoMetaData.mExif == null) {
                this.mPhotoMetaData.mExif = ExifUtil.getExifInterface(input);
            }
            XMPMeta xmpMeta = this.mPhotoMetaData.mExif.getXMPMeta();
            if (xmpMeta == null) {
                return null;
            }
            try {
                return xmpMeta.getPropertyString("http://ns.xiaomi.com/photos/1.0/camera/", "XMPMeta");
            } catch (XMPException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Handles an ordinary photo. The corners come from doScan on the delegate, and the enhance
     * type and watermark are the constructor's values returned unchanged.
     */
    static class PhotoParser implements Parser {
        private PhotoMetaData mPhotoMetaData;
        private float[] mPointsDelegate;
        private Matrix mRawScaleReverseMatrix;
        private float mScale;
        private Bitmap mSubsampledEffectBitmap;
        private Storage mSource;
        private DocProcessor mDocProcessor;
        private EnhanceType mEnhanceType;
        private String mWatermarkText;

        PhotoParser(Storage source, EnhanceType enhanceType, DocProcessor docProcessor, String watermarkText) {
            this.mSource = source;
            this.mDocProcessor = docProcessor;
            this.mEnhanceType = enhanceType;
            this.mWatermarkText = watermarkText;
        }

        @Override
        public boolean parseBase() {
            this.mPhotoMetaData = new PhotoMetaData();
            return this.mPhotoMetaData.extract(this.mSource.getUri());
        }

        @Override
        public boolean parseExtension() {
            this.mPointsDelegate = this.mDocProcessor.doScan(this.mPhotoMetaData.mBitmapDelegate, DocumentType.DEFAULT);
            this.mSubsampledEffectBitmap = this.mDocProcessor.doCrop(this.mPhotoMetaData.mBitmapDelegate, this.mPointsDelegate, DocumentType.DEFAULT);
            if (this.mSubsampledEffectBitmap != null) {
                return true;
            }
            return false;
        }

        @Override
        public ExifInterface getOriginExif() {
            return this.mPhotoMetaData.mExif;
        }

        @Override
        public EnhanceType getEnhanceType() {
            return this.mEnhanceType;
        }

        @Override
        public String getWatermarkText() {
            return this.mWatermarkText;
        }

        @Override
        public Bitmap photoDelegate() {
            return this.mPhotoMetaData.mBitmapDelegate;
        }

        @Override
        public Bitmap effectDelegate() {
            return this.mSubsampledEffectBitmap;
        }

        @Override
        public Bitmap rawDelegate() {
            return this.mPhotoMetaData.mBitmapDelegate;
        }

        @Override
        public float[] delegatePoints() {
            return this.mPointsDelegate;
        }

        @Override
        public Pair raw() {
            int inSampleSize = 1;
            if (this.mPhotoMetaData != null) {
                inSampleSize = BigBitmapLoadUtils.calculateInSampleSize(StaticContext.sGetAndroidContext(), this.mPhotoMetaData.mWidth, this.mPhotoMetaData.mHeight);
            }
            Bitmap rawBitmap = DocPhotoUtils.decodeBitmapWithSample(inSampleSize, "DocPhotoManager", this.mSource);
            if (rawBitmap == null) {
                return null;
            }
            // The scale is raw sampling over delegate sampling: raw inSampleSize 2 with delegate
            // inSampleSize 8 gives 0.25, and mScale becomes 8 / 2 = 4.
            Matrix reverseRawBitmapDelegateMatrix = Util.getDelegateBitmapMatrix(rawBitmap.getWidth(), rawBitmap.getHeight(), ((float) inSampleSize) / ((float) this.mPhotoMetaData.mDelegateInSampleSize), this.mPhotoMetaData.mOrientation);
            Matrix reverseRawBitmapDelegateMatrixWithoutOrientation = Util.getDelegateBitmapMatrix(rawBitmap.getWidth(), rawBitmap.getHeight(), ((float) inSampleSize) / ((float) this.mPhotoMetaData.mDelegateInSampleSize), 1);
            this.mScale = ((float) this.mPhotoMetaData.mDelegateInSampleSize) / ((float) inSampleSize);
            Matrix inverseMatrix = MatrixUtils.inverseMatrix(reverseRawBitmapDelegateMatrix);
            this.mRawScaleReverseMatrix = MatrixUtils.inverseMatrix(reverseRawBitmapDelegateMatrixWithoutOrientation);
            return new Pair<>(rawBitmap, inverseMatrix);
        }

        @Override
        public int rawOrientation() {
            return this.mPhotoMetaData.mOrientation;
        }

        @Override
        public Matrix getRawScaleOnlyMatrix() {
            return this.mRawScaleReverseMatrix;
        }
    }

    /**
     * Writes the rendered JPEG, with EXIF marker and docPhoto XMP, followed by every byte of the
     * source file. DocPhotoParser can later split the result at rawLength.
     */
    class DocPhotoExporter implements Exporter {
        private Storage mExportStorage;

        DocPhotoExporter() {
        }

        @Override
        public Storage getExportStorage() {
            // The destination is inserted once and cached on success. onCancelExport() clears it
            // so the next call inserts again.
            if (this.mExportStorage == null) {
                String dstPath = DocPhotoManager.this.getExportFilePath();
                XResult result = XStorage.insert(dstPath, "DocPhotoExporter");
                Log.d("DocPhotoManager", "DocPhotoExporter 111 getExportStorage: result=" + result.toString());
                if (result.isSuccess()) {
                    this.mExportStorage = new Storage(dstPath, result.getUri());
                }
            }
            return this.mExportStorage;
        }

        @Override
        public void onCancelExport() {
            this.mExportStorage = null;
        }

        @Override
        public boolean export(Storage dstStorage) {
            long begin = System.currentTimeMillis();
            Pair<Bitmap, Matrix> renderPair = DocPhotoManager.this.render();
            if (renderPair == null || renderPair.first == null) {
                return false;
            }
            ExifInterface exifInterface = DocPhotoUtils.defaultExportExif(DocPhotoManager.this.mParser.getOriginExif());
            // Sets the docPhoto EXIF tag; PhotoExporter sets it to null instead.
            exifInterface.setAttributeBytes("docPhoto", new byte[]{1});
            exifInterface.setAttribute("ImageWidth", String.valueOf(renderPair.first.getWidth()));
            exifInterface.setAttribute("ImageLength", String.valueOf(renderPair.first.getHeight()));
            // Inherited XMP is dropped so that addXmpData writes a fresh packet.
            exifInterface.setAttribute("Xmp", null);
            byte[] bitmapData = DocPhotoUtils.exportJpegWithExif(renderPair.first, exifInterface);
            byte[] rawPhotoData = rawJpeg();
            if (rawPhotoData == null) {
                return false;
            }
            // The same delegate-to-raw matrix used for cropping maps the points, so cropPoints are
            // stored in full-size capture coordinates.
            float[] points = MatrixUtils.mapPoints(DocPhotoManager.this.mPointsDelegate, renderPair.second);
            // rawLength must equal the appended byte count. For example, rawPhotoData of 3,000,000
            // bytes after a 1,200,000-byte jpegWithXmp gives 4,200,000 bytes, and a later parse
            // skips 1,200,000.
            byte[] jpegWithXmp = addXmpData(bitmapData, (long) rawPhotoData.length, points, DocPhotoManager.this.getEnhanceType(), DocPhotoManager.this.mWatermarkText);
            if (jpegWithXmp == null) {
                return false;
            }
            // the original photo is appended after the rendered JPEG so it can be restored later
            byte[] dst = new byte[(jpegWithXmp.length + rawPhotoData.length)];
            System.arraycopy(jpegWithXmp, 0, dst, 0, jpegWithXmp.length);
            System.arraycopy(rawPhotoData, 0, dst, jpegWithXmp.length, rawPhotoData.length);
            boolean result = DocPhotoUtils.writeToFileDirectly("DocPhotoManager", dst, dstStorage.getUri());
            Log.d("DocPhotoManager", String.format("[DocPhoto] export doc photo result %b, consume %d", new Object[]{Boolean.valueOf(result), Long.valueOf(System.currentTimeMillis() - begin)}));
            return result;
        }

        private byte[] rawJpeg() {
            // Reads the whole source file into memory; returns null on any exception.
            InputStream input = null;
            try {
                input = DocPhotoManager.this.mSource.getInputStream();
                return IOUtils.readInputStreamBytes("DocPhotoManager", input);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("DocPhotoManager", "read raw jpeg data fail");
                return null;
            } finally {
                IOUtils.close("DocPhotoManager", input);
            }
        }

        /**
         * Serialises a one-element XML document with version 1, enhanceType, cropPoints, rawLength
         * and, if non-empty, privacyWatermark. This is stored as the XMPMeta property in the
         * camera namespace and written into the JPEG bytes. Returns null if either stage fails.
         */
        private byte[] addXmpData(byte[] bitmapData, long rawSize, float[] points, EnhanceType enhanceType, String watermarkText) {
            String xmpStr = null;
            try {
                XmlSerializer serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "docPhoto");
                serializer.attribute(null, "version", String.valueOf(1));
                serializer.attribute(null, "enhanceType", enhanceType.toString());
                serializer.attribute(null, "cropPoints", Util.convertToString(points));
                serializer.attribute(null, "rawLength", String.valueOf(rawSize));
                if (watermarkText != null && !watermarkText.isEmpty()) {
                    serializer.attribute(null, "privacyWatermark", watermarkText);
                }
                serializer.endTag(null, "docPhoto");
                serializer.endDocument();
                xmpStr = writer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("DocPhotoManager", "build xmp string error");
            }
            if (TextUtils.isEmpty(xmpStr)) {
                return null;
            }
            byte[] bytes = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                ByteArrayInputStream jpeg = new ByteArrayInputStream(bitmapData);
                XMPMeta xmpMeta = XmpHelper.createXMPMeta();
                xmpMeta.setProperty("http://ns.xiaomi.com/photos/1.0/camera/", "XMPMeta", xmpStr);
                XmpHelper.writeXMPMeta(jpeg, outputStream, xmpMeta);
                bytes = outputStream.toByteArray();
                Log.d("DocPhotoManager", " built xmp data complete");
            } catch (XMPException e2) {
                e2.printStackTrace();
                Log.e("DocPhotoManager", "build xmp bytes error");
            }
            return bytes;
        }
    }

    /**
     * Writes only the rendered JPEG, with the docPhoto tag and XMP cleared, so the output carries
     * no crop points or appended capture for DocPhotoParser.
     */
    class PhotoExporter implements Exporter {
        private Storage mExportStorage;

        PhotoExporter() {
        }

        @Override
        public boolean export(Storage dstStorage) {
            Log.d("DocPhotoManager", "PhotoExporter export: " + dstStorage.getUri());
            long begin = System.currentTimeMillis();
            Pair<Bitmap, Matrix> renderPair = DocPhotoManager.this.render();
            if (renderPair == null || renderPair.first == null) {
                return false;
            }
            ExifInterface exifInterface = DocPhotoUtils.defaultExportExif(DocPhotoManager.this.mParser.getOriginExif());
            exifInterface.setAttribute("docPhoto", null);
            exifInterface.setAttribute("ImageWidth", String.valueOf(renderPair.first.getWidth()));
            exifInterface.setAttribute("ImageLength", String.valueOf(renderPair.first.getHeight()));
            exifInterface.setAttribute("Xmp", null);
            boolean result = DocPhotoUtils.writeToFileDirectly("DocPhotoManager", DocPhotoUtils.exportJpegWithExif(renderPair.first, exifInterface), dstStorage.getUri());
            Log.d("DocPhotoManager", String.format("[PhotoExporter] export photo result %b, consume %d", new Object[]{Boolean.valueOf(result), Long.valueOf(System.currentTimeMillis() - begin)}));
            return result;
        }

        @Override
        public Storage getExportStorage() {
            if (this.mExportStorage == null) {
                // The path comes from EditorFileUtils in the source's relative folder, not from
                // getExportFilePath. As with the doc exporter, the storage is cached only when the
                // insert succeeds.
                String dstPath = EditorFileUtils.safeGenerateImagePath(BaseStorageUtils.getRelativeFolder(DocPhotoManager.this.mSource.getPath()), "jpg", false);
                Log.d("DocPhotoManager", "PhotoExporter getExportStorage: exportFilePath=" + dstPath);
                XResult result = XStorage.insert(dstPath, "PhotoExporter");
                Log.d("DocPhotoManager", "PhotoExporter getExportStorage: xResult=" + result.toString());
                if (result.isSuccess()) {
                    this.mExportStorage = new Storage(dstPath, result.getUri());
                }
            }
            return this.mExportStorage;
        }

        @Override
        public void onCancelExport() {
            this.mExportStorage = null;
        }
    }
}

/*
 * Reads an XML description of watermark pieces stored inside a photo, pulls their encoded bytes
 * out of the original data, and either turns them into watermark items or maps a saved subimage
 * back onto a decoded bitmap. Callers first run decodeWaterMarkData or initWaterMarkPositionXml,
 * which fill the position and subimage fields. Next come checkWaterMark and
 * extraDataFromOriginData or extraDataFromOriginFile, which confirm or load byte content.
 * generateWaterMarkItems and sweepWaterMark then read that shared state, together with the origin
 * size and orientation stored earlier. sweepWaterMark also writes bitmaps back into the Madrid
 * SubImage, which generateWaterMarkItems later falls back to.
 */
package com.miui.extraphoto.common.feature.watermark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.common.io.ByteStreams;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.mediaeditor.storage.utils.BaseFileMimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WaterMarkManager {

    private static final String TAG = "WaterMarkManager_";

    /**
     * Cleared and refilled by generateWaterMarkItems, which returns this same list object, so a
     * list returned earlier also shows the contents of later calls.
     */
    private List waterMarkItems = new ArrayList<>();

    /**
     * Set only when an original_image tag is parsed; hasOriginImage reports whether that happened.
     */
    private OriginImageInfo mOriginImageInfo = null;

    /**
     * Encoded image bytes, set either by the add methods or by extraData on a position. They are
     * decoded only in generateWaterMarkItems, where null or empty arrays yield no item.
     */
    private byte[] mWaterMarkImageBytes;
    private byte[] mWaterMarkTimeBytes;

    private byte[] mWaterMarkMadridBytes;

    /**
     * Each is created afresh whenever its XML tag is met, so a later tag with the same name
     * replaces the earlier one.
     */
    private WaterMarkPosition mImageWaterMarkPosition;
    private WaterMarkPosition mTimeWaterMarkPosition;

    private WaterMarkPosition mMadridWaterMarkPosition;

    /**
     * Non-null once a subimage tag was parsed and not rejected by checkWaterMark; hasWaterMark
     * relies on this, and sweepWaterMark uses it when no Madrid position exists.
     */
    private SubImage mSubImage;

    private int mOriginWidth;
    private int mOriginHeight;
    /**
     * Holds an EXIF orientation code rather than degrees: sweepWaterMark passes it through
     * parseRotationWithOrientation before rotating.
     */
    private int mOriginRotationDegree;

    /**
     * Tag kinds used only inside the parser; unknown tag names keep type -1 and are skipped.
     */
    private static final int SUBIMAGE = 0;
    private static final int LENSWATERMARK = 1;
    private static final int TIMEWATERMARK = 2;
    private static final int MADRID_IMAGE = 3;
    private static final int ORIGINAL_IMAGE = 4;

    /**
     * Overwritten by extraDataFromOriginData or extraDataFromOriginFile when the lens position
     * reports it needs extra data.
     */
    public void addWaterMarkImageBytes(byte[] imageBytes) {
        mWaterMarkImageBytes = imageBytes;
    }

    public void addWaterMarkTimeBytes(byte[] timeBytes) {
        mWaterMarkTimeBytes = timeBytes;
    }

    /**
     * Covers only the plain subimage; a Madrid watermark alone leaves this false.
     */
    public boolean hasWaterMark(){
        return mSubImage != null;
    }

    /**
     * the origin size
     * @param width origin width
     * @param height origin height
     */
    public void setOriginSize(int width, int height){
        // Leaves the stored orientation unchanged, unlike decodeWaterMarkData.
        mOriginWidth = width;
        mOriginHeight = height;
    }

    public int getOriginWidth(){
        return mOriginWidth;
    }

    public int getOriginHeight(){
        return mOriginHeight;
    }

    /**
     * 读取水印内容
     * @param imgAttr xml
     * @param originWidth origin bitmap's width
     * @param originHeight origin bitmap's height
     * @param rotationDegree origin orientation
     */
    public void decodeWaterMarkData(String imgAttr, int originWidth, int originHeight, int rotationDegree) {
        // These must be set before sweepWaterMark, which uses them to size the oriented origin
        // frame that the subimage is placed into.
        mOriginWidth = originWidth;
        mOriginHeight = originHeight;
        mOriginRotationDegree = rotationDegree;
        initWaterMarkPositionXml(imgAttr);
    }

    /**
     * Only START_TAG events are inspected, so nesting depth does not matter. Any exception,
     * including a NumberFormatException from a bad attribute, is printed and ends parsing, and
     * positions parsed before the error stay set. A null or empty string changes nothing, keeping
     * any earlier state.
     */
    public void initWaterMarkPositionXml(String imgAttr) {
        if (!TextUtils.isEmpty(imgAttr)) {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            try {
                xmlPullParser.setInput(new StringReader(imgAttr));
                int eventType;
                eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String dataName = xmlPullParser.getName();
                        if (!TextUtils.isEmpty(dataName)) {
                            // parse data by type
                            int type = -1;
                            switch (dataName) {
                                case "subimage":
                                    type = SUBIMAGE;
                                    break;

                                case "lenswatermark":
                                    type = LENSWATERMARK;
                                    break;

                                case "timewatermark":
                                    type = TIMEWATERMARK;
                                    break;

                                case "madrid_image":
                                    type = MADRID_IMAGE;
                                    break;

                                case  "original_image":
                                    type = ORIGINAL_IMAGE;
                                    break;

                                default:
                                    break;
                            }
                            switch (type) {
                                case SUBIMAGE:
                                    extraSubImageData(xmlPullParser);
                                    break;
                                case LENSWATERMARK:
                                    mImageWaterMarkPosition = new WaterMarkPosition();
                                    extractWaterMarkXml(xmlPullParser, mImageWaterMarkPosition);
                                    break;
                                case TIMEWATERMARK:
                                    mTimeWaterMarkPosition = new WaterMarkPosition();
                                    extractWaterMarkXml(xmlPullParser, mTimeWaterMarkPosition);
                                    break;
                                case MADRID_IMAGE:
                                    mMadridWaterMarkPosition = new WaterMarkPosition();
                                    extractWaterMarkXml(xmlPullParser, mMadridWaterMarkPosition);
                                    break;
                                case ORIGINAL_IMAGE:
                                    extraOriginalImageData(xmlPullParser);
                                    break;
                            }
                        }
                    }
                    // Attributes belong to the current tag, so the handlers above must read them
                    // before this call moves the parser on.
                    eventType = xmlPullParser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing attributes stay 0, while non-numeric values throw up to the catch in
     * initWaterMarkPositionXml.
     */
    private void extraOriginalImageData(XmlPullParser xmlPullParser) {
        int offset = 0;
        int length = 0;
        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
            String name = xmlPullParser.getAttributeName(i);
            switch (name) {
                case "offset":
                    offset = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                case "length":
                    length = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                default:
                    break;
            }
        }
        // Created even when neither attribute appears, in which case hasOriginImage still turns
        // true with offset and length 0.
        mOriginImageInfo = new OriginImageInfo(offset, length);
    }

    public boolean hasOriginImage() {
        return mOriginImageInfo != null;
    }

    /**
     * Replaces any earlier subimage; fields with no attribute keep whatever a new SubImage starts
     * with. Unlike extractWaterMarkXml, it reads rotation but not type.
     */
    private void extraSubImageData(XmlPullParser xmlPullParser) {
        mSubImage = new SubImage();
        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
            String name = xmlPullParser.getAttributeName(i);
            switch (name) {
                case "length":
                    mSubImage.length = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                case "width":
                    mSubImage.width = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                case "height":
                    mSubImage.height = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                case "offset":
                    mSubImage.offset = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                case "paddingx":
                    mSubImage.paddingX = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                case "paddingy":
                    mSubImage.paddingY = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                case "rotation":
                    mSubImage.rotation = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                case "location_enabled":
                    mSubImage.location_enabled = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                    break;

                case "time_enabled":
                    mSubImage.time_enabled = Integer.parseInt(xmlPullParser.getAttributeValue(i));
            }
        }
    }

    /**
     * check the origin data for the subimage, drops the subimage info if it doesn't exist
     *
     * @param data origin data
     */
    public void checkWaterMark(InputStream data) {
        try {
            if (mSubImage != null) {
                int available = data.available();
                // An offset larger than the available data cannot point inside it, so the subimage
                // is dropped.
                if (available >= mSubImage.offset) {
                    ByteStreams.skipFully(data, available - mSubImage.offset);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decoding reads the header for outMimeType without allocating
                    // pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(data, null, options);
                    String mimeType = options.outMimeType;
                    if (mimeType == null || !BaseFileMimeUtil.isImageFromMimeType(mimeType)) {
                        mSubImage = null;
                    }
                } else {
                    mSubImage = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            IOUtils.close(TAG, data);
        }
        if (mSubImage != null) {
            Log.i(TAG, "SubImage is exist");
        } else {
            Log.i(TAG, "SubImage is not exist");
        }
    }

    /**
     * The passed orientation replaces the stored code for this call and for every later sweep.
     */
    public Bitmap sweepWaterMarkWithOriginOrientation(Bitmap bitmap, InputStream inputStream, int orientation) {
        mOriginRotationDegree = orientation;
        return sweepWaterMark(bitmap, inputStream);
    }

    /**
     * The Madrid position takes priority over the plain subimage. When neither exists, the input
     * bitmap is returned untouched and the stream is left open.
     */
    public Bitmap sweepWaterMark(Bitmap bitmap, InputStream in) {
        final String TAG = "WaterMarkManager_";

        SubImage subImage = null;
        if (mMadridWaterMarkPosition != null) {
            subImage = mMadridWaterMarkPosition.getSubImage();
        } else if (mSubImage != null) {
            subImage = mSubImage;
        }

        if (subImage == null) {
            return bitmap;
        }

        // The decoded subimage is cached on the SubImage, so the stream is read only on the first
        // call; it is closed on both branches.
        if (subImage.renderBitmap == null) {
            try {
                ByteStreams.skipFully(in, in.available() - subImage.offset);
                subImage.renderBitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                IOUtils.close(TAG, in);
            }
        } else {
            IOUtils.close(TAG, in);
        }

        Bitmap renderBitmap = subImage.renderBitmap;
        // Without a decoded bitmap, the XML width and height stand in for its size.
        int subImageBitmapWidth = renderBitmap != null ? renderBitmap.getWidth() : subImage.width;
        int subImageBitmapHeight =  renderBitmap != null ? renderBitmap.getHeight() : subImage.height;

        // An XML size of 0 means the content size equals the bitmap size, which makes
        // subImageTranslateMatrix the identity. A 200x100 bitmap with XML size 400x200 is scaled
        // by 2.
        int subImageContentWidth = subImage.width == 0 ? subImageBitmapWidth : subImage.width;
        int subImageContentHeight = subImage.height == 0 ? subImageBitmapHeight : subImage.height;

        RectF subImageRect = new RectF(0, 0, subImageBitmapWidth, subImageBitmapHeight);
        RectF subImageContentRect = new RectF(0, 0, subImageContentWidth, subImageContentHeight);
        RectF originRectWithOrientation = new RectF(0, 0, mOriginWidth, mOriginHeight);
        RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Matrix subImageTranslateMatrix = new Matrix();
        subImageTranslateMatrix.setRectToRect(subImageRect, subImageContentRect, Matrix.ScaleToFit.FILL);

        // origin rectangle with orientation
        int originRotation = parseRotationWithOrientation(mOriginRotationDegree);

        // Rotating about the origin moves the rectangle into negative coordinates, and the
        // translation shifts it back. For a 4000x3000 origin at 90 degrees, rotation gives x from
        // -3000 to 0 and y from 0 to 4000. Translating by the height gives 0,0,3000,4000, the
        // displayed size.
        Matrix orientationRectMatrix = new Matrix();
        orientationRectMatrix.postRotate(originRotation);
        // Adding 360 keeps the switch key non-negative; parseRotationWithOrientation only yields
        // 0, 90, 180 or 270.
        switch ((originRotation + 360) % 360) {
            case 90:
                orientationRectMatrix.postTranslate(mOriginHeight, 0);
                break;
            case 180:
                orientationRectMatrix.postTranslate(mOriginWidth, mOriginHeight);
                break;
            case 270:
                orientationRectMatrix.postTranslate(0, mOriginWidth);
                break;
            default:
                break;
        }
        orientationRectMatrix.mapRect(originRectWithOrientation);

        Matrix subImageRotationMatrix = new Matrix();
        // The subimage's own rotation wins unless it is -1, in which case it follows the photo
        // orientation.
        int subImageRotation = subImage.rotation != -1 ? subImage.rotation : originRotation;

        // Padding is applied before the rotation, so it is measured in the subimage's unrotated
        // frame. The later translations then move the rotated result back inside the oriented
        // origin rectangle.
        subImageRotationMatrix.postTranslate(subImage.paddingX, subImage.paddingY);
        subImageRotationMatrix.postRotate(subImageRotation);
        switch ((subImageRotation + 360) % 360) {
            case 90:
                subImageRotationMatrix.postTranslate(originRectWithOrientation.width(), 0);
                break;
            case 180:
                subImageRotationMatrix.postTranslate(originRectWithOrientation.width(), originRectWithOrientation.height());
                break;
            case 270:
                subImageRotationMatrix.postTranslate(0, originRectWithOrientation.height());
                break;
            default:
                break;
        }

        // Maps oriented origin coordinates onto the actual, possibly downscaled, bitmap. A
        // 3000x4000 frame onto a 750x1000 bitmap scales by 0.25.
        Matrix originBitmapTotMatrix = new Matrix();
        originBitmapTotMatrix.setRectToRect(originRectWithOrientation, bitmapRect, Matrix.ScaleToFit.FILL);
        try {
            // add subImage without madrid image
            if (mMadridWaterMarkPosition == null) {
                // postConcat applies each matrix after the previous one. The steps run in this
                // order: scale to content size, pad and rotate inside the oriented origin, then
                // scale to the bitmap.
                Matrix calcMatrix = new Matrix();
                calcMatrix.postConcat(subImageTranslateMatrix);
                calcMatrix.postConcat(subImageRotationMatrix);
                calcMatrix.postConcat(originBitmapTotMatrix);

                // A Canvas needs a mutable bitmap, so an immutable input is copied and the copy is
                // returned instead of the caller's object.
                if (!bitmap.isMutable()) {
                    bitmap = bitmap.copy(bitmap.getConfig(), true);
                }
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(subImage.renderBitmap, calcMatrix, p);
                return bitmap;
            }

            // The four-side case returns the region covered by the subimage and stores the whole
            // bitmap as the Madrid render bitmap. A 2000x3000 subimage at padding 200,200 with
            // scale 0.5 gives a crop at 100,100 sized 1000x1500.
            if (isFourSideMadridWaterMark(mMadridWaterMarkPosition.getSubImage().type)) {
                RectF rectF = new RectF();
                RectF rectF1 = new RectF(0, 0, subImageBitmapWidth, subImageBitmapHeight);
                rectF1.offset(mMadridWaterMarkPosition.getSubImage().paddingX, mMadridWaterMarkPosition.getSubImage().paddingY);
                // mapRect(dst, src) writes the mapped padded rectangle into rectF, leaving rectF1
                // as it was.
                originBitmapTotMatrix.mapRect(rectF, rectF1);
                Bitmap mutiableSubImageBitmap = Bitmap.createBitmap(bitmap,
                        (int) rectF.left,
                        (int) rectF.top,
                        (int) rectF.width(),
                        (int) rectF.height());
                mMadridWaterMarkPosition.getSubImage().renderBitmap = bitmap;
                return mutiableSubImageBitmap;
            } else if (isOneSideMadridWaterMark(mMadridWaterMarkPosition.getSubImage().type)) {
                float[] bitmapRectMatrixValues = new float[9];
                originBitmapTotMatrix.getValues(bitmapRectMatrixValues);
                // Despite its name, this is a pixel count, not a percent. It is the Madrid height
                // in origin units times the vertical scale, so height 800 at scale 0.25 gives 200.
                // A 1000-row bitmap then splits into 800 rows returned and a 200-row strip.
                float cropSizePercent = bitmapRectMatrixValues[Matrix.MSCALE_Y] * mMadridWaterMarkPosition.getSubImage().height;
                Bitmap mutiableSubImageBitmap = Bitmap.createBitmap(bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        (int) (bitmap.getHeight() - cropSizePercent),
                        null,
                        true);
                mMadridWaterMarkPosition.getSubImage().renderBitmap
                        = Bitmap.createBitmap(bitmap, 0, (int) (bitmap.getHeight() - cropSizePercent),
                        bitmap.getWidth(), (int) (cropSizePercent),
                        null, true);
                // createBitmap can return the source object itself, so the input is recycled only
                // when a distinct bitmap came back.
                if (mutiableSubImageBitmap != bitmap) ImageUtils.recycleBitmaps(bitmap);
                return mutiableSubImageBitmap;
            }
        } catch (Throwable throwable) {
            // Any failure, including running out of memory, is logged, and the bitmap as currently
            // held is returned.
            Log.e(TAG, throwable.getMessage());
        }
        return bitmap;
    }

    /**
     * Type 0 counts here, and so do types whose hundreds digit is 1, 2 or 4; 215 is one-sided. A
     * type matching neither test, such as 600, makes sweepWaterMark return the bitmap unchanged.
     */
    public static boolean isOneSideMadridWaterMark(int type) {
        return type == 0 || type / 100 == 1 || type / 100 == 2 || type / 100 == 4;
    }

    /**
     * Type 1 counts here, and so do hundreds digits 3, 5 or 7; 305 is four-sided. The two tests
     * never both match, since type 1 has hundreds digit 0.
     */
    public static boolean isFourSideMadridWaterMark(int type) {
        return type == 1 || type / 100 == 3 || type / 100 == 5 || type / 100 == 7;
    }

    /**
     * Fills the position's SubImage from the tag attributes; it reads type but not rotation.
     * Non-numeric values throw NumberFormatException up to the parser loop's catch.
     */
    private void extractWaterMarkXml(XmlPullParser xmlPullParser, WaterMarkPosition waterMarkPosition) {
        String tagName;
        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
            tagName = xmlPullParser.getAttributeName(i);
            String content = xmlPullParser.getAttributeValue(i);
            switch (tagName) {
                case "width":
                    waterMarkPosition.getSubImage().width = Integer.valueOf(content);
                    break;

                case "height":
                    waterMarkPosition.getSubImage().height = Integer.valueOf(content);
                    break;

                case "length":
                    waterMarkPosition.getSubImage().length = Integer.valueOf(content);
                    break;

                case "offset":
                    waterMarkPosition.getSubImage().offset = Integer.valueOf(content);
                    break;

                case "paddingx":
                    waterMarkPosition.getSubImage().paddingX = Integer.valueOf(content);
                    break;

                case "paddingy":
                    waterMarkPosition.getSubImage().paddingY = Integer.valueOf(content);
                    break;

                case "type":
                    waterMarkPosition.getSubImage().type = Integer.valueOf(content);
                    break;

                case "location_enabled":
                    waterMarkPosition.getSubImage().location_enabled = Integer.valueOf(content);
                    break;

                case "time_enabled":
                    waterMarkPosition.getSubImage().time_enabled = Integer.valueOf(content);
            }
        }
    }

    /**
     * check watermark position info
     * if needs get watermark image content, read content from origin data
     *
     * @param originData origin data
     */
    public void extraDataFromOriginData(byte[] originData) {
        // Each position decides through needExtraData whether its bytes must be cut from the data.
        // Bytes found this way replace any set by the add methods, and null positions leave their
        // fields unchanged.
        if (mImageWaterMarkPosition != null && mImageWaterMarkPosition.needExtraData()) {
            mWaterMarkImageBytes = mImageWaterMarkPosition.extraData(originData);
        }
        if (mTimeWaterMarkPosition != null && mTimeWaterMarkPosition.needExtraData()) {
            mWaterMarkTimeBytes = mTimeWaterMarkPosition.extraData(originData);
        }
        if (mMadridWaterMarkPosition != null && mMadridWaterMarkPosition.needExtraData()) {
            mWaterMarkMadridBytes = mMadridWaterMarkPosition.extraData(originData);
        }
    }

    /**
     * check watermark position info
     * if needs get watermark image content, read content from origin file
     *
     * @param storage origin file
     */
    public void extraDataFromOriginFile(Storage storage) {
        // Same rules as extraDataFromOriginData, but each position reads its bytes from the
        // storage.
        if (mImageWaterMarkPosition != null && mImageWaterMarkPosition.needExtraData()) {
            mWaterMarkImageBytes = mImageWaterMarkPosition.extraData(storage);
        }
        if (mTimeWaterMarkPosition != null && mTimeWaterMarkPosition.needExtraData()) {
            mWaterMarkTimeBytes = mTimeWaterMarkPosition.extraData(storage);
        }
        if (mMadridWaterMarkPosition != null && mMadridWaterMarkPosition.needExtraData()) {
            mWaterMarkMadridBytes = mMadridWaterMarkPosition.extraData(storage);
        }
    }

    /**
     * Items are added in a fixed order: lens image, then time, then Madrid. An item whose bytes
     * are missing or undecodable is left out, and each position is passed on as held, even when
     * null.
     */
    public List generateWaterMarkItems(Resources resources) {
        waterMarkItems.clear();
        Bitmap image = decodeWaterMarkImage(mWaterMarkImageBytes);
        if (image != null) {
            waterMarkItems.add(new WaterMarkItemImage(image, mImageWaterMarkPosition, resources));
        }
        Bitmap time = decodeWaterMarkImage(mWaterMarkTimeBytes);
        if (time != null) {
            waterMarkItems.add(new WaterMarkItemTime(time, mTimeWaterMarkPosition));
        }
        Bitmap madrid = decodeWaterMarkImage(mWaterMarkMadridBytes);
        // With no Madrid bytes, the bitmap that sweepWaterMark stored in the Madrid SubImage is
        // used instead; this is the full frame or the bottom strip.
        if (madrid == null && mMadridWaterMarkPosition != null) {
            madrid = mMadridWaterMarkPosition.getSubImage().renderBitmap;
        }
        if (madrid != null) {
            waterMarkItems.add(new WaterMarkItemMadrid(madrid, mMadridWaterMarkPosition));
        }

        return waterMarkItems;
    }

    /**
     * BitmapFactory returns null for data it cannot decode, so such bytes also yield no item.
     */
    private Bitmap decodeWaterMarkImage(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Maps an EXIF orientation code to a clockwise rotation, dropping the mirror part of flipped
     * codes; ORIENTATION_TRANSPOSE gives 270. Undefined or unknown codes give 0.
     */
    private static int parseRotationWithOrientation(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 90;
            default:
                return 0;
        }
    }
}

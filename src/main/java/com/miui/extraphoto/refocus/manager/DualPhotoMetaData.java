/*
 * Reads the metadata of a dual-camera portrait photo into public fields that refocus code then
 * reads directly. extractImageExifData pulls size, orientation, focus point, blur, filter, relight
 * and watermark data from EXIF tags. extractImageXmpData reads one XMP property holding an XML
 * string, parses its depthmap attributes over the EXIF values, hands the same string to the
 * watermark manager, and then fills defaults. Values read later overwrite earlier ones, so EXIF
 * should be read before XMP, and extractWithHeight, if called, replaces the EXIF size.
 */
package com.miui.extraphoto.refocus.manager;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.miui.extraphoto.common.feature.watermark.WaterMarkManager;
import com.miui.extraphoto.common.manager.xmp.XmpHelper;
import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.MathUtils;
import com.miui.gallery3d.exif.ExifInterface;
import com.miui.gallery3d.exif.ExifTag;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class DualPhotoMetaData {
    private static final String TAG = "DualPhotoMetaData";
    public static final short EXIF_TAG_ENCRYPTED_DEPTH_MAP_METADATA = (short) 0x8898;
    public static final short EXIF_FOCUS_POINT = (short) 0x8890;
    private static final short EXIF_TAG_IMAGE_WIDTH = (short) 0x100;
    private static final short EXIF_TAG_IMAGE_HEIGHT = (short) 0x101;
    private static final short EXIF_TAG_ORIENTATION = (short) 0x112;
    private static final short EXIF_TAG_ISO = (short) 0x8827;
    private static final short EXIF_PORTRAIT_TYPE = (short) 0x8889;
    private static final short EXIF_BLUR_LEVEL = (short) 0x8891;
    private static final short EXIF_AI_FILTER = (short) 0x8895;
    private static final short EXIF_MIRROR = (short) 0x8896;
    private static final short EXIF_RELIGHTING_INDEX = (short) 0x8894;
    private static final String TAG_ENCRYPTED_DEPTH_MAP = "depthmap";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_VERSION = "version";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_FOCUS_POINT = "focuspoint";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_BLUR_LEVEL = "blurlevel";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_SHINE_LEVEL = "shinelevel";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_SHINE_THRESHOLD = "shinethreshold";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_TOF = "tof";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_AFCODE = "afcode";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_ORIGIN_PHOTO_LENGTH = "rawlength";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_DEPTH_DATA_LENGTH = "depthlength";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_MICAMERA_PROFILE = "cameraPreferredMode";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_RELIGHT_TYPE = "portraitLightingVersion";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_MI_MOVIE = "mimovie";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_DEPTH_ORIENTATION = "depthOrientation";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_VENDOR = "vendor";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_BOKEH_MAPPING_VERSION = "bokehMappingVersion";
    private static final String TAG_ENCRYPTED_DEPTH_MAP_MICAMERA_DEPTHSIZE = "depthsize";

    /**
     * Group 2 greedily takes everything between "Point(" and the last ")", so "Point(120, 340)"
     * yields "120, 340". Splitting on the comma and trimming then gives focusX 120 and focusY 340.
     */
    private static final String FOCUS_POINT_REGEX = "(Point\\()([\\S\\s]+)(\\))";

    /**
     * Stays null until extractImageExifData runs; the EXIF pass returns early when it is null or
     * empty.
     */
    public List<ExifTag> mExifTags;
    public int mTOF;
    public int mAfCode;
    public int mISO;
    public int blurLevelInt;
    public String portraitType;
    /**
     * Raw EXIF orientation code, 1 when absent; fixDataAfterExtract turns it into mDegree.
     */
    public int orientation = 1;
    public int mDegree = 0;
    /**
     * Defaults kept when the depthmap XML has no shinethreshold or shinelevel attribute.
     */
    public int shineThreshold = 5, shineLevel = 10;
    public int mRelightType;

    /**
     * A value of -1 means not found. blurLevel is also reset to 0 in fixDataAfterExtract and is
     * then rounded into blurLevelInt.
     */
    public int mProfile = -1;
    public int mVersionCode = -1;
    public float blurLevel = -1;
    public int mBokehMappingVersion;
    public boolean mIsMiMovie;
    public int mOriginPhotoDataLength = -1;
    public int mDepthDataLength = -1;
    /**
     * Defaults to 1 when the vendor attribute is absent, but becomes 0 when it is present and not
     * numeric.
     */
    public int mVendor = 1;

    /**
     * Negative means no usable focus point; fixDataAfterExtract then puts the point at the image
     * centre.
     */
    public int focusX = -1, focusY = -1;
    public int relightingIndex = -1, filterId = -1;
    public boolean mirror = false;
    public WaterMarkManager waterMarkManager = new WaterMarkManager();
    public MeituDataManager mMeituDataManager = new MeituDataManager();

    /**
     * XML text of the XMP camera property. Both the depthmap parse and the watermark position
     * setup read it, and it stays null when the photo has no XMP.
     */
    private String mEncryptedDepthMapXml;
    /**
     * -1 means the XML gave no depth orientation, so getDepthDataDegree falls back to the photo's
     * own rotation.
     */
    private int mDepthDataOrientation = -1;
    private int mExifWidth, mExifHeight;
    public int depthWidth = 0, depthHeight = 0;

    /**
     * Replaces mExifTags with every tag in the stream, then copies the interesting ones into
     * fields.
     */
    public void extractImageExifData(InputStream is) {
        ExifInterface exif = ExifUtil.getExifInterface(is);
        mExifTags = ExifUtil.getAllExifTag(exif);
        extractInterestedExifData();
    }

    /**
     * The order matters: the XMP property must be stored before the XML parse and the watermark
     * setup read it. fixDataAfterExtract runs last so that defaults fill only what EXIF and XML
     * left unset. Its centring uses orientation and the EXIF size, so those must already be known.
     */
    public void extractImageXmpData(InputStream is) {
        XMPMeta meta = XmpHelper.extractXMPMeta(is);
        if (meta != null) {
            extraXmpMetaData(meta);
        }
        extractEncryptedDepthMapMetadata();
        extraWaterMarkMetaData();
        fixDataAfterExtract();

        Log.d(TAG, String.format("version %d, portrait type %s,relight type %d,relight index %d", mVersionCode, portraitType, mRelightType, relightingIndex));
        Log.d(TAG, String.format("focus x %d,focus y %d", focusX, focusY));
        Log.d(TAG, String.format("filter id %d", filterId));
        Log.d(TAG, String.format("blurLevel %d,tof %d,iso %d,afcode %d,shineLevel %d,shineThreshold %d,profile %d", blurLevelInt, mTOF, mISO, mAfCode, shineLevel, shineThreshold, mProfile));
        Log.d(TAG, String.format("origin image length %d,depth data length %d", mOriginPhotoDataLength, mDepthDataLength));
        Log.d(TAG, String.format("exif width %d height %d,exif degree %d,depth degree %d", mExifWidth, mExifHeight, mDegree, getDepthDataDegree()));
    }

    /**
     * Decodes only the bounds, not the pixels, and overwrites the EXIF width and height. If
     * decoding fails, BitmapFactory reports -1 for both.
     */
    public void extractWithHeight(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        mExifWidth = options.outWidth;
        mExifHeight = options.outHeight;
    }

    /**
     * Both managers get the whole file's bytes and do their own parsing.
     */
    public void extractDataFromOriginFile(byte[] data) {
        waterMarkManager.extraDataFromOriginData(data);
        mMeituDataManager.extraDataFromOriginData(data);
    }

    /**
     * Only IFD 0 (size, orientation) and the EXIF IFD, numbered 2, are read. When a tag repeats,
     * the last one in the list wins.
     */
    private void extractInterestedExifData() {
        if (mExifTags == null || mExifTags.isEmpty()) {
            return;
        }
        for (ExifTag tag : mExifTags) {
            switch (tag.getIfd()) {
                // IFD0
                case 0:
                    switch (tag.getTagId()) {
                        case EXIF_TAG_IMAGE_WIDTH:
                            mExifWidth = tag.getValueAsInt(0);
                            break;
                        case EXIF_TAG_IMAGE_HEIGHT:
                            mExifHeight = tag.getValueAsInt(0);
                            break;
                        case EXIF_TAG_ORIENTATION:
                            this.orientation = tag.getValueAsInt(1);
                            break;
                    }
                    break;
                // EXIF IFD
                case 2:
                    switch (tag.getTagId()) {
                        case EXIF_TAG_ENCRYPTED_DEPTH_MAP_METADATA:
                            mVersionCode = tag.getValueAsInt(-1);
                            break;
                        case EXIF_FOCUS_POINT:
                            // Having a focus point tag alone sets the version to 0. Whichever of
                            // this tag and the depth-map tag comes later decides mVersionCode, and
                            // a version attribute in the XML overrides both.
                            mVersionCode = 0;
                            String value = tag.getValueAsString();
                            if (!TextUtils.isEmpty(value)) {
                                Pattern pattern = Pattern.compile(FOCUS_POINT_REGEX);
                                Matcher matcher = pattern.matcher(value);
                                // This pattern always has three groups, so the count check holds
                                // once find succeeds. Text without a comma, or with more than one,
                                // leaves focusX and focusY unchanged.
                                if (matcher.find() && matcher.groupCount() == 3) {
                                    String position = matcher.group(2);
                                    String[] positions = position.split(",");
                                    if (positions.length == 2) {
                                        try {
                                            this.focusX = Integer.parseInt(positions[0].trim());
                                            this.focusY = Integer.parseInt(positions[1].trim());
                                        } catch (NumberFormatException e) {
                                            // A non-numeric part resets both coordinates, so
                                            // fixDataAfterExtract centres the focus point instead
                                            // of keeping half a pair.
                                            this.focusX = -1;
                                            this.focusY = -1;
                                            Log.d(TAG, "", e);
                                        }
                                    }
                                }
                            }
                            break;
                        case EXIF_TAG_ISO:
                            mISO = tag.getValueAsInt(0);
                            break;
                        case EXIF_BLUR_LEVEL:
                            blurLevel = tag.getValueAsInt(-1);
                            break;
                        case EXIF_PORTRAIT_TYPE:
                            portraitType = tag.getValueAsString();
                            if (!TextUtils.isEmpty(portraitType)) {
                                // Drops the final character, so a one-character value becomes
                                // empty and later turns into "portrait".
                                portraitType = portraitType.substring(0, portraitType.length() - 1);
                            }
                            break;
                        case EXIF_AI_FILTER:
                            filterId = tag.getValueAsInt(-1);
                            break;
                        case EXIF_MIRROR:
                            mirror = tag.getValueAsInt(-1) == 1;
                            break;
                        case EXIF_RELIGHTING_INDEX:
                            relightingIndex = tag.getValueAsInt(-1);
                            break;
                        // watermark image data
                        case (short) 0x8892:
                            waterMarkManager.addWaterMarkImageByte(tag.getValueAsBytes());
                            break;
                        // watermark time data
                        case (short) 0x8893:
                            waterMarkManager.addWaterMarkTimeByte(tag.getValueAsBytes());
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Walks the XML and acts only on start tags named depthmap or meitubeautymap, once for each
     * occurrence. End tags and text are skipped.
     */
    private void extractEncryptedDepthMapMetadata() {
        if (TextUtils.isEmpty(mEncryptedDepthMapXml)) {
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(mEncryptedDepthMapXml));
            int eventType = parser.getEventType();
            String tagName;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if (TextUtils.isEmpty(tagName)) {
                            break;
                        }
                        switch (tagName) {
                            case TAG_ENCRYPTED_DEPTH_MAP:
                                // Reads only the attributes of the current start tag, so the
                                // parser's position is not moved before next() is called.
                                extraDepthMapXml(parser);
                                break;
                            case "meitubeautymap":
                                mMeituDataManager.extractBeautyMap(parser);
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void extraXmpMetaData(XMPMeta meta) {
        try {
            // Reads the XMPMeta property in the camera namespace. Its value is the XML text used
            // by the depthmap parse and by the watermark setup.
            mEncryptedDepthMapXml = meta.getPropertyString("http://ns.xiaomi.com/photos/1.0/camera/", "XMPMeta");
        } catch (XMPException e) {
            e.printStackTrace();
        }
    }

    private void extraWaterMarkMetaData() {
        waterMarkManager.initWaterMarkPositionXml(mEncryptedDepthMapXml);
    }

    /**
     * Each known attribute overwrites the field set from EXIF or from the defaults. Attributes
     * parsed with Integer.parseInt or Float.parseFloat throw on text that is not a number, for
     * example "120, 340" with a space after the comma. That exception ends the caller's parse;
     * only depthOrientation and vendor fall back to a default.
     */
    private void extraDepthMapXml(XmlPullParser parser) {
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            switch (name) {
                case TAG_ENCRYPTED_DEPTH_MAP_VERSION:
                    mVersionCode = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_FOCUS_POINT:
                    String position = parser.getAttributeValue(i);
                    if (!TextUtils.isEmpty(position)) {
                        String[] positions = position.split(",");
                        if (positions.length == 2) {
                            this.focusX = Integer.parseInt(positions[0]);
                            this.focusY = Integer.parseInt(positions[1]);
                        }
                    }
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_BLUR_LEVEL:
                    // Kept as a float here and rounded into blurLevelInt later, so "2.5" becomes
                    // 3.
                    blurLevel = Float.parseFloat(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_SHINE_LEVEL:
                    shineLevel = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_SHINE_THRESHOLD:
                    shineThreshold = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_ORIGIN_PHOTO_LENGTH:
                    mOriginPhotoDataLength = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_DEPTH_DATA_LENGTH:
                    mDepthDataLength = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_MI_MOVIE:
                    mIsMiMovie = Boolean.parseBoolean(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_DEPTH_ORIENTATION:
                    mDepthDataOrientation = safeParseInt(parser.getAttributeValue(i), -1);
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_VENDOR:
                    mVendor = safeParseInt(parser.getAttributeValue(i), 0);
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_TOF:
                    mTOF = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_AFCODE:
                    mAfCode = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_RELIGHT_TYPE:
                    mRelightType = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_BOKEH_MAPPING_VERSION:
                    mBokehMappingVersion = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_MICAMERA_PROFILE:
                    mProfile = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case TAG_ENCRYPTED_DEPTH_MAP_MICAMERA_DEPTHSIZE:
                    // Expected as "width,height", for example "320,240". Any other number of parts
                    // leaves depthWidth and depthHeight at 0.
                    String depthsize = parser.getAttributeValue(i);
                    if (!TextUtils.isEmpty(depthsize)) {
                        String[] sizes = depthsize.split(",");
                        if (sizes.length == 2) {
                            this.depthWidth = Integer.parseInt(sizes[0]);
                            this.depthHeight = Integer.parseInt(sizes[1]);
                        }
                    }
                    break;
            }
        }
    }

    public int getExifWidth() {
        return mExifWidth;
    }

    public int getExifHeight() {
        return mExifHeight;
    }

    public int getDepthWidth() {
        return this.depthWidth;
    }

    public int getDepthHeight() {
        return this.depthHeight;
    }

    /**
     * When the XML gives no depth orientation this returns mDegree, so the difference used in
     * fixDataAfterExtract is then 0.
     */
    public int getDepthDataDegree() {
        if (mDepthDataOrientation == -1) {
            return mDegree;
        }
        return mDepthDataOrientation;
    }

    public int getProfile() {
        return mProfile;
    }

    /**
     * Returns def for null or non-numeric text, because Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    private static int safeParseInt(String num, int def) {
        try {
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Fills defaults after both sources have been read: rotation from orientation, a centred focus
     * point, blur and filter set to at least 0, and portrait type "portrait".
     */
    private void fixDataAfterExtract() {
        mDegree = ImageUtils.getDegreeByOrientation(orientation);
        if (focusX < 0 || focusY < 0) {
            // The angle between the depth data and the photo decides which way the image is
            // turned. For a 4000x3000 image with depth at 90 and the photo at 0, the mapped bounds
            // are 3000 wide and 4000 tall, so the focus becomes (1500, 2000).
            int degree = MathUtils.positiveModule(getDepthDataDegree() - mDegree, 360);
            Matrix matrix = new Matrix();
            matrix.setRotate(degree);
            // The rotation is about the origin, so only the size of the mapped bounds is used,
            // never their position.
            RectF rectF = new RectF(0, mExifHeight, mExifWidth, 0);
            matrix.mapRect(rectF);
            int width = (int) rectF.width();
            int height = (int) rectF.height();
            focusX = width / 2;
            focusY = height / 2;
            Log.d(TAG, String.format("origin width %d,height %d", width, height));
        }
        if (blurLevel < 0) {
            blurLevel = 0;
        }
        if (filterId < 0) {
            filterId = 0;
        }
        blurLevelInt = Math.round(blurLevel);
        if (TextUtils.isEmpty(portraitType)) {
            portraitType = "portrait";
        }
    }
}

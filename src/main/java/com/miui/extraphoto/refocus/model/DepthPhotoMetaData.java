/*
 * Gathers the rendering parameters of a depth photo from its metadata. extractDepthData runs a
 * fixed sequence: EXIF attributes first (blur level, focus point, lighting pattern, portrait type,
 * filter, version, ISO), then an XML string taken from the XMP block, then the attributes of that
 * XML's depthmap tag, and last the defaults for missing values. Later steps overwrite fields set
 * by earlier ones, so the XML wins over EXIF where both have a value. Results are left in public
 * fields for the caller to read after the call.
 */
package com.miui.extraphoto.refocus.model;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.utils.ExifUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DepthPhotoMetaData {
    /**
     * Private and read through getDepthDataDegree; -1 means the depthmap tag gave no usable
     * depthOrientation.
     */
    private int mDepthDataOrientation = -1;
    public boolean mIsMiMovie;
    public String mProductName;
    public int mTOF;
    public int relightingIndex = -1;
    /**
     * -1 marks a missing value; fixDataAfterExtract turns any negative into 0 and rounds the
     * result into blurLevelInt.
     */
    public float blurLevel = -1;
    public int blurLevelInt;
    public String portraitType;
    /**
     * The defaults 10 and 5 stay unless the depthmap tag has shinelevel or shinethreshold.
     */
    public int shineLevel = 10;
    public int shineThreshold = 5;
    public int focusX = -1;
    public int focusY = -1;
    public int mISO;
    public int mAfCode;
    public int filterId = -1;
    public int mOriginPhotoDataLength = -1;
    public int mDepthDataLength = -1;
    /**
     * Stays 1 when there is no vendor attribute, but a vendor value that is not a number gives 0.
     */
    public int mVendor = 1;
    public int mVersionCode = -1;
    public int mProfile = -1;

    public ExifInterface mSupportExif;
    public String mEncryptedDepthMapXml;

    public int depthWidth = 0;
    public int depthHeight = 0;
    public int mBokehMappingVersion;
    public int mRelightType;
    public float[] mApertures;

    public int mBokehLensMode = -1;

    public void extractDepthData(InputStream inputStream) {
        // An ExifInterface set beforehand by the caller is reused, and the stream is not read for
        // it.
        if (mSupportExif == null) {
            mSupportExif = ExifUtil.getExifInterface(inputStream);
        }
        // EXIF is read first so that the XML attributes parsed later can overwrite version, blur
        // level and focus point.
        extractInterestedExifData();
        // With no EXIF or no XMP, mEncryptedDepthMapXml keeps whatever the caller put there, and
        // the XML step still runs on it.
        final XMPMeta xmpMeta = mSupportExif != null ? mSupportExif.getXMPMeta() : null;
        if (xmpMeta != null) {
            extraXmpMetaData(xmpMeta);
        }
        extractEncryptedDepthMapMetadata();
        // Runs after both sources, so the defaults only fill what neither source supplied.
        fixDataAfterExtract();
        Log.d("DepthPhotoMetaData", String.format("version %d, portrait type %s," +
                        "relight type %d,relight index %d",
                mVersionCode, portraitType, mRelightType, relightingIndex));
        Log.d("DepthPhotoMetaData", String.format("focus x %d,focus y %d", focusX, focusY));
        Log.d("DepthPhotoMetaData", String.format("filter id %d", filterId));
        Log.d("DepthPhotoMetaData", String.format("blurLevel %d,tof %d,iso %d,afcode %d,shineLevel %d,shineThreshold %d,profile %d",
                blurLevelInt, mTOF, mISO, mAfCode, shineLevel, shineThreshold, mProfile));
        Log.d("DepthPhotoMetaData", String.format("origin image length %d,depth data length %d", mOriginPhotoDataLength, mDepthDataLength));
        Log.d("DepthPhotoMetaData", String.format("depth degree %d", getDepthDataDegree()));
        Log.d("DepthPhotoMetaData", String.format("get apertures %s", Arrays.toString(mApertures)));
    }

    /**
     * 从exif信息中获取我们感兴趣的数据
     */
    private void extractInterestedExifData() {
        if (mSupportExif == null) {
            return;
        }
        // A missing tag yields -1, the marker fixDataAfterExtract later replaces with 0.
        blurLevel = mSupportExif.getAttributeInt("depthMapBlurLevel", -1);
        // 先清零，如果遇到了版本再赋值
        mVersionCode = 0;
        String focusPoint = mSupportExif.getAttribute("focusPoint");
        if (!TextUtils.isEmpty(focusPoint)) {
            // Expects text such as Point(120, 340): group 2 holds what lies between the
            // parentheses, and it must split into exactly two comma-separated integers, trimmed
            // before parsing.
            Pattern pattern = Pattern.compile("(Point\\()([\\S\\s]+)(\\))");
            Matcher matcher = pattern.matcher(focusPoint);
            if (matcher.find() && matcher.groupCount() == 3) {
                String location = matcher.group(2);
                String[] locations = location.split(",");
                if (locations.length == 2) {
                    try {
                        focusX = Integer.parseInt(locations[0].trim());
                        focusY = Integer.parseInt(locations[1].trim());
                    } catch (NumberFormatException e) {
                        focusX = -1;
                        focusY = -1;
                        Log.d("DepthPhotoMetaData", "", e);
                    }
                }
            }
        }
        relightingIndex = mSupportExif.getAttributeInt("portraitLightingPattern", -1);
        portraitType = mSupportExif.getAttribute("algorithmComment");
        filterId = mSupportExif.getAttributeInt("aiType", -1);
        // Overwrites the 0 set above; with no depthMapVersion tag the result is -1.
        mVersionCode = mSupportExif.getAttributeInt("depthMapVersion", -1);
        mISO = mSupportExif.getAttributeInt("PhotographicSensitivity", 0);
    }

    /**
     * 从xml中获取我们感兴趣的data
     */
    private void extractEncryptedDepthMapMetadata() {
        // Null or empty XML means there is no depthmap block, and the other fields keep their EXIF
        // values.
        if (TextUtils.isEmpty(mEncryptedDepthMapXml)) {
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(mEncryptedDepthMapXml));
            //触发第一个事件
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        //获取tag的名字，遇到depthmap时解析其属性
                        String name = parser.getName();
                        if (!TextUtils.isEmpty(name)) {
                            // Only a start tag whose name equals depthmap reaches
                            // extraDepthMapXml; other tags are skipped. If several depthmap tags
                            // occur, each is applied in document order and the last one wins for
                            // shared attributes.
                            switch (name.hashCode()) {
                                case 947732409:
                                    if (name.equals("depthmap")) {
                                        extraDepthMapXml(parser);
                                        break;
                                    }
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                //循环完成，调用next方法，当遇到END_DOCUMENT时，退出循环
                type = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从xmp中获取xml data
     */
    private void extraXmpMetaData(XMPMeta xmpMeta) {
        try {
            // The XML is stored as an XMP property string named XMPMeta under the namespace URI
            // shown; on XMPException the field is left unchanged.
            mEncryptedDepthMapXml = xmpMeta.getPropertyString("http://ns.xiaomi.com/photos/1.0/camera/", "XMPMeta");
        } catch (XMPException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从depthmap标签的属性中获取我们感兴趣的data
     */
    private void extraDepthMapXml(XmlPullParser parser) {
        // Attributes are applied in document order; a name not listed here falls through the
        // switch with no effect.
        for (int i = 0, n = parser.getAttributeCount(); i < n; i++) {
            String attribute = parser.getAttributeName(i);
            switch (attribute) {
                case "portraitLightingVersion":
                    mRelightType = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "version":
                    mVersionCode = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "blurlevel":
                    blurLevel = Float.parseFloat(parser.getAttributeValue(i));
                    break;
                case "rawlength":
                    mOriginPhotoDataLength = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "depthlength":
                    mDepthDataLength = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "vendor":
                    // vendor and depthOrientation go through safeParseInt, so bad text gives 0 or
                    // -1 instead of throwing; the other numeric attributes use Integer.parseInt
                    // and throw.
                    mVendor = safeParseInt(parser.getAttributeValue(i), 0);
                    break;
                case "depthOrientation":
                    mDepthDataOrientation = safeParseInt(parser.getAttributeValue(i), -1);
                    break;
                case "cameraPreferredMode":
                    mProfile = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "tof":
                    mTOF = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "shinelevel":
                    shineLevel = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "shinethreshold":
                    shineThreshold = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "focuspoint":
                    String focuspoint = parser.getAttributeValue(i);
                    if (!TextUtils.isEmpty(focuspoint)) {
                        // Unlike the EXIF form, the value is a bare pair such as 120,340 with no
                        // Point( ) and no trimming, so a space after the comma makes parseInt
                        // throw.
                        String[] locations = focuspoint.split(",");
                        if (locations.length == 2) {
                            focusX = Integer.parseInt(locations[0]);
                            focusY = Integer.parseInt(locations[1]);
                        }
                    }
                    break;
                case "afcode":
                    mAfCode = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "productName":
                    mProductName = parser.getAttributeValue(i);
                    break;
                case "depthsize":
                    String depthsize = parser.getAttributeValue(i);
                    if (!TextUtils.isEmpty(depthsize)) {
                        // Same pair format as focuspoint: 320,240 gives depthWidth 320 and
                        // depthHeight 240, and any other count of values leaves both at 0.
                        String[] lens = depthsize.split(",");
                        if (lens.length == 2) {
                            depthWidth = Integer.parseInt(lens[0]);
                            depthHeight = Integer.parseInt(lens[1]);
                        }
                    }
                    break;
                case "bokehMappingVersion":
                    mBokehMappingVersion = Integer.parseInt(parser.getAttributeValue(i));
                    break;
                case "mimovie":
                    mIsMiMovie = Boolean.parseBoolean(parser.getAttributeValue(i));
                    break;
                case "aperturesList":
                    String aperturesList = parser.getAttributeValue(i);
                    // A length above 2 rules out "[]" before the brackets are stripped.
                    // "[1.8,2.0]" becomes "1.8,2.0" and gives {1.8f, 2.0f}, while a single value
                    // such as "[1.8]" is ignored because at least two are required.
                    if (aperturesList != null && aperturesList.length() > 2) {
                        //[1.8,2.0,2.2,2.4,2.8,3.4,4.0,4.8,6.0,12.0]
                        String[] values = aperturesList.substring(1, aperturesList.length() - 1).split(",");
                        if (values.length > 1) {
                            mApertures = new float[values.length];
                            for (int j = 0; j < values.length; j++) {
                                mApertures[j] = Float.parseFloat(values[j]);
                            }
                        }
                    }
                    break;
                case "lensMode":
                    mBokehLensMode = Integer.parseInt(parser.getAttributeValue(i));
                    break;
            }
        }

    }

    public int getDepthDataDegree() {
        return mDepthDataOrientation;
    }

    public int getProfile() {
        return mProfile;
    }

    /**
     * Returns defValue on any NumberFormatException, which Integer.parseInt also throws for a null
     * value.
     */
    private static int safeParseInt(String value, int defValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * 提取完数据后，由于存在数据不足的情况，我们需要进行数据的修补：
     * 1. 当blurLevel < 0的时候，认为blurLevel是0
     * 2. 当filter < 0的时候，认为filterId是0
     * 3. 当portraitType为空的时候，认为是portrait
     */
    private void fixDataAfterExtract() {
        if (blurLevel < 0) {
            blurLevel = 0;
        }

        if (filterId < 0) {
            filterId = 0;
        }

        // Rounding comes after the clamp, so 2.5f gives 3 and a missing level gives 0.
        blurLevelInt = Math.round(blurLevel);

        if(TextUtils.isEmpty(portraitType)) {
            Log.e("DepthPhotoMetaData","cannot get portraitType, set as portrait");
            portraitType = "portrait";
        }
    }
}

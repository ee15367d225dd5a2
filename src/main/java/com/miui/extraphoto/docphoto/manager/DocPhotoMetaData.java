/*
 * Collects doc-photo metadata from two independent sources. parseExifData reads the exif
 * "docPhoto" tag as a flag. parseXmpData pulls attributes of the xmp "docPhoto" element into the
 * package-visible fields. Each parser fills only its own fields, and fields that are never found
 * keep their defaults (0, null or false).
 */
package com.miui.extraphoto.docphoto.manager;

import android.text.TextUtils;
import android.util.Xml;

import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.docphoto.Util;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess;

import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses doc photo metadata from exif and xmp.
 */
public class DocPhotoMetaData {

    /**
     * Algorithm version, xmp attribute "version".
     */
    int mVersionCode;

    /**
     * xmp attribute "enhanceType".
     */
    DocumentProcess.EnhanceType mEnhanceType;

    /**
     * xmp attribute "rawLength".
     */
    long mRawPhotoLength;

    /**
     * xmp attribute "cropPoints".
     */
    float[] mCropPoints;

    /**
     * xmp attribute "privacyWatermark".
     */
    String mWatermarkText;

    /**
     * Set when the exif "docPhoto" tag is 1.
     */
    boolean mIsDocPhoto = false;

    public void parseExifData(final InputStream istream) {
        byte[] data = ExifUtil.getExifInterface(istream).getAttributeBytes("docPhoto");
        // A missing tag maps to -1, and only a first byte of exactly 1 sets the flag. Nothing here
        // sets the flag back to false.
        if ((data != null ? data[0] : -1 ) == 0x1) {
            mIsDocPhoto = true;
        }
    }

    public void parseXmpData(String xmpContent) {
        // Null or empty content returns at once and leaves every xmp field untouched.
        if (TextUtils.isEmpty(xmpContent)) {return;}
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xmpContent));
            int event = parser.getEventType();
            // Each pass inspects one event and then advances, and only START_TAG events are
            // examined.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if (TextUtils.isEmpty(tagName)) {
                            break;
                        } else if (TextUtils.equals(tagName, "docPhoto")) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                switch (parser.getAttributeName(i)) {
                                    case "version":
                                        // A non-numeric value throws NumberFormatException, which
                                        // the generic catch below handles. That ends parsing, but
                                        // fields assigned before the failure keep their values.
                                        mVersionCode = Integer.parseInt(parser.getAttributeValue(i));
                                        break;
                                    case "enhanceType":
                                        mEnhanceType = Util.convertToEnhanceType(parser.getAttributeValue(i));
                                        break;
                                    case "rawLength":
                                        mRawPhotoLength = Long.parseLong(parser.getAttributeValue(i));
                                        break;
                                    case "cropPoints":
                                        mCropPoints = Util.convertToPoints(parser.getAttributeValue(i));
                                        break;
                                    case "privacyWatermark":
                                        mWatermarkText = parser.getAttributeValue(i);
                                        break;
                                }
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

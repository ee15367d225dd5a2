/*
 * Reads a photo's metadata from input streams: width, height, orientation and the AI composition
 * JSON from EXIF, plus the taken time and the raw watermark bytes, which go to a WaterMarkManager.
 * extractXmpData decodes the watermark description from the camera's XMP property using the width,
 * height and orientation read earlier, so extractExifData should run first. If it has not run, the
 * XMP path reads EXIF itself but decodes with the default -1 size. checkWaterMark then asks the
 * manager to inspect the stream and copies its result into hasWaterMark.
 */
package com.miui.extraphoto.autocrop;

import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.feature.watermark.WaterMarkManager;
import com.miui.extraphoto.common.utils.ExifUtil;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoMetaData {

    /**
     * Stays -1 until EXIF is read, and also when the tag is absent.
     */
    public int width = -1;
    public int height = -1;
    public long takenTime;
    public String aiSceneAndFaceInfo;
    public boolean hasWaterMark;
    private WaterMarkManager mWaterMarkManager;
    public int orientation;

    public ExifInterface mSupportExif;


    public PhotoMetaData() {
        mWaterMarkManager = new WaterMarkManager();
    }

    public void extractExifData(InputStream inputStream) {
        // When no EXIF is found both helpers return early, so width, height and orientation keep
        // their defaults.
        mSupportExif = ExifUtil.getExifInterface(inputStream);
        extractBaseExifInfo(mSupportExif);
        extractWaterMarkExifInfo(mSupportExif);
        takenTime = ExifUtil.getTakenTime(mSupportExif);
    }

    public void extractXmpData(InputStream inputStream) throws XMPException {
        // Reuses the EXIF parsed by extractExifData, so the stream is parsed a second time only
        // when that method has not run.
        if (mSupportExif == null) { //如果exif没有执行
            mSupportExif = ExifUtil.getExifInterface(inputStream);
        }
        if (mSupportExif == null) {
            return;
        }
        XMPMeta meta = mSupportExif.getXMPMeta();
        if (meta != null) {
            // Fixed namespace and property name under which the camera stores the watermark
            // description in XMP.
            String sep = "http://ns.xiaomi.com/photos/1.0/camera/";
            String name = "XMPMeta";
            String xmpMeta = meta.getPropertyString(sep, name);
            decodeWaterMarkMeta(xmpMeta);
        }

    }

    private void decodeWaterMarkMeta(String xmpMetaContent){
        mWaterMarkManager.decodeWaterMarkData(xmpMetaContent, width, height, orientation);
    }

    public void checkWaterMark(InputStream inputStream) { //在需要meta之后检测
        mWaterMarkManager.checkWaterMark(inputStream);
        hasWaterMark = mWaterMarkManager.hasWaterMark();
    }

    private void extractBaseExifInfo(ExifInterface exifInterface) {
        if (exifInterface == null) {
            return;
        }
        width = exifInterface.getAttributeInt("ImageWidth", -1);
        height = exifInterface.getAttributeInt("ImageLength", -1);
        aiSceneAndFaceInfo = exifInterface.getAttribute("AiCompositionInfo");
        if (aiSceneAndFaceInfo != null) {
            try {
                // Parsing and re-serializing normalizes the JSON text; on a parse error the raw
                // attribute string is kept unchanged.
                JSONObject jsonObject = new JSONObject(aiSceneAndFaceInfo);
                aiSceneAndFaceInfo = jsonObject.toString();
                Log.d("PhotoMetaData","0x889c: " + aiSceneAndFaceInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Defaults to 0 when the Orientation tag is missing.
        orientation = exifInterface.getAttributeInt("Orientation", 0);
    }

    public WaterMarkManager getWaterMarkManager() {
        return mWaterMarkManager;
    }

    private void extractWaterMarkExifInfo(ExifInterface exifInterface) {
        if (exifInterface == null) {
            return;
        }
        // The byte arrays are passed on as read, possibly null when a tag is absent.
        mWaterMarkManager.addWaterMarkImageBytes(exifInterface.getAttributeBytes("waterMark"));
        mWaterMarkManager.addWaterMarkTimeBytes(exifInterface.getAttributeBytes("waterMarkTime"));
    }

}

/*
 * Extracts a beauty-map blob embedded in the photo file and runs a native beauty effect on full
 * bitmaps and on preview YUV frames. extractBeautyMap reads the blob's length and offset from an
 * XML element's attributes, extraDataFromOriginData then copies those bytes out of the file data,
 * and initMeituEffect moves them into native memory and creates the effect handle. processImage
 * and processPreviewEffect use that handle, and releaseMeituEffect frees it. Every step is gated
 * on a beauty-capable device, and all but the two extraction steps also need the algorithm support
 * flag and non-empty extracted data.
 */
package com.miui.extraphoto.refocus.manager;

import android.graphics.Bitmap;
import android.util.Log;

import com.miui.extraphoto.common.gles.utils.TextureUtils;
import com.miui.extraphoto.common.utils.YuvUtils;
import com.miui.extraphoto.refocus.model.NativeData;

import org.xmlpull.v1.XmlPullParser;

public class MeituDataManager {
    private static final String TAG = "MeituDataManager";
    
    public static final String TAG_BEAUTY_MAP = "meitubeautymap";
    private static final String TAG_BEAUTY_MAP_ATTR_LENGTH = "length";
    private static final String TAG_BEAUTY_MAP_ATTR_OFFSET = "offset";

    /**
     * Stays 0 until extractBeautyMap sees the attribute, which blocks extraction.
     */
    private int mDataLength;
    /**
     * Counted back from the end of the file data, not from its start.
     */
    private int mDataOffset;

    /**
     * Extracted blob; while it is null or empty, no beauty processing happens.
     */
    private byte[] mData;
    /**
     * Scratch buffer sized to the first Y plane seen, reused for rotations and the UV merge, and
     * cleared on release.
     */
    private byte[] mCache;
    private int mOrientation;
    private int mPreviewWidth;
    private int mPreviewHeight;
    
    private NativeData mBeautyData;
    /**
     * Native effect handle; 0 means not initialised or already released.
     */
    private long mMeituInterface;

    void extractBeautyMap(XmlPullParser xmlPullParser) {
        if (!DeviceManager.isMeituDevice()) {
            return;
        }

        // Unknown attributes are ignored; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int attributeCount = xmlPullParser.getAttributeCount();
        for (int j = 0; j < attributeCount; j++) {
            String attributeName = xmlPullParser.getAttributeName(j);
            switch (attributeName) {
                case TAG_BEAUTY_MAP_ATTR_LENGTH:
                    mDataLength = Integer.parseInt(xmlPullParser.getAttributeValue(j));
                    break;
                case TAG_BEAUTY_MAP_ATTR_OFFSET:
                    mDataOffset = Integer.parseInt(xmlPullParser.getAttributeValue(j));
                    break;
            }
        }
    }

    void extraDataFromOriginData(byte[] data) {
        if (!DeviceManager.isMeituDevice()) {
            return;
        }

        // Needs a positive length and offset, an offset inside the data, and a length that fits
        // between the offset and the end. Example: 1000 bytes, offset 300 and length 200 copy
        // bytes 700 to 899. Otherwise mData keeps its previous value.
        if (mDataLength > 0 && mDataOffset > 0
                && mDataOffset <= data.length && mDataLength <= mDataOffset) {
            byte[] ret = new byte[mDataLength];
            int offset = data.length - mDataOffset;
            System.arraycopy(data, offset, ret, 0, ret.length);

            mData = ret;
        }
    }

    public boolean shouldProcessImage() {
        return AlgoManager.isSupportMeituEffect() &&
                DeviceManager.isMeituDevice() &&
                mData != null &&
                mData.length > 0;
    }
    
    public void processImage(Bitmap bitmap, boolean preview) {
        if (!shouldProcessImage()) {
            return;
        }

        Log.d(TAG, String.format("processImage %b", preview));
        // Skipped until initMeituEffect has created a handle; mBeautyData is set before the
        // handle, so it is non-null here.
        if (mMeituInterface != 0) {
            DualPhotoJni.processMeituEffect(mMeituInterface, bitmap, mBeautyData.pointer, bitmap.getWidth(), bitmap.getHeight(), preview);
        }
    }
    
    public void initMeituEffect(int orientation, int originWidth, int originHeight, int previewWidth, int previewHeight) {
        if (!shouldProcessImage()) {
            return;
        }

        Log.d(TAG, "initMeituEffect");
        mBeautyData = new NativeData(mData);
        mOrientation = orientation;
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;


        // The native effect gets the orientation-corrected size: for a vertical orientation, a
        // 4000x3000 origin is passed as 3000x4000.
        int w = originWidth;
        int h = originHeight;
        boolean verticalOrientation = TextureUtils.isVerticalOrientation(orientation);
        if (verticalOrientation) {
            w = originHeight;
            h = originWidth;
        }
        mMeituInterface = DualPhotoJni.initMeituEffect(mBeautyData.pointer, w, h);
    }

    public void processPreviewEffect(byte[] y, byte[] u, byte[] v) {
        if (!shouldProcessImage()) {
            return;
        }

        if (mMeituInterface == 0) {
            return;
        }

        // Allocated once from the first Y plane's length and reused across frames, so later frames
        // are expected to be the same size.
        if (mCache == null) {
            mCache = new byte[y.length];
        }

        boolean verticalOrientation = TextureUtils.isVerticalOrientation(mOrientation);
        // 美图处理需要按方向旋转后的宽高，处理完成后再把Yuv数据旋转回来
        int outWidth = verticalOrientation ? mPreviewHeight : mPreviewWidth;
        int outHeight = verticalOrientation ? mPreviewWidth : mPreviewHeight;

        // U and V are rotated at half the Y size in each dimension; for example, a 1080x1920 Y
        // plane goes with 540x960 chroma planes.
        YuvUtils.rotateYuv(y, mPreviewWidth, mPreviewHeight, mOrientation, false, mCache);
        YuvUtils.rotateYuv(u, mPreviewWidth / 2, mPreviewHeight / 2, mOrientation, false, mCache);
        YuvUtils.rotateYuv(v, mPreviewWidth / 2, mPreviewHeight / 2, mOrientation, false, mCache);

        // The native call takes Y plus one merged UV array; splitUv then writes the result back
        // into u and v before they are rotated back.
        byte[] uv = YuvUtils.mergeUv(u, v, mCache);
        DualPhotoJni.previewMeituEffect(mMeituInterface, outWidth, outHeight, y, uv);
        YuvUtils.splitUv(uv, u, v);
        YuvUtils.rotateYuv(y, mPreviewWidth, mPreviewHeight, mOrientation, true, mCache);
        YuvUtils.rotateYuv(u, mPreviewWidth / 2, mPreviewHeight / 2, mOrientation, true, mCache);
        YuvUtils.rotateYuv(v, mPreviewWidth / 2, mPreviewHeight / 2, mOrientation, true, mCache);
    }


    public void releaseMeituEffect() {
        // Runs only while shouldProcessImage holds; it resets the handle to 0 so later preview
        // calls return early.
        if (!shouldProcessImage()) {
            return;
        }

        Log.d(TAG, "releaseMeituEffect");
        if (mBeautyData != null) {
            mBeautyData.release();
            mBeautyData = null;
        }

        if (mMeituInterface != 0) {
            DualPhotoJni.releaseMeituEffect(mMeituInterface);
            mMeituInterface = 0;
        }
        mCache = null;
    }
}

/*
 * Declares what refocus code can ask about one photo: its source path, original, processed and
 * display bitmaps with their sizes, and rotation degrees. It also covers the focus point,
 * apertures, depth bytes with their size and orientation, and camera values such as ISO, AF code
 * and blur and shine levels. Exif, watermark manager, gainmap and YUV decoding complete it.
 * EffectManager passes an implementation to each effect provider's support check, and
 * MetaDataProviderAttachable hands one to presenters.
 */
package com.miui.extraphoto.refocus;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.feature.watermark.WaterMarkManager;
import com.miui.extraphoto.refocus.model.GainmapData;
import com.miui.extraphoto.refocus.model.YuvData;

public interface IPhotoInfoProvider {
    String getSourcePath();

    /**
     * 获取Gainmap信息
     *
     * @return 返回Gainmap相关的信息
     */
    GainmapData getGainmapData();

    int getOriginBitmapWidth();

    int getOriginBitmapHeight();

    /**
     * 获取 Bitmap 原始的方向
     */
    int getOriginImageDegree();

    /**
     * 获取 Bitmap 应该显示的方向
     */
    int getEffectImageDegree();

    boolean isMiMovie();

    int getFilterId();

    /**
     * 应用水印管理类
     */

    WaterMarkManager getWaterMarkManager();
    /**
     * 获取bokeh处理之前的原始bitmap
     */
    int getProcessWidth();
    int getProcessHeight();
    Bitmap getProcessBitmap();

    /**
     * 获取原始的Focus坐标
     */
    int getFocusX();

    int getFocusY();

    /**
     * 获取最大的光圈
     */
    float[] getApertures();

    //获取与当前数据适配的算法版本
    String getPortraitType();

    int getProfile();

    boolean useSameBokehAlgo();

    boolean forceUseCloudWatermark();

    int getDepthDataOrientation();

    int getDepthWidth();

    int getDepthHeight();

    boolean isMirror();

    byte[] getDepthData();

    ColorSpace getColorSpace();

    int getBokehMappingVersion();

    int getDepthDataDegree();

    Bitmap getDisplayBitmap();

    boolean isXDRPhoto();

    int getBlurLevel();

    int getShineLevel();

    int getShineThreshold();

    int getAfCode();

    int getISO();

    int bokehLensMode();

    ExifInterface getOriginalExif();

    int getTOF();

    YuvData decodeOriginYuv();

    boolean isPhotoSupport();
}

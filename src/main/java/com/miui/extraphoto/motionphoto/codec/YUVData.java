/*
 * Holds one decoded frame as three separate planes, a full-size Y plane and quarter-size U and V
 * planes as in 4:2:0 layout. set splits a buffer with interleaved chroma into the planes,
 * configYuvData rebuilds the interleaved V-then-U layout, and the planes go either to a native
 * conversion into a Bitmap or to a GL shader.
 */
package com.miui.extraphoto.motionphoto.codec;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import com.miui.extraphoto.common.gles.shader.GLYUVShader;
import com.miui.extraphoto.motionphoto.manager.MotionPhotoJni;

public class YUVData {
    public byte[] yData;
    public byte[] uData;
    public byte[] vData;
    public int width;
    public int height;
    public int index;
    public int degree;

    public long presentationTimeUs;

    public YUVData(int width, int height) {
        this.width = width;
        this.height = height;
        int size = width * height;
        // For a 4x2 frame: size 8, uvSize 2, so a full frame is 12 bytes.
        int uvSize = size / 4;
        yData = new byte[size];
        uData = new byte[uvSize];
        vData = new byte[uvSize];
    }

    public void set(byte[] data) {
        set(data, false);
    }

    public void set(byte[] data, boolean uFirst) {
        System.arraycopy(data, 0, yData, 0, yData.length);
        int index = 0;
        // Walks the chroma part in pairs after the Y plane; uFirst picks U,V order, otherwise V,U.
        // data is expected to hold exactly Y plus two chroma planes, 12 bytes for 4x2.
        for (int i = yData.length; i < data.length; i+=2) {
            if (uFirst) {
                uData[index] = data[i];
                vData[index] = data[i+1];
            } else {
                vData[index] = data[i];
                uData[index] = data[i+1];
            }
            index++;
        }
    }

    public int yuv2Bitmap(MediaFormat mediaFormat, Bitmap outBitmap) {
        // Falls back to 2 when the format carries no color standard.
        int yuvRenderMode = mediaFormat.getInteger(MediaFormat.KEY_COLOR_STANDARD, 2);
        return MotionPhotoJni.yuv2Bitmap(getYuvData(), yuvRenderMode, outBitmap, width, height);
    }

    public byte[] getYuvData() {
        byte[] data = new byte[yData.length + uData.length + vData.length];
        configYuvData(data);
        return data;
    }

    public void configYuvData(byte[] data) {
        int index = 0;
        System.arraycopy(yData, 0, data, index, yData.length);

        index = yData.length;
        int i = 0;
        while (index < data.length) {
            // V is written before U, the same order set(data) reads by default.
            data[index] = vData[i];
            data[index+1] = uData[i];
            index = index + 2;
            i = i + 1;
        }
    }

    public void configYuvShader(GLYUVShader yuvShader) {
        yuvShader.configYUVData(yData, uData, vData);
    }
}

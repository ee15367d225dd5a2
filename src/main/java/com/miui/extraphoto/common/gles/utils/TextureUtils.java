/*
 * Helpers that fill float arrays for drawing a textured quad with OpenGL. configGLPositionByRect
 * writes a rectangle's corners in canvas pixels into the vertex array and then maps them to
 * normalized device coordinates centred on the canvas. Texture coordinates are copied from
 * GLTextureShader's rotation tables, and mirrortextureCoord can flip them on one axis chosen from
 * the sensor orientation.
 */
package com.miui.extraphoto.common.gles.utils;

import android.graphics.RectF;

import com.miui.extraphoto.common.gles.shader.GLTextureShader;
import com.miui.extraphoto.common.utils.ImageUtils;

public class TextureUtils {
    /**
     * vertex_obj needs at least eight floats; corners go in as x,y pairs in the order bottom-left,
     * bottom-right, top-left, top-right before conversion.
     */
    public static void configGLPositionByRect(float[] vertex_obj, RectF textureRectF, RectF textureCanvas) {
        vertex_obj[0] = textureRectF.left;
        vertex_obj[1] = textureRectF.bottom;
        vertex_obj[2] = textureRectF.right;
        vertex_obj[3] = textureRectF.bottom;
        vertex_obj[4] = textureRectF.left;
        vertex_obj[5] = textureRectF.top;
        vertex_obj[6] = textureRectF.right;
        vertex_obj[7] = textureRectF.top;
        convertPoint(vertex_obj, textureCanvas);
    }

    public static void configTextureCoodByDegree(int degree, float[] texture_obj) {
        float[] result;
        switch (degree) {
            case 90:
                result = GLTextureShader.TEXTURE_90_ROTATION;
                break;
            case 180:
                result = GLTextureShader.TEXTURE_180_ROTATION;
                break;
            case 270:
                result = GLTextureShader.TEXTURE_270_ROTATION;
                break;
            default:
                result = GLTextureShader.TEXTURE_NO_ROTATION;
                break;
        }
        // Copies texture_obj.length values, so the target must not be longer than the table;
        // degrees like -90 or 360 fall back to no rotation.
        System.arraycopy(result, 0, texture_obj, 0, texture_obj.length);
    }

    private static void convertPoint(float[] vertex_obj, RectF canvas) {
        // Steps by two over x,y pairs, so an odd-length array would index past the end.
        for (int i = 0; i < vertex_obj.length; ) {
            vertex_obj[i] = convertX(vertex_obj[i], canvas);
            vertex_obj[i + 1] = convertY(vertex_obj[i + 1], canvas);
            i += 2;
        }
    }

    private static float convertX(float x, RectF canvas) {
        float centerX = canvas.centerX();
        float width = canvas.width();
        // For a canvas spanning 0..1080, centerX is 540, so x=0 maps to -1 and x=1080 to 1.
        return (x - centerX) * 2.0F / width;
    }

    private static float convertY(float y, RectF canvas) {
        float centerY = canvas.centerY();
        float height = canvas.height();
        // Negated because pixel y grows downward while GL y grows upward, so the canvas top maps
        // to 1.
        return -(y - centerY) * 2.0F / height;
    }

    public static boolean isVerticalDegree(int sensorDegree) {
        return (sensorDegree == 90 || sensorDegree == 270);
    }

    public static boolean isVerticalOrientation(int sensorOrientation) {
        return isVerticalDegree(ImageUtils.getDegreeByOrientation(sensorOrientation));
    }

    public static void mirrortextureCoord(float[] texture_obj, int sensorOrientation) {
        int sensorDegree = ImageUtils.getDegreeByOrientation(sensorOrientation);
        // At 90 or 270 degrees the second value of each pair is flipped, otherwise the first; for
        // example 0.25 becomes 0.75.
        boolean mirrorY = isVerticalDegree(sensorDegree);
        for (int i = 0; i < texture_obj.length; ) {
            if (mirrorY) {
                texture_obj[i + 1] = 1.0F - texture_obj[i + 1];
            } else {
                texture_obj[i] = 1.0F - texture_obj[i];
            }
            i += 2;
        }
    }
}

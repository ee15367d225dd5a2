package com.miui.extraphoto.common.gles.shader;

import android.opengl.GLES20;

import com.miui.extraphoto.common.gles.utils.OpenGlUtils;

import java.nio.ByteBuffer;

/**
 * Draws a planar YUV frame (full-size Y, quarter-size U and V) as RGB. Subclasses may give their
 * own fragment shader (samplers y_texture, u_texture, v_texture; varying textureCoordinate).
 */
public class GLYUVShader {
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D y_texture;\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform sampler2D v_texture;\n"
            + "void main() {\n"
            + "    float y = texture2D(y_texture, textureCoordinate).r;\n"
            + "    float u = texture2D(u_texture, textureCoordinate).r - 0.5;\n"
            + "    float v = texture2D(v_texture, textureCoordinate).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    protected final int mWidth;
    protected final int mHeight;
    protected int mProgram;
    private final int[] mTextures = new int[3];
    private int mPosition;
    private int mTextureCoordinate;

    public GLYUVShader(int width, int height) {
        this(width, height, null);
    }

    protected GLYUVShader(int width, int height, String fragmentShader) {
        mWidth = width;
        mHeight = height;
        mProgram = OpenGlUtils.loadProgram(GLTextureShader.VERTEX_SHADER, fragmentShader != null ? fragmentShader : FRAGMENT_SHADER);
        mPosition = GLES20.glGetAttribLocation(mProgram, "position");
        mTextureCoordinate = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        GLES20.glGenTextures(3, mTextures, 0);
        for (int i = 0; i < 3; i++) {
            int w = i == 0 ? width : width / 2;
            int h = i == 0 ? height : height / 2;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            OpenGlUtils.setTextureParameters();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
        }
    }

    public void configYUVData(byte[] y, byte[] u, byte[] v) {
        byte[][] planes = {y, u, v};
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; i++) {
            int w = i == 0 ? mWidth : mWidth / 2;
            int h = i == 0 ? mHeight : mHeight / 2;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_LUMINANCE,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(planes[i]));
        }
    }

    public void draw(float[] position, float[] textureCoordinate) {
        GLES20.glUseProgram(mProgram);
        GLES20.glVertexAttribPointer(mPosition, 2, GLES20.GL_FLOAT, false, 0, GLTextureShader.toBuffer(position));
        GLES20.glEnableVertexAttribArray(mPosition);
        GLES20.glVertexAttribPointer(mTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, GLTextureShader.toBuffer(textureCoordinate));
        GLES20.glEnableVertexAttribArray(mTextureCoordinate);
        String[] names = {"y_texture", "u_texture", "v_texture"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, names[i]), i);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPosition);
        GLES20.glDisableVertexAttribArray(mTextureCoordinate);
    }

    public void destroy() {
        GLES20.glDeleteTextures(3, mTextures, 0);
        GLES20.glDeleteProgram(mProgram);
    }
}

package com.miui.extraphoto.common.gles.shader;

import android.opengl.GLES20;

import com.miui.extraphoto.common.gles.utils.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a 2D texture into a quad. Positions are four x,y corners in clip space (left-bottom,
 * right-bottom, left-top, right-top); texture coordinates pair with them.
 */
public class GLTextureShader {
    public static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] CUBE_REVERSE = {-1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f};
    public static final float[] TEXTURE_NO_ROTATION = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    public static final float[] TEXTURE_90_ROTATION = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    public static final float[] TEXTURE_180_ROTATION = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    public static final float[] TEXTURE_270_ROTATION = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    private static final float[] FBO_TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    private final int mProgram;
    private final int mPosition;
    private final int mTextureCoordinate;
    private final int mInputTexture;

    public GLTextureShader() {
        mProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPosition = GLES20.glGetAttribLocation(mProgram, "position");
        mTextureCoordinate = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        mInputTexture = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
    }

    static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void draw(int textureId) {
        draw(textureId, CUBE, TEXTURE_NO_ROTATION);
    }

    public void draw(int textureId, float[] position) {
        draw(textureId, position, TEXTURE_NO_ROTATION);
    }

    /** Draws a texture of a frame buffer, whose rows start at the bottom. */
    public void drawFBO(int textureId) {
        draw(textureId, CUBE, FBO_TEXTURE);
    }

    public void draw(int textureId, float[] position, float[] textureCoordinate) {
        GLES20.glUseProgram(mProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glVertexAttribPointer(mPosition, 2, GLES20.GL_FLOAT, false, 0, toBuffer(position));
        GLES20.glEnableVertexAttribArray(mPosition);
        GLES20.glVertexAttribPointer(mTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, toBuffer(textureCoordinate));
        GLES20.glEnableVertexAttribArray(mTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(mInputTexture, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPosition);
        GLES20.glDisableVertexAttribArray(mTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void destroy() {
        GLES20.glDeleteProgram(mProgram);
    }
}

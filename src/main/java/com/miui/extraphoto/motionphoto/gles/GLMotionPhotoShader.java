/*
 * Builds the YUV shader that draws motion photo video frames, and picks its fragment shader source
 * once, at construction. When MotionPhotoColoSpaceManager asks for video gamut conversion,
 * wcgShader reads the conversion shader from a raw resource and its text goes to GLYUVShader.
 * Otherwise null goes to GLYUVShader. draw then renders with no texture rotation.
 */
package com.miui.extraphoto.motionphoto.gles;

import android.media.MediaFormat;
import android.util.Log;

import com.miui.extraphoto.common.gles.shader.GLTextureShader;
import com.miui.extraphoto.common.gles.shader.GLYUVShader;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.extraphoto.motionphoto.R;
import com.miui.extraphoto.motionphoto.manager.MotionPhotoColoSpaceManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Draws a video frame; when the photo is wide gamut and the video's standard converts, the frame
 * is taken from its YUV standard into Display P3.
 */
public class GLMotionPhotoShader extends GLYUVShader {
    private static final String TAG = "GLMotionPhotoShader";

    public GLMotionPhotoShader(int width, int height, MediaFormat mediaFormat) {
        super(width, height, MotionPhotoColoSpaceManager.INSTANCE.shouldConvertVideoColorGamut() ? wcgShader(mediaFormat) : null);
    }

    /**
     * Returns null, after logging, when the resource can't be opened or read. A null MediaFormat,
     * or one without KEY_COLOR_STANDARD (read as -1), gets no BT709 define.
     */
    private static String wcgShader(MediaFormat mediaFormat) {
        boolean bt709 = mediaFormat != null
                && mediaFormat.getInteger(MediaFormat.KEY_COLOR_STANDARD, -1) == MediaFormat.COLOR_STANDARD_BT709;
        try (InputStream in = StaticContext.sGetAndroidContext().getResources().openRawResource(R.raw.convert_to_wcg_fragment_shader)) {
            return (bt709 ? "#define BT709\n" : "") + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "convert shader unreadable", e);
            return null;
        }
    }

    public void draw(float[] position) {
        draw(position, GLTextureShader.TEXTURE_NO_ROTATION);
    }
}

/*
 * Makes a new JPEG cover for a motion photo from one video frame. The frame is upscaled natively
 * to twice its width and height and drawn through a GL shader into an offscreen pixel buffer,
 * which yields an RGB bitmap. That bitmap is written to imageUri with EXIF copied from the
 * secondary image and then trimmed. When a watermark applies, the bitmap is first saved, read back
 * as a mutable bitmap, drawn on, and written again with the EXIF. The result is the final bitmap,
 * or null if the uri cannot be opened.
 */
package com.miui.extraphoto.motionphoto.manager;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.feature.watermark.WaterMarkManager;
import com.miui.extraphoto.common.feature.watermark.WaterMarkPainter;
import com.miui.extraphoto.common.gles.PixelBuffer;
import com.miui.extraphoto.common.gles.shader.GLTextureShader;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.extraphoto.motionphoto.codec.YUVData;
import com.miui.extraphoto.motionphoto.gles.GLMotionPhotoShader;
import com.miui.extraphoto.motionphoto.xmp.ImageMetaData;
import com.miui.mediaeditor.wcg.WcgUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

abstract class MotionPhotoFormatUtils {
    static Bitmap generateNewCover(Uri imageUri, Resources resources, final YUVData yuvData,
                                   ImageMetaData secondaryImageMeta, ImageMetaData primaryImageMeta, MediaFormat mediaFormat) {
        // Twice the width and height, e.g. 1920x1080 becomes 3840x2160.
        final YUVData newData = new YUVData(yuvData.width * 2, yuvData.height * 2);

        byte[] input = yuvData.getYuvData();
        // Sized to hold all three planes of the doubled frame, so the native scaler writes them
        // into one array.
        byte[] newYUV = new byte[newData.yData.length + newData.uData.length + newData.vData.length];
        MotionPhotoJni.yuvScale(input, yuvData.width, yuvData.height, newYUV, newData.width, newData.height, 3);
        newData.set(newYUV);
        // Same doubled size, so onSurfaceChanged gets those dimensions for the shader.
        PixelBuffer pixelBuffer = new PixelBuffer(yuvData.width * 2, yuvData.height * 2);
        pixelBuffer.setRenderer(new GLSurfaceView.Renderer() {

            private GLMotionPhotoShader mGLMotionPhotoShader;

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                // Built here, not in onSurfaceCreated, because the shader needs the surface width
                // and height.
                mGLMotionPhotoShader = new GLMotionPhotoShader(width, height, mediaFormat);
                newData.configYuvShader(mGLMotionPhotoShader);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                mGLMotionPhotoShader.draw(GLTextureShader.CUBE);
            }
        });

        // Must be set before getBitmap, which renders and reads back the frame.
        pixelBuffer.setOriginColorSpace(MotionPhotoColoSpaceManager.INSTANCE.getColorSpace());
        Bitmap coverBitmap = pixelBuffer.getBitmap();
        pixelBuffer.destroy();

        byte[] iccBytes = null;
        // An ICC profile is embedded only for a wide-gamut bitmap; otherwise null is passed to the
        // EXIF writer.
        if (coverBitmap.getColorSpace().isWideGamut()) {
            iccBytes = WcgUtils.getIccByteArray(resources);
        }

        OutputStream os = null;

        // create exif for motion photo
        ExifInterface exifInterface = new ExifInterface();
        // Starts from the secondary image's tags, then strips the thumbnail, the comments, the
        // motion photo marker and the XMP so they are not carried onto the new still.
        exifInterface.copyAttributes(secondaryImageMeta.exifTags);
        exifInterface.setMimeType(4);

        // clear thumbnail bytes
        exifInterface.setThumbnailBytes(null);

        exifInterface.setAttribute("XiaomiComment", null);
        exifInterface.setAttribute("UserComment", null);
        exifInterface.setAttribute("motionPhoto", null);

        // update size
        exifInterface.setAttribute("ImageWidth", String.valueOf(coverBitmap.getWidth()));
        exifInterface.setAttribute("ImageLength", String.valueOf(coverBitmap.getHeight()));

        exifInterface.setXiaomiMakerNote(secondaryImageMeta.exifTags.getXiaomiMakerNote());

        // clear xmp attribute
        exifInterface.setAttribute("Xmp", null);

        // The pixels stay unrotated, and the frame's rotation is recorded only in the Orientation
        // tag.
        int orientation = ImageUtils.getPhotoOrientationByDegree(yuvData.degree);
        exifInterface.setAttribute("Orientation", String.valueOf(orientation));

        RectF rectF = new RectF();
        Matrix matrix = new Matrix();
        // Rotates the reference image by its own orientation, then undoes the frame rotation. For
        // example, with 4000x3000 at 90 degrees and a frame degree of 0, mapRect gives a 3000x4000
        // bounding box, and the painter uses its width and height.
        if (secondaryImageMeta.isOriginPhoto()) {
            matrix.postRotate(ImageUtils.getDegreeByOrientation(secondaryImageMeta.orientation));
            rectF.set(0, 0, secondaryImageMeta.width, secondaryImageMeta.height);
        } else {
            matrix.postRotate(ImageUtils.getDegreeByOrientation(primaryImageMeta.orientation));
            rectF.set(0, 0, primaryImageMeta.width, primaryImageMeta.height);
        }
        matrix.postRotate(360 - yuvData.degree);
        matrix.mapRect(rectF);

        WaterMarkManager manager = secondaryImageMeta.waterMarkManager;
        WaterMarkPainter waterMarkPainter = new WaterMarkPainter(resources, yuvData.width * 2, yuvData.height * 2, Math.round(rectF.width()), Math.round(rectF.height()), orientation, manager);

        ContentResolver contentResolver = StaticContext.sGetAndroidContext().getContentResolver();
        try {
            // The watermark path writes a plain JPEG and decodes it back with inMutable so the
            // canvas can draw on it. It then writes the image again with EXIF and ICC.
            if (waterMarkPainter.hasWaterMark()) {
                os = new BufferedOutputStream(contentResolver.openOutputStream(imageUri));
                coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                // Closed before the uri is reopened for reading so the written JPEG is complete.
                IOUtils.close(MotionPhotoFormatUtils.class.getSimpleName(), os);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                InputStream is = contentResolver.openInputStream(imageUri);
                coverBitmap = BitmapFactory.decodeStream(is, null, options);
                IOUtils.close(MotionPhotoFormatUtils.class.getSimpleName(), is);
                coverBitmap = waterMarkPainter.canvasDrawWaterMark(coverBitmap);
                // os now points to the second stream, which the finally block closes.
                os = exifInterface.getExifWriterStream(contentResolver.openOutputStream(imageUri), iccBytes);
                coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            } else {
                os = exifInterface.getExifWriterStream(contentResolver.openOutputStream(imageUri), iccBytes);
                coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
        } catch (FileNotFoundException e) {
            Log.d(MotionPhotoFormatUtils.class.getSimpleName(), "generateNewCover: FileNotFoundException");
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.close(MotionPhotoFormatUtils.class.getSimpleName(), os);
            // Released on every path, including the null return.
            waterMarkPainter.release();
        }
        // In the watermark path this is the decoded and watermarked bitmap, not the rendered one.
        return coverBitmap;
    }
}

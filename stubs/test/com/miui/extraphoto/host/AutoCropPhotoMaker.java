/*
 * Host part: makes photos for auto-crop, for the launcher (launch.makecrop) and the tests: a JPEG
 * (sky, ground and a red disc right of centre, with Make/Model/DateTime) whose EXIF holds
 * AiCompositionInfo {"Version":2,"SpecialType":"none"} and the given Orientation.
 * spec "path[:plain][:watermark][:rotated]": plain leaves AiCompositionInfo out; watermark draws a
 * white mark in the lower left and keeps the clean patch as a sub-image at the file's end, named
 * by XMPMeta <subimage> in the camera XMP; rotated stores the pixels turned left with Orientation 6.
 */
package com.miui.extraphoto.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;
import com.miui.camerainfra.exif.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public final class AutoCropPhotoMaker {
    public static final String NAMESPACE = "http://ns.xiaomi.com/photos/1.0/camera/";
    public static final int WIDTH = 1200;
    public static final int HEIGHT = 900;

    private AutoCropPhotoMaker() {
    }

    public static File make(String spec) throws Exception {
        File out = new File(spec.split(":")[0]);
        boolean watermark = spec.contains(":watermark");
        boolean rotated = spec.contains(":rotated");
        Bitmap photo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(0xFF6FA8DC);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF3D7A3D);
        canvas.drawRect(0, HEIGHT * 2 / 3f, WIDTH, HEIGHT, paint);
        paint.setColor(Color.RED);
        canvas.drawCircle(WIDTH * 0.68f, HEIGHT * 0.45f, HEIGHT / 6f, paint);
        byte[] clean = null;
        int markX = 40, markY = HEIGHT - 120, markW = 240, markH = 80;
        if (watermark) {
            clean = jpeg(Bitmap.createBitmap(photo, markX, markY, markW, markH));
            paint.setColor(Color.WHITE);
            canvas.drawRect(markX + 10, markY + 20, markX + markW - 10, markY + markH - 20, paint);
        }
        if (rotated) {
            Matrix left = new Matrix();
            left.setRotate(-90);
            photo = Bitmap.createBitmap(photo, 0, 0, WIDTH, HEIGHT, left, true);
        }
        byte[] pixels = jpeg(photo);
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(pixels));
        exif.setAttribute("Make", "Host");
        exif.setAttribute("Model", "AutoCropPhotoMaker");
        exif.setAttribute("DateTime", "2026:01:02 03:04:05");
        exif.setAttribute("Orientation", rotated ? "6" : "1");
        if (!spec.contains(":plain")) {
            exif.setAttribute("AiCompositionInfo", "{\"Version\":2,\"SpecialType\":\"none\"}");
        }
        if (watermark) {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE, "MiCamera");
            XMPMeta meta = XMPMetaFactory.create();
            meta.setProperty(NAMESPACE, "XMPMeta", "<subimage offset=\"" + clean.length + "\" length=\""
                    + clean.length + "\" width=\"" + markW + "\" height=\"" + markH + "\" paddingx=\""
                    + markX + "\" paddingy=\"" + markY + "\" rotation=\"0\"/>");
            exif.setAttributeBytes("Xmp", XMPMetaFactory.serializeToBuffer(meta, new SerializeOptions().setOmitPacketWrapper(true)));
        }
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            exif.saveJpegAttributes(new ByteArrayInputStream(pixels), stream);
            if (clean != null) {
                stream.write(clean);
            }
        }
        System.out.println("made: " + out.getAbsolutePath() + " (" + out.length() + " bytes)");
        return out;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        return out.toByteArray();
    }
}

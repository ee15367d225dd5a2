/*
 * Checks two document photo rules under Robolectric. DocProcessor must find the corners of a white
 * quadrilateral drawn on a dark photo and straighten it into an upright page. The docPhoto XMP
 * block must parse back into the matching DocPhotoMetaData fields, and the enhance type strings
 * must convert in both directions.
 */
package com.miui.extraphoto.docphoto.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.miui.extraphoto.docphoto.Util;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess.DocumentType;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess.EnhanceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocRulesTest {
    @Test
    public void cornersComeTopLeftClockwiseAndTheCropIsTheStraightenedPage() {
        // Corners as x,y pairs, top-left then clockwise: (150,60), (450,90), (430,350), (120,320).
        float[] quad = {150, 60, 450, 90, 430, 350, 120, 320};
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(50, 50, 60));
        Path path = new Path();
        path.moveTo(quad[0], quad[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(quad[i], quad[i + 1]);
        }
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(photo).drawPath(path, paint);
        DocProcessor processor = new DocProcessor(RuntimeEnvironment.getApplication());
        // Each detected coordinate may differ from the drawn one by at most 3 pixels.
        float[] corners = processor.doScan(photo, DocumentType.DEFAULT);
        for (int i = 0; i < 8; i++) {
            assertEquals("corner value " + i, quad[i], corners[i], 3);
        }
        Bitmap page = processor.doCrop(photo, corners, DocumentType.DEFAULT);
        // The width must match the bottom edge, (430,350) to (120,320), about 311.4, which is the
        // longer of the two horizontal edges (the top edge is about 301.5); the height matches the
        // left edge, about 261.7, within 2 pixels.
        assertEquals(Math.hypot(310, 30), page.getWidth(), 2);
        assertEquals(Math.hypot(30, 260), page.getHeight(), 2);
        assertEquals(Color.WHITE, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
        // A pixel 6 in from the corner must still be white, so the crop holds only the page and
        // none of the dark background.
        assertEquals(Color.WHITE, page.getPixel(6, 6));
    }

    @Test
    public void enhanceTypeAndPointsRoundTripThroughTheXmpBlock() {
        for (EnhanceType type : new EnhanceType[]{EnhanceType.RAW, EnhanceType.BIN, EnhanceType.COLOR, EnhanceType.GRAY}) {
            // Each enhance type's toString form must convert back to the same constant.
            assertEquals(type, Util.convertToEnhanceType(type.toString()));
        }
        float[] points = {1.5f, 2, 3, 4, 5, 6, 7, 8};
        DocPhotoMetaData data = new DocPhotoMetaData();
        data.parseXmpData("<docPhoto version=\"1\" enhanceType=\"" + EnhanceType.BIN + "\" cropPoints=\""
                + Util.convertToString(points) + "\" rawLength=\"4242\" privacyWatermark=\"W\" />");
        assertEquals(EnhanceType.BIN, data.mEnhanceType);
        assertArrayEquals(points, data.mCropPoints, 0);
        assertEquals(4242, data.mRawPhotoLength);
        assertEquals("W", data.mWatermarkText);
        assertEquals(1, data.mVersionCode);
        // The bare text "COLOR" must give RAW, so the accepted forms are the toString strings
        // checked above and not the constant names.
        assertEquals(EnhanceType.RAW, Util.convertToEnhanceType("COLOR"));
    }
}

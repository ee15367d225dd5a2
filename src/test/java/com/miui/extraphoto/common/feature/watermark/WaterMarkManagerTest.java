/*
 * Tests WaterMarkManager and WaterMarkPainter on synthetic images. The XML given to
 * decodeWaterMarkData describes where the watermark lives, checkWaterMark reads the file to
 * confirm it, and sweepWaterMark replaces or cuts the watermark area to give back the unmarked
 * photo. The png and concat helpers build files of the form [photo][clean sub-image] in memory, so
 * no disk is used.
 */
package com.miui.extraphoto.common.feature.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The legacy watermark: the clean sub-image stored after the photo, swept in and redrawn. */
@RunWith(RobolectricTestRunner.class)
public class WaterMarkManagerTest {
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Decodes as mutable, so the sweep can draw into the bitmap it receives.
     */
    private static Bitmap decode(byte[] photo) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
    }

    @Test
    public void subImageIsSweptOverThePhotoAtItsPadding() {
        byte[] photo = png(200, 100, Color.RED);
        byte[] clean = png(40, 20, Color.GREEN);
        byte[] file = concat(photo, clean);
        WaterMarkManager manager = new WaterMarkManager();
        // The sub-image is the last thing in the file, so its offset equals its length, which
        // means the offset is counted back from the end of the file. The 40x20 patch covers x 10
        // to 50 and y 30 to 50, so (30, 40) is inside it while (5, 5) and (150, 80) stay red.
        manager.decodeWaterMarkData("<subimage offset=\"" + clean.length + "\" length=\"" + clean.length
                + "\" width=\"40\" height=\"20\" paddingx=\"10\" paddingy=\"30\"/>", 200, 100, 1);
        manager.checkWaterMark(new ByteArrayInputStream(file));
        assertTrue(manager.hasWaterMark());

        Bitmap swept = manager.sweepWaterMark(decode(photo), new ByteArrayInputStream(file));
        assertEquals(Color.GREEN, swept.getPixel(30, 40));
        assertEquals(Color.RED, swept.getPixel(5, 5));
        assertEquals(Color.RED, swept.getPixel(150, 80));
    }

    @Test
    public void subImageThatIsNotInTheFileIsDropped() {
        byte[] photo = png(200, 100, Color.RED);
        WaterMarkManager manager = new WaterMarkManager();
        // An offset ten bytes longer than the whole file points before its start. The check
        // therefore finds no sub-image, and the sweep returns the input bitmap itself.
        manager.decodeWaterMarkData("<subimage offset=\"" + (photo.length + 10) + "\" width=\"40\" height=\"20\"/>", 200, 100, 1);
        manager.checkWaterMark(new ByteArrayInputStream(photo));
        assertFalse(manager.hasWaterMark());
        Bitmap bitmap = decode(photo);
        assertTrue(bitmap == manager.sweepWaterMark(bitmap, new ByteArrayInputStream(photo)));
    }

    @Test
    public void oneSideFrameIsCutOffAndRedrawnUnderTheEditedPhoto() {
        Bitmap framed = Bitmap.createBitmap(200, 140, Bitmap.Config.ARGB_8888);
        framed.eraseColor(Color.RED);
        for (int y = 100; y < 140; y++) {
            for (int x = 0; x < 200; x++) {
                framed.setPixel(x, y, Color.BLUE);
            }
        }
        WaterMarkManager manager = new WaterMarkManager();
        // The frame is the 40 px blue band under a 200x100 red photo. The sweep needs no file data
        // for it, hence the empty stream; it just cuts the bottom 40 rows, so row 99 is the
        // photo's last row.
        manager.decodeWaterMarkData("<madrid_image type=\"0\" width=\"200\" height=\"40\"/>", 200, 140, 1);
        Bitmap photo = manager.sweepWaterMark(framed, new ByteArrayInputStream(new byte[0]));
        assertEquals(100, photo.getHeight());
        assertEquals(Color.RED, photo.getPixel(100, 99));

        // Given the 200x100 edited size and the 200x140 framed size, the painter adds the band
        // back, so y 50 is photo and y 130 is frame.
        WaterMarkPainter painter = new WaterMarkPainter(RuntimeEnvironment.getApplication().getResources(),
                200, 100, 200, 140, 1, manager);
        assertTrue(painter.isMadridWaterMark());
        Bitmap redrawn = painter.canvasDrawWaterMark(photo);
        assertEquals(140, redrawn.getHeight());
        assertEquals(Color.RED, redrawn.getPixel(100, 50));
        assertEquals(Color.BLUE, redrawn.getPixel(100, 130));
    }
}

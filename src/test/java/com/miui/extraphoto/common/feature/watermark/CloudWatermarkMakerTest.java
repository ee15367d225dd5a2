/*
 * Checks that cloud watermark data naming an installed template makes CloudWatermarkMaker frame a
 * photo, and that a missing or unknown template id leaves the photo as it is. A generated depth
 * photo supplies the EXIF the maker reads. The bundled templates are copied into files/watermarks,
 * and the loaded flag is set before any maker call.
 */
package com.miui.extraphoto.common.feature.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.host.DepthPhotoMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The refocus save's cloud watermark step, given the cloud data of a photo. */
@RunWith(RobolectricTestRunner.class)
public class CloudWatermarkMakerTest {
    @Test
    public void cloudDataNamingTheTemplateFramesThePhotoAndBrokenDataLeavesIt() throws Exception {
        // The sample JPEG is needed only for its EXIF, so the temp file is removed once the
        // ExifInterface has been built from it.
        File file = DepthPhotoMaker.make(File.createTempFile("depth", ".jpg", new File("target")), 320, 240, true);
        ExifInterface exif = new ExifInterface(file.getPath());
        file.delete();
        // The host's AssetManager.list gives every file below a folder, so the templates are
        // copied here and AssetsUtils' own copy is skipped.
        Context context = RuntimeEnvironment.getApplication();
        for (String name : context.getAssets().list("cloud_watermark")) {
            File target = new File(context.getFilesDir(), "watermarks/" + name);
            target.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open("cloud_watermark/" + name)) {
                // Files.copy throws FileAlreadyExistsException when the target exists, so this
                // loop relies on a files directory that starts empty for each test.
                Files.copy(in, target.toPath());
            }
        }
        WaterMarkerSPUtils.setLocalWatermarkResourceLoaded(true);
        Bitmap photo = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(20, 120, 200));

        CloudWatermarkContainer container = new CloudWatermarkContainer();
        assertTrue(CloudWatermarkMaker.INSTANCE.initializeWatermarkItem(container, exif, DepthPhotoMaker.cloudData("frame_basic")));
        assertEquals("frame_basic", container.getWatermarkDetailConfigData().getWatermarkId());
        // The 1080x720 photo comes back 1080x800: the same width, 80 px taller, with the pixel at
        // (540, 360) still the photo's colour.
        Bitmap framed = CloudWatermarkMaker.INSTANCE.createWaterBitmap(photo, container, exif);
        assertEquals(1080, framed.getWidth());
        assertEquals(800, framed.getHeight());
        assertEquals(photo.getPixel(540, 360), framed.getPixel(540, 360));

        CloudWatermarkContainer broken = new CloudWatermarkContainer();
        // Both a null id and an id with no template make initialization return false. The maker
        // then returns the very same bitmap instance, not a copy.
        assertFalse(CloudWatermarkMaker.INSTANCE.initializeWatermarkItem(broken, exif, DepthPhotoMaker.cloudData(null)));
        assertFalse(CloudWatermarkMaker.INSTANCE.initializeWatermarkItem(broken, exif, DepthPhotoMaker.cloudData("missing")));
        assertSame(photo, CloudWatermarkMaker.INSTANCE.createWaterBitmap(photo, broken, exif));
    }
}

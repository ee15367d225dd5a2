/*
 * Drives the document and ID-card post-processing activities end to end through
 * DocTestSupport.launch. launch takes key=value arguments (activity, input or inputs, uri, extras
 * and a comma-separated press script) and returns printed text, which the tests search for the
 * result code, the finishing state and the written file. Result code -1 is Activity.RESULT_OK and
 * 0 is RESULT_CANCELED. The saved document is reopened in DocPhotoActivity to prove its format
 * round-trips, and the ID-card layout is checked by rendering a page directly.
 */
package com.miui.extraphoto.docphoto;

import static com.miui.extraphoto.docphoto.DocTestSupport.activity;
import static com.miui.extraphoto.docphoto.DocTestSupport.launch;
import static com.miui.extraphoto.docphoto.DocTestSupport.manager;
import static com.miui.extraphoto.docphoto.DocTestSupport.page;
import static com.miui.extraphoto.docphoto.DocTestSupport.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.docphoto.manager.DocProcessor;
import com.miui.extraphoto.docphoto.manager.IdCardRender;
import com.miui.extraphoto.host.Launcher;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess.EnhanceType;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CameraHandOffTest {
    private static final String POST = "activity=com.miui.extraphoto.docphoto.document.DocPhotoPostProcessingActivity";
    private static final String ID = "activity=com.miui.extraphoto.docphoto.idcard.IDCardPhotoPostProcessingActivity";

    @Test
    public void adjustThenPreviewShowsTheProcessedPage() throws Exception {
        // The drag changes the region before preview_icon is pressed, so the preview must show a
        // drawable for the adjusted page.
        launch(POST, "input=" + page("post.jpg", 1200, 900), "uri=media", "press=drag:adjust_region:0.2;0.2;0.1;0.1,preview_icon");
        ImageView preview = activity().findViewById(com.miui.extraphoto.docphoto.R.id.preview_view);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(preview.getDrawable());
    }

    /** [rendered JPEG with EXIF docPhoto and the XMP block][original], and it opens again for editing. */
    @Test
    public void savesTheDocumentFormatThatReopens() throws Exception {
        File input = page("post.jpg", 1200, 900);
        byte[] original = Files.readAllBytes(input.toPath());
        // The extras ask for the colour effect, which later appears as enhanceType in the XMP and
        // as EnhanceType.COLOR after reopening.
        String printed = launch(POST, "input=" + input, "uri=media", "extras=com.miui.extraphoto.extra.DOCUMENT_PHOTO_EFFECT=color,privacyWatermark=COPY", "press=save");
        assertTrue(printed, printed.contains("result code: -1"));
        File saved = new File(DocTestSupport.DIR, "saved.jpg");
        byte[] bytes = Files.readAllBytes(written(printed).toPath());
        Files.write(saved.toPath(), bytes);
        // The original input bytes must be the exact tail of the saved file; everything before
        // them is the rendered part.
        assertArrayEquals(original, Arrays.copyOfRange(bytes, bytes.length - original.length, bytes.length));
        // ISO-8859-1 maps each byte to one char, so the binary head can be searched as text.
        // Quotes inside the XMP appear as &quot; entities.
        String xmp = new String(bytes, 0, bytes.length - original.length, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("rawLength=&quot;(\\d+)&quot;").matcher(xmp);
        assertTrue(m.find());
        // rawLength must equal the size of the appended original, which is what lets a reader
        // split the file back apart.
        assertEquals(original.length, Integer.parseInt(m.group(1)));
        assertTrue(xmp.contains("enhanceType=&quot;color&quot;"));
        assertEquals(1, ExifUtil.getExifInterface(new ByteArrayInputStream(bytes)).getAttributeBytes("docPhoto")[0]);

        launch("activity=com.miui.extraphoto.docphoto.document.DocPhotoActivity", "input=" + saved);
        assertEquals(EnhanceType.COLOR, manager().getEnhanceType());
        // Reopening restores the corners: the first x at 0.2 of 1200 (240) and the third x at 0.78
        // of 1200 (936), each within 6 px.
        assertEquals(0.2f * 1200, manager().getPointsDelegate()[0], 6);
        assertEquals(0.78f * 1200, manager().getPointsDelegate()[4], 6);
    }

    @Test
    public void idCardCombinesAdjustsAndSaves() throws Exception {
        String[] inputs = {"inputs=" + page("front.jpg", 1200, 900) + "," + page("back.jpg", 1000, 800), "uri=media"};
        // Editing the region and then pressing discard must ask first, so an "alert" fragment is
        // left showing.
        launch(ID, inputs[0], inputs[1], "press=adjust_icon,drag:adjust_region:0.2;0.2;0.3;0.3,discard");
        assertNotNull(((FragmentActivity) activity()).getSupportFragmentManager().findFragmentByTag("alert"));

        String printed = launch(ID, inputs[0], inputs[1], "press=save");
        assertTrue(printed, printed.contains("result code: -1"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are decoded, which is enough to check the saved page is 3320x4680
        // without loading pixels.
        BitmapFactory.decodeFile(written(printed).getPath(), bounds);
        assertEquals(3320, bounds.outWidth);
        assertEquals(4680, bounds.outHeight);
    }

    @Test
    public void idCardNeedsTwoPhotos() throws Exception {
        // With only one photo, the activity finishes with RESULT_CANCELED.
        String printed = launch(ID, "inputs=" + page("front.jpg", 1200, 900));
        assertTrue(printed.contains("finishing: true"));
        assertTrue(printed.contains("result code: 0"));
    }

    @Test
    public void idCardPagePutsFrontAtAThirdAndBackAtTwoThirds() {
        // The support tables are read once per process: the device must be the one every test plays.
        Launcher.playDevice("rothko");
        Bitmap side = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
        side.eraseColor(Color.rgb(40, 40, 160));
        float[] whole = {0, 0, 400, 0, 400, 250, 0, 250};
        // Both sides use corner quads that cover the whole 400x250 image. On the 830x1170 page the
        // front is sampled at a third of the height (y 390) and the back at two thirds (y 780),
        // both on the centre column x 415. White is expected between them at y 585 and in the top
        // margin at y 40.
        Bitmap page = new IdCardRender(new DocProcessor(RuntimeEnvironment.getApplication())).render(830, 1170, side, side, whole, whole, null);
        // The side colour is (40, 40, 160). Requiring blue to exceed red by more than 40 checks
        // that a side landed there without needing an exact colour.
        assertTrue(Color.blue(page.getPixel(415, 390)) > Color.red(page.getPixel(415, 390)) + 40);
        assertTrue(Color.blue(page.getPixel(415, 780)) > Color.red(page.getPixel(415, 780)) + 40);
        assertEquals(Color.WHITE, page.getPixel(415, 585));
        assertEquals(Color.WHITE, page.getPixel(415, 40));
    }
}

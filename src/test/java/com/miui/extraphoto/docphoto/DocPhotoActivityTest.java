/*
 * Drives DocPhotoActivity through DocTestSupport with press scripts. It checks the effect, crop,
 * rotate, handwriting, guide and save paths through the manager's state and the drawn screen.
 * centre() reads the preview as rendered rather than the model, so the effect tests see the pixels
 * the user would see.
 */
package com.miui.extraphoto.docphoto;

import static com.miui.extraphoto.docphoto.DocTestSupport.activity;
import static com.miui.extraphoto.docphoto.DocTestSupport.launch;
import static com.miui.extraphoto.docphoto.DocTestSupport.manager;
import static com.miui.extraphoto.docphoto.DocTestSupport.page;
import static com.miui.extraphoto.docphoto.DocTestSupport.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.common.widget.BitmapGestureView;
import com.miui.extraphoto.host.Launcher;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess.EnhanceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DocPhotoActivityTest {
    private static final String DOC = "activity=com.miui.extraphoto.docphoto.document.DocPhotoActivity";

    /**
     * Draws the whole decor view into a bitmap, then samples the point at the preview's horizontal
     * centre and 3/8 of its height. The position comes in window coordinates from
     * getLocationInWindow.
     */
    private static int centre() {
        View root = activity().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        View preview = activity().findViewById(com.miui.extraphoto.docphoto.R.id.preview_view);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        return shot.getPixel(at[0] + preview.getWidth() / 2, at[1] + preview.getHeight() * 3 / 8);
    }

    @Test
    public void opensThePageOrSaysNotSupported() throws Exception {
        launch(DOC, "input=" + page("open.jpg", 1200, 900));
        // Corners come as x,y pairs: index 0 is the first x (0.2 of 1200 = 240) and index 5 is the
        // third y (0.9 of 900 = 810), each within 6 px.
        float[] corners = manager().getPointsDelegate();
        assertEquals(0.2f * 1200, corners[0], 6);
        assertEquals(0.9f * 900, corners[5], 6);
        assertNotNull(((BitmapGestureView) activity().findViewById(com.miui.extraphoto.docphoto.R.id.preview_view)).getBitmap());

        // Three bytes are not an image, so the activity must toast that the photo is not supported
        // and finish.
        File junk = new File(DocTestSupport.DIR, "junk.jpg");
        Files.write(junk.toPath(), new byte[]{1, 2, 3});
        launch(DOC, "input=" + junk);
        assertEquals(activity().getString(com.miui.extraphoto.docphoto.R.string.doc_photo_not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(activity().isFinishing());
    }

    @Test
    public void effectsChangeThePreviewAndCompareShowsTheOriginal() throws Exception {
        // The effect tap selects EnhanceType.BIN. Holding compare must show the original page,
        // whose centre red lies strictly between 200 and 250.
        launch(DOC, "input=" + page("effects.jpg", 1200, 900), "press=tap:slide_switch:0.5,hold:operation_compare:-1");
        assertEquals(EnhanceType.BIN, manager().getEnhanceType());
        int original = centre();
        assertTrue(Color.red(original) < 250 && Color.red(original) > 200);
        launch(DOC, "input=" + page("effects.jpg", 1200, 900), "press=tap:slide_switch:0.5,row:recycler_view:3,tap:simple_switch:0.5");
        assertTrue(manager().isDemoire());
        // OR-ing in full alpha makes the check ignore alpha and require pure white RGB.
        assertEquals(Color.WHITE, centre() | 0xff000000);
    }

    @Test
    public void cropAndRotateSaveOrDiscard() throws Exception {
        String crop = "press=row:recycler_view:1,drag:crop_edit_view:0.2;0.2;0.05;0.05,row:recycler_view:0,";
        // The same script is saved once and discarded once. Saving must keep the -90 rotation and
        // the crop; discarding must leave rotation 0 and no crop.
        launch(DOC, "input=" + page("crop.jpg", 1200, 900), crop + "save");
        assertEquals(-90, manager().getRotate());
        assertTrue(manager().isCroped());
        launch(DOC, "input=" + page("crop.jpg", 1200, 900), crop + "discard");
        assertEquals(0, manager().getRotate());
        assertFalse(manager().isCroped());
    }

    @Test
    public void handwritingRemovalPaints() throws Exception {
        // After one stroke, a revoke and a revert, saving must still leave handwriting removal on
        // with a count of 1.
        launch(DOC, "input=" + page("hand.jpg", 1200, 900), "press=row:recycler_view:4,tap:simple_switch:0.5,row:recycler_view:4,"
                + "drag:handwrite_edit_view:0.3;0.3;0.7;0.4,operation_revoke,operation_revert,save");
        assertTrue(manager().isDeHandwrite());
        assertEquals(1, manager().getHandRemoveCount());
    }

    @Test
    public void guideOpensAndCloses() throws Exception {
        launch(DOC, "input=" + page("guide.jpg", 1200, 900), "press=title_zone");
        FragmentActivity activity = (FragmentActivity) activity();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("guide"));
        activity.onBackPressed();
        // Idling lets the back press pop the guide fragment before its absence is checked.
        Launcher.idle(1);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("guide"));
    }

    @Test
    public void savesAPlainJpegAndBackWithEditsAsks() throws Exception {
        // The wait steps give the save time to finish before the printed state is read.
        String printed = launch(DOC, "input=" + page("save.jpg", 1200, 900), "press=tap:slide_switch:0.5,save,wait,wait,wait,wait,wait,wait,wait");
        assertTrue(printed, printed.contains("result code: -1"));
        assertTrue(printed.contains("finishing: true"));
        File saved = written(printed);
        // The plain save is named IMG_ plus an 8-digit and a 6-digit group. It carries no docPhoto
        // EXIF tag, unlike the document format in CameraHandOffTest, yet still decodes as an
        // image.
        assertTrue(saved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertNull(ExifUtil.getExifInterface(new FileInputStream(saved)).getAttributeBytes("docPhoto"));
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));

        // Pressing back after an edit must not finish the activity; it leaves an "alert" fragment
        // asking first.
        printed = launch(DOC, "input=" + page("save.jpg", 1200, 900), "press=tap:slide_switch:0.5,back");
        assertTrue(printed.contains("finishing: false"));
        assertNotNull(((FragmentActivity) activity()).getSupportFragmentManager().findFragmentByTag("alert"));
    }
}

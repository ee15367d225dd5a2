/*
 * Drives the smart crop activity end to end under Robolectric, on photos made by
 * AutoCropPhotoMaker in DCIM/Camera. It covers the grid of ratio cards with its selection count,
 * the preview pager, saving crops beside the source, cancelling, the watermark prompt, and the
 * detection parsing and export naming behind them. Launcher sets the device and runs queued work
 * in idle steps after each action. MediaStoreProvider answers the media store authority, so the
 * photo can be indexed before launch.
 */
package com.miui.extraphoto.autocrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.utils.FileUtils;
import com.miui.extraphoto.host.AutoCropPhotoMaker;
import com.miui.extraphoto.host.Launcher;
import com.miui.extraphoto.host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoCropActivityTest {
    private File mCamera;

    @Before
    public void setUp() {
        // The device and the media store provider are set before any activity starts, and the
        // camera folder is created on the external storage that the saved paths are checked
        // against.
        Launcher.playDevice("rothko");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        mCamera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        mCamera.mkdirs();
    }

    /** Starts the activity as the launcher does, on a photo made in DCIM/Camera. */
    private AutoCropActivity start(String spec) throws Exception {
        // The spec names the file, optionally followed by ':' and a variant that the maker reads,
        // as in the save and watermark tests.
        File photo = AutoCropPhotoMaker.make(new File(mCamera, spec).getPath());
        ContentValues values = new ContentValues();
        values.put("_data", photo.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Matches a launcher edit request: ACTION_EDIT with the file URI and image type, plus the
        // path as extra_path.
        Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(photo), "image/*")
                .putExtra("extra_path", photo.getPath());
        intent.setClass(RuntimeEnvironment.getApplication(), AutoCropActivity.class);
        AutoCropActivity activity = Robolectric.buildActivity(AutoCropActivity.class, intent).setup().get();
        // setup takes the activity to resumed, and idle(20) lets the work queued at start finish
        // before cards are looked up.
        Launcher.idle(20);
        return activity;
    }

    private static View card(AutoCropActivity activity, int position) {
        // The grid fragment's view is the RecyclerView itself; a holder exists only for a bound
        // position, so an unbound card throws here.
        RecyclerView grid = (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("GridFragment").getView();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(View card, int id) throws Exception {
        card.findViewById(id).performClick();
        // The idle after each click lets posted updates land before the next check.
        Launcher.idle(5);
    }

    @Test
    public void openDetectsOneCardPerRatioAfterTheOriginal() throws Exception {
        AutoCropActivity activity = start("open.jpg");
        assertEquals("Smart crop", text(activity, R.id.title));
        // The denominator 5 counts the ratio cards; the Original card at position 0 can't be
        // selected, as its hidden checkbox shows below.
        assertEquals("0/5 selected", text(activity, R.id.selected_hint_text_view));
        String[] labels = new String[6];
        for (int i = 0; i < 6; i++) {
            labels[i] = ((TextView) card(activity, i).findViewById(R.id.ratio)).getText().toString();
        }
        assertArrayEquals(new String[] {"Original", "1:1", "4:3", "16:9", "3:4", "9:16"}, labels);
        assertEquals(View.GONE, card(activity, 0).findViewById(R.id.checkbox).getVisibility());
        assertFalse(activity.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void unreadablePhotoFinishesWithAToast() throws Exception {
        File broken = new File(mCamera, "broken.jpg");
        Files.write(broken.toPath(), "not a photo".getBytes());
        // The file holds text rather than an image, and the activity must finish with a toast
        // instead of showing the grid.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoCropActivity.class)
                .setData(Uri.fromFile(broken)).putExtra("extra_path", broken.getPath());
        AutoCropActivity activity = Robolectric.buildActivity(AutoCropActivity.class, intent).setup().get();
        Launcher.idle(10);
        assertTrue(activity.isFinishing());
        assertEquals("This photo can't be cropped automatically", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectingInGridAndPreviewCountsAndEnablesSave() throws Exception {
        AutoCropActivity activity = start("select.jpg");
        // Trace: ticking 1:1 and 16:9 gives 2/5, and unticking 1:1 leaves 1. In the 4:3 preview,
        // the checkbox adds 4:3 for 2/5 and its second press drops back to 1. Back in the grid,
        // unticking 16:9 reaches 0/5 and save turns off.
        click(card(activity, 1), R.id.checkbox);
        click(card(activity, 3), R.id.checkbox);
        assertEquals("2/5 selected", text(activity, R.id.selected_hint_text_view));
        assertTrue(activity.findViewById(R.id.save).isEnabled());
        click(card(activity, 1), R.id.checkbox);
        card(activity, 2).performClick();
        Launcher.idle(5);
        activity.findViewById(R.id.preview_checkbox).performClick();
        assertEquals("2/5 selected", text(activity, R.id.selected_hint_text_view));
        activity.findViewById(R.id.preview_checkbox).performClick();
        activity.onBackPressed();
        Launcher.idle(5);
        click(card(activity, 3), R.id.checkbox);
        assertEquals("0/5 selected", text(activity, R.id.selected_hint_text_view));
        assertFalse(activity.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void previewOpensAtTheCardSwipesAndGoesBack() throws Exception {
        AutoCropActivity activity = start("preview.jpg");
        card(activity, 2).performClick();
        Launcher.idle(5);
        assertEquals("4:3", text(activity, R.id.title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_checkbox).getVisibility());
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        // Pager positions match grid positions: card 2 opens item 2 (4:3), and item 3 is 16:9, as
        // card 3 is.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3, false);
        Launcher.idle(5);
        assertEquals("16:9", text(activity, R.id.title));
        // Back removes PagerFragment and restores the grid title without finishing the activity.
        activity.onBackPressed();
        Launcher.idle(5);
        assertEquals("Smart crop", text(activity, R.id.title));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PagerFragment"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveWritesUprightCropsBesideTheSourceWithExif() throws Exception {
        // With the rotated variant, each saved crop must still carry Orientation 1, with its
        // pixels already upright.
        AutoCropActivity activity = start("save.jpg:rotated");
        click(card(activity, 1), R.id.checkbox);
        click(card(activity, 2), R.id.checkbox);
        activity.findViewById(R.id.save).performClick();
        Launcher.idle(30);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        String[] paths = result.getStringArrayExtra("all_saved_photo_path");
        // Files are named by ratio with an x in the source's folder, in card order, and the
        // result's data URI points at the second path.
        assertArrayEquals(new String[] {new File(mCamera, "1x1.jpg").getPath(), new File(mCamera, "4x3.jpg").getPath()}, paths);
        assertEquals(Uri.fromFile(new File(paths[1])), result.getData());
        assertEquals("extra_photo_editor_type_auto_crop", result.getStringExtra("extra_photo_edit_type"));
        assertTrue(result.getBooleanExtra("media_inserted", false));
        // The upright scene is 1200x900: the 4:3 crop covers all of it, and the 1:1 crop takes the
        // full 900 height.
        int[][] sizes = {{900, 900}, {1200, 900}};
        for (int i = 0; i < 2; i++) {
            ExifInterface exif = new ExifInterface(paths[i]);
            assertEquals(1, exif.getAttributeInt("Orientation", 0));
            assertEquals("AutoCropPhotoMaker", exif.getAttribute("Model"));
            // Model is carried over from the source, while AiCompositionInfo is not.
            assertNull(exif.getAttribute("AiCompositionInfo"));
            Bitmap crop = BitmapFactory.decodeFile(paths[i]);
            assertEquals(sizes[i][0], crop.getWidth());
            assertEquals(sizes[i][1], crop.getHeight());
            // The written ImageWidth matches the decoded crop width, not the source's width.
            assertEquals(sizes[i][0], exif.getAttributeInt("ImageWidth", 0));
        }
        // the 4:3 crop is the whole scene upright: the disc right of centre, the ground below
        Bitmap whole = BitmapFactory.decodeFile(paths[1]);
        int disc = whole.getPixel(816, 405);
        int ground = whole.getPixel(600, 850);
        // Channel thresholds instead of exact colours leave room for values shifted by JPEG
        // compression.
        assertTrue(Color.red(disc) > 200 && Color.green(disc) < 60 && Color.blue(disc) < 60);
        assertTrue(Color.green(ground) > Color.red(ground) + 40 && Color.green(ground) > Color.blue(ground) + 40);
    }

    @Test
    public void discardAndWatermarkCancelFinishCanceled() throws Exception {
        AutoCropActivity activity = start("discard.jpg");
        activity.findViewById(R.id.discard).performClick();
        // Discard finishes at once with RESULT_CANCELED, with no idle step needed.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        AutoCropActivity marked = start("marked.jpg:watermark");
        // A watermarked photo opens this dialog first; refusing it finishes the activity as
        // canceled, and the grid fragment is never added.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Watermark", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.idle(5);
        assertTrue(marked.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(marked).getResultCode());
        assertNull(marked.getSupportFragmentManager().findFragmentByTag("GridFragment"));
    }

    @Test
    public void watermarkOkSweepsTheMarkBeforeDetecting() throws Exception {
        AutoCropActivity activity = start("swept.jpg:watermark");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle(20);
        // After the sweep, detection still yields the five selectable cards.
        assertEquals("0/5 selected", text(activity, R.id.selected_hint_text_view));
        Bitmap shown = activity.getDisplayBitmap();
        // The mark's point is given on the 1200x900 scene and scaled to the shown bitmap, so at
        // 600x450 it becomes (80, 410); green there means the mark's area reads like the ground.
        int mark = shown.getPixel(shown.getWidth() * 160 / 1200, shown.getHeight() * 820 / 900);
        assertTrue(Color.green(mark) > Color.red(mark) + 40 && Color.green(mark) > Color.blue(mark) + 40);
    }

    @Test
    public void detectionOrdersRatiosAndNumbersRepeats() throws Exception {
        // AutoCropThread is private and nested, so its no-argument constructor and parseJson are
        // reached by reflection; it is a HandlerThread, which is quit at the end.
        Class<?> type = Class.forName("com.miui.extraphoto.autocrop.AutoCropProcessor$AutoCropThread");
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object thread = constructor.newInstance();
        Method parse = type.getDeclaredMethod("parseJson", String.class, Bitmap.class, float.class);
        parse.setAccessible(true);
        Bitmap preview = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        @SuppressWarnings("unchecked")
        List<AICropData> list = (List<AICropData>) parse.invoke(thread, "[{'aspectRatio':'9x16','cropResult':[0,0,90,160]},"
                + "{'aspectRatio':'4x3','cropResult':[0,0,800,600],'rotationAngle':90},{'aspectRatio':'2x1','cropResult':[0,0,2,1]},"
                + "{'aspectRatio':'4x3','cropResult':[40,20,440,320]},{'aspectRatio':'1x1','cropResult':[100,0,700,600]}]", preview, 2f);
        List<String> files = new ArrayList<>();
        for (AICropData data : list) {
            files.add(data.getFileName() + " " + data.getName() + " " + data.getRotationAngle() + " "
                    + data.getBitmap().getWidth() + "x" + data.getBitmap().getHeight());
        }
        // Trace with scale 2: crop boxes are halved onto the 400x300 preview, so 1x1
        // [100,0,700,600] gives 300x300 and 9x16 gives 45x80. The two 4x3 entries keep their JSON
        // order, and the second is named 4x3_1. The 2x1 entry yields no item, and the output is
        // not in input order.
        assertEquals(List.of("1x1 1:1 0 300x300", "4x3 4:3 90 400x300", "4x3_1 4:3 0 200x150", "9x16 9:16 0 45x80"), files);
        // getY1 keeps the unhalved 20 from the JSON, although the bitmap was cut using halved
        // coordinates.
        assertEquals(20.0, list.get(2).getY1(), 0);

        list = (List<AICropData>) parse.invoke(thread, "[{'aspectRatio':'3x4','cropResult':[0,0,3,4]},"
                + "{'aspectRatio':'9x16','cropResult':[0,0,9,16]},{'aspectRatio':'1x1','cropResult':[0,0,4,4]}]", preview, 1f);
        files.clear();
        for (AICropData data : list) {
            files.add(data.getAspectRatio());
        }
        // The input 3x4, 9x16, 1x1 comes back as 1x1, 9x16, 3x4, so the output order is again not
        // the JSON order.
        assertEquals(List.of("1x1", "9x16", "3x4"), files);
        ((android.os.HandlerThread) thread).quit();
    }

    @Test
    public void exportNamesTakeTheRatioAndANumberWhenTaken() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Names");
        String first = FileUtils.safeGenerateAutoCropImagePath("DCIM/Names", "4x3");
        // Before the folder exists, the plain ratio name is returned; once 4x3.jpg exists, the
        // next call adds _1.
        assertEquals(new File(folder, "4x3.jpg").getPath(), first);
        folder.mkdirs();
        new File(first).createNewFile();
        assertEquals(new File(folder, "4x3_1.jpg").getPath(), FileUtils.safeGenerateAutoCropImagePath("DCIM/Names", "4x3"));
    }
}

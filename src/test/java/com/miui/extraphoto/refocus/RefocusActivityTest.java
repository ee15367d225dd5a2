/*
 * Opens RefocusActivity on a synthetic 320x240 depth photo, or a plain JPEG, copied into
 * DCIM/Camera, and exercises it through Launcher presses. Sharpness is measured as colour-step
 * energy along two rows of the display bitmap held by BokehViewModel: the far background on the
 * right and the near disc on the left. step records the bitmap's generation id before a press and
 * waits for it to change, so each measurement reads a newly rendered preview. The tests cover the
 * initial render, f-number and focus changes, saving the EXIF and content of the new JPEG, a save
 * with broken cloud data and the discard dialog.
 */
package com.miui.extraphoto.refocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.miui.extraphoto.host.DepthPhotoMaker;
import com.miui.extraphoto.host.InputFileProvider;
import com.miui.extraphoto.host.Launcher;
import com.miui.extraphoto.host.MediaStoreProvider;
import com.miui.extraphoto.refocus.viewmodel.BokehViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RefocusActivityTest {
    private File mSource;

    @Before
    public void setUp() {
        Launcher.playDevice("rothko");
        Robolectric.setupContentProvider(InputFileProvider.class, InputFileProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private Activity open(boolean depth) throws Exception {
        return open(depth, null);
    }

    private Activity open(boolean depth, byte[] cloud) throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // The made file is only a temporary source: it is copied into the camera folder and then
        // deleted.
        File made = DepthPhotoMaker.make(File.createTempFile("depth", ".jpg", new File("target")), 320, 240, depth, cloud);
        mSource = Launcher.copyIn(made, camera);
        made.delete();
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(RuntimeEnvironment.getApplication(), RefocusActivity.class)
                .setDataAndType(InputFileProvider.uriOf(mSource), "image/*").putExtra("extra_path", mSource.getAbsolutePath());
        Activity activity = Robolectric.buildActivity(RefocusActivity.class, intent).setup().get();
        Launcher.watch(activity);
        // A depth photo is ready once the display bitmap exists and the f-number text is filled
        // in; a plain photo is refused, so the activity must finish on its own.
        if (depth) {
            await(() -> display(activity) != null && activity.findViewById(R.id.f_number) != null
                    && ((TextView) activity.findViewById(R.id.f_number)).length() > 0);
            Launcher.idle(2);
        } else {
            await(activity::isFinishing);
        }
        return activity;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 40 Launcher.idle(1) rounds with no wall-clock limit, then asserts the
        // condition.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Launcher.idle(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Bitmap display(Activity activity) {
        return new ViewModelProvider((RefocusActivity) activity).get(BokehViewModel.class).getModel().getPhotoInfoProvider().getDisplayBitmap();
    }

    /** Energy of the colour steps along a row between x0 and x1: high where the preview is sharp. */
    private static long edges(Bitmap bitmap, int y, int x0, int x1) {
        long sum = 0;
        for (int x = x0; x < x1; x++) {
            int a = bitmap.getPixel(x, y), b = bitmap.getPixel(x + 1, y);
            // Only blue and red steps count; green is ignored.
            int blue = (a & 0xff) - (b & 0xff), red = (a >> 16 & 0xff) - (b >> 16 & 0xff);
            sum += blue * blue + red * red;
        }
        return sum;
    }

    /** Edges of the far background (right) and of the near disc (left, where the focus starts). */
    private static long[] sharpness(Activity activity) {
        return sharpness(display(activity));
    }

    private static long[] sharpness(Bitmap bitmap) {
        int h = bitmap.getHeight(), w = bitmap.getWidth();
        // For a 320x240 bitmap this samples row 40 across x 240..317 for the background and row
        // 120 across x 74..137 for the disc; w - 2 keeps x + 1 inside the bitmap.
        return new long[] {edges(bitmap, h / 6, w * 3 / 4, w - 2), edges(bitmap, h / 2, w / 3 - w / 10, w / 3 + w / 10)};
    }

    private static void step(Activity activity, String step) throws InterruptedException {
        // The generation id changes whenever the bitmap is redrawn, so waiting for a new id waits
        // for the render that the press causes.
        int generation = display(activity).getGenerationId();
        Launcher.press(activity, step);
        await(() -> activity.isFinishing() || display(activity).getGenerationId() != generation);
        Launcher.idle(2);
    }

    @Test
    public void openRendersTheDepthPhotoWithItsFNumberAndRefusesAPlainOne() throws Exception {
        Activity activity = open(true);
        // A fresh depth photo opens at f/2.8 with Save enabled.
        assertEquals("2.8", ((TextView) activity.findViewById(R.id.f_number)).getText().toString());
        assertTrue(activity.findViewById(R.id.save).isEnabled());
        Bitmap shown = display(activity);
        Bitmap source = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(mSource.getPath()), shown.getWidth(), shown.getHeight(), true);
        // The preview already blurs the background, giving at least 10% less edge energy there
        // than the source scaled to the same size.
        assertTrue(sharpness(shown)[0] < sharpness(source)[0] * 0.9);

        Activity plain = open(false);
        // A photo without depth shows the "not supported" toast.
        assertEquals(plain.getString(R.string.refocus_photo_not_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fNumberChangeRendersMoreBlur() throws Exception {
        Activity activity = open(true);
        long before = sharpness(activity)[0];
        step(activity, "tap:seek_bar:0.1");
        // A tap at 10% along the seek bar sets f/1.0, and the background edge energy must fall
        // below half.
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.f_number)).getText().toString());
        assertTrue(sharpness(activity)[0] < before / 2);
    }

    @Test
    public void tapRefocusesOnTheTappedDepth() throws Exception {
        Activity activity = open(true);
        step(activity, "tap:seek_bar:0.1");
        long[] before = sharpness(activity);
        // A tap at 85% across the display hits the background, which moves focus there.
        step(activity, "tap:display_view:0.85");
        long[] after = sharpness(activity);
        // After the refocus the background's edge energy must more than double and the disc's must
        // fall below half.
        assertTrue(after[0] > before[0] * 2);
        assertTrue(after[1] < before[1] / 2);
    }

    @Test
    public void saveWritesARefocusedJpegBesideTheSource() throws Exception {
        Activity activity = open(true);
        step(activity, "tap:seek_bar:0.1");
        Launcher.press(activity, "save");
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("image/jpeg", result.getType());
        assertEquals("extra_photo_editor_type_refocus", result.getStringExtra("extra_photo_edit_type"));
        File saved = new File(result.getData().getPath());
        assertEquals(mSource.getParentFile(), saved.getParentFile());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(320, size.outWidth);
        ExifInterface exif = new ExifInterface(saved.getPath());
        // The saved JPEG keeps orientation 1 and the camera model, and carries no "depthmap" text.
        assertEquals(1, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("TestCam", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertFalse(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1).contains("depthmap"));
    }

    @Test
    public void cloudWatermarkSaveWithBrokenCloudDataKeepsThePlainPhoto() throws Exception {
        // cloudData(null) supplies cloud data that cannot be used, yet saving must still produce a
        // plain 320x240 photo.
        Activity activity = open(true, DepthPhotoMaker.cloudData(null));
        Launcher.press(activity, "save");
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getData().getPath(), size);
        assertEquals(320, size.outWidth);
        assertEquals(240, size.outHeight);
        // The file holds the one photo: a single EXIF segment, not the image written twice.
        String saved = new String(Files.readAllBytes(new File(shadowOf(activity).getResultIntent().getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
        // The first and the last "Exif\0\0" marker must be at the same place, so exactly one EXIF
        // segment is present.
        assertEquals(saved.indexOf("Exif\0\0"), saved.lastIndexOf("Exif\0\0"));
    }

    @Test
    public void discardAsksOnlyAfterAChange() throws Exception {
        Activity untouched = open(true);
        Launcher.press(untouched, "discard");
        // With no change, discard finishes at once without a dialog.
        assertTrue(untouched.isFinishing());

        Activity changed = open(true);
        step(changed, "tap:display_view:0.85");
        Launcher.press(changed, "back");
        Launcher.idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // After a change, back opens a dialog; its negative button finishes with RESULT_CANCELED
        // and no result intent.
        Launcher.press(changed, "dialog:negative");
        await(changed::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(changed).getResultCode());
        assertNull(shadowOf(changed).getResultIntent());

        Activity kept = open(true);
        step(kept, "tap:display_view:0.85");
        Launcher.press(kept, "discard");
        Launcher.idle(1);
        // The positive button of the same dialog saves instead, finishing with RESULT_OK and a
        // result URI.
        Launcher.press(kept, "dialog:positive");
        await(kept::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(kept).getResultCode());
        assertNotNull(shadowOf(kept).getResultIntent().getData());
    }
}

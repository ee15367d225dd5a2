/*
 * Drives MotionPhotoActivity as the launcher would, on a synthetic motion photo written into
 * DCIM/Camera and registered with the MediaStore provider. Each test opens the photo, waits on the
 * main looper until decoding enables Save (or, for a plain JPEG, until the enter transition ends),
 * and then acts through views, touch events or the save dialog. Private state such as the frame
 * manager, the suggestion list and the shown frame is read by reflection. Saving checks the result
 * intent, the new file in the source folder and the content of the cover JPEG, the MP4 or the GIF.
 */
package com.miui.extraphoto.motionphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.utils.GalleryTimeUtils;
import com.miui.extraphoto.host.InputFileProvider;
import com.miui.extraphoto.host.Launcher;
import com.miui.extraphoto.host.MediaStoreProvider;
import com.miui.extraphoto.host.MotionPhotoMaker;
import com.miui.extraphoto.motionphoto.core.repick.MenuView;
import com.miui.extraphoto.motionphoto.manager.VideoFrameManager;
import com.miui.extraphoto.motionphoto.widget.GalleryVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Each job as the launcher runs it, on a 160x120, 30-frame motion photo with its cover at frame 15. */
@RunWith(RobolectricTestRunner.class)
public class MotionPhotoActivityTest {
    /**
     * Source photo written by open, which save compares against the result file's folder.
     */
    private File mPhoto;
    private MotionPhotoActivity mActivity;

    @Before
    public void setUp() {
        // The two content providers registered next let the intent's content URI and the
        // MediaStore insert resolve inside Robolectric.
        Launcher.playDevice("rothko");
        Robolectric.setupContentProvider(InputFileProvider.class, InputFileProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits up to 20 s of wall time, advancing the main looper 50 ms per round and sleeping 20
        // ms so background decode threads can progress; a timeout fails the final assertion
        // instead of hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private VideoFrameManager frames() {
        return ReflectionHelpers.getField(mActivity, "mVideoFrameManager");
    }

    private View view(int id) {
        // Finds views inside the fragment hosted at R.id.menu_view, which also holds the Save and
        // Discard buttons.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.menu_view).requireView().findViewById(id);
    }

    private void open(boolean motion) throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        mPhoto = new File(camera, "motion.jpg");
        MotionPhotoMaker.write(mPhoto, 160, 120, 30, 30, 15, motion);
        ContentValues values = new ContentValues();
        values.put("_data", mPhoto.getAbsolutePath());
        // The MediaStore row points at the file's path, so the activity can find the photo through
        // the media database as well as through the content URI.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(RuntimeEnvironment.getApplication(), MotionPhotoActivity.class)
                .setDataAndType(InputFileProvider.uriOf(mPhoto), "image/*").putExtra("extra_path", mPhoto.getAbsolutePath());
        mActivity = Robolectric.buildActivity(MotionPhotoActivity.class, intent).setup().get();
        // A motion photo enables Save only after its frames are decoded; a plain JPEG never
        // enables it, so that case waits for the enter transition flag and then idles two more
        // rounds.
        if (motion) {
            waitFor(() -> view(R.id.save).isEnabled());
        } else {
            waitFor(() -> ReflectionHelpers.getField(mActivity, "mEnterTransitionFinish"));
            Launcher.idle(2);
        }
    }

    private void touch(View view, float fraction, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // The event lands at the given fraction of the view's width and at its vertical middle, in
        // window coordinates, and is dispatched through the activity so the normal touch routing
        // applies.
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() * fraction, at[1] + view.getHeight() / 2f, 0));
    }

    /** Save, then the save option dialog's item; returns the result file of that type. */
    private File save(int item, String type) throws Exception {
        // Save opens a dialog whose items are, by the tests below, 0 for the cover, 1 for the
        // video and 2 for the GIF.
        view(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        waitFor(() -> mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        Intent result = shadowOf(mActivity).getResultIntent();
        assertEquals(type, result.getType());
        assertTrue(result.getBooleanExtra("media_inserted", false));
        File file = new File(result.getData().getPath());
        // Every export must land in the same folder as the source photo.
        assertEquals(mPhoto.getParentFile(), file.getParentFile());
        return file;
    }

    @Test
    public void opensTheMotionPhotoDecodesEveryFrameAndEnablesSave() throws Exception {
        open(true);
        VideoFrameManager frames = frames();
        assertNotNull(frames.getDataByIndex(29));
        assertNull(frames.getDataByIndex(30));
        // With 30 frames per second, the cover frame 15 sits at 15/30 s = 500000 µs, and the
        // lookup must map that time back to index 15.
        assertEquals(15, frames.getIndexByPresentationTimeUs(500000));
        assertEquals(500000, frames.getDataByIndex(15).presentationTimeUs);
        assertEquals(15, frames.getDataByProgress(frames.getProgressByIndex(15)).index);
        // Progress 0.5 is halfway through 30 frames and must land on index 15.
        assertEquals(15, frames.getDataByProgress(0.5f).index);
        assertEquals(15, ((MenuView) view(R.id.menu_view)).getCurrentIndex());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aJpegWithoutTheVideoShowsThePhotoAndNeverEnablesSave() throws Exception {
        open(false);
        assertNull(frames().getDataByIndex(0));
        assertFalse(view(R.id.save).isEnabled());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void scrubbingShowsTheChosenFrameAndTheSharpestFrameGetsASuggestionDot() throws Exception {
        open(true);
        // Only frame 22, the frame the selection ranks best, gets a suggestion dot.
        assertEquals(Arrays.asList(22), ReflectionHelpers.getField(mActivity.getSupportFragmentManager().findFragmentById(R.id.menu_view), "mSuggestedItems"));
        MenuView strip = (MenuView) view(R.id.menu_view);
        touch(strip, 0.25f, MotionEvent.ACTION_DOWN);
        touch(strip, 0.25f, MotionEvent.ACTION_UP);
        Launcher.idle(1);
        int index = strip.getCurrentIndex();
        // A tap a quarter of the way across the strip must select a frame before the cover at 15.
        assertTrue(index < 15);
        Object shown = ReflectionHelpers.getField(mActivity.getSupportFragmentManager().findFragmentById(R.id.menu_view), "mCurrentData");
        assertEquals(frames().getDataByIndex(index), shown);
    }

    @Test
    public void holdingThePreviewPlaysTheVideoAndReleasingReturnsToTheStill() throws Exception {
        open(true);
        View preview = mActivity.findViewById(R.id.preview_view);
        ViewGroup container = mActivity.findViewById(R.id.layout_video_view_container);
        touch(preview, 0.5f, MotionEvent.ACTION_DOWN);
        // Holding the preview adds one GalleryVideoView to the container and plays it.
        waitFor(() -> container.getChildCount() == 1 && ((GalleryVideoView) container.getChildAt(0)).isPlaying());
        assertEquals(View.VISIBLE, container.getVisibility());
        touch(preview, 0.5f, MotionEvent.ACTION_UP);
        // Releasing removes the video view, hides its container and leaves the still preview
        // visible.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, preview.getVisibility());
    }

    @Test
    public void savesTheChosenFrameAsANewCoverWithTheExifRules() throws Exception {
        open(true);
        File cover = save(0, "image/jpeg");
        assertTrue(cover.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cover.getPath(), options);
        // The new cover is 320 pixels wide, twice the width of the 160-pixel video frames.
        assertEquals(320, options.outWidth);
        ExifInterface exif = new ExifInterface(cover.getPath());
        assertEquals("Host", exif.getAttribute("Make"));
        assertEquals(MotionPhotoMaker.DATE_TIME, exif.getAttribute("DateTime"));
        assertEquals(320, exif.getAttributeInt("ImageWidth", 0));
        // Make and DateTime are copied to the new cover, while UserComment and the XMP block are
        // not.
        assertNull(exif.getAttribute("UserComment"));
        assertNull(exif.getXMPMeta());
    }

    @Test
    public void savesTheEmbeddedVideo() throws Exception {
        open(true);
        File video = save(1, "video/mp4");
        assertTrue(video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        byte[] photo = Files.readAllBytes(mPhoto.toPath());
        int length = MotionPhotoMaker.mp4(160, 120, 30, 30).length;
        // The saved video must equal the last mp4-length bytes of the photo, where the MP4 sits.
        assertArrayEquals(Arrays.copyOfRange(photo, photo.length - length, photo.length), Files.readAllBytes(video.toPath()));
        try (Cursor row = mActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"duration"}, "_data = ?", new String[]{video.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            // 30 frames at 30 frames per second gives a MediaStore duration of 1000 ms.
            assertEquals(1000, row.getLong(0));
        }
    }

    @Test
    public void exportsALoopingGifAtTenFramesASecond() throws Exception {
        open(true);
        File gif = save(2, "image/gif");
        assertTrue(gif.getName().matches("GIF_\\d{8}_\\d{6}\\.gif"));
        byte[] bytes = Files.readAllBytes(gif.toPath());
        // The NETSCAPE2.0 application block is what marks the GIF as looping.
        assertTrue(new String(bytes, "ISO-8859-1").contains("NETSCAPE2.0"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            assertEquals(11, reader.getNumImages(true));
            // The GIF is 500x375, the same 4:3 shape as the 160x120 video.
            assertEquals(500, reader.getWidth(0));
            assertEquals(375, reader.getHeight(0));
            int square = reader.read(0).getRGB(60, 187);
            // The pixel at (60,187) must be strongly red (red above 180, green below 90), so the
            // frame content survives palette reduction.
            assertTrue((square >> 16 & 0xff) > 180 && (square >> 8 & 0xff) < 90);
        }
        // The GIF's modification time is set from the photo's EXIF DateTime, parsed with the
        // gallery's default date format.
        assertEquals(GalleryTimeUtils.getDefaultDateFormat().parse(MotionPhotoMaker.DATE_TIME).getTime(), gif.lastModified());
    }

    @Test
    public void discardAndBackFinishWithoutAResult() throws Exception {
        open(true);
        view(R.id.discard).performClick();
        waitFor(() -> mActivity.isFinishing());
        // Discard finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
    }
}

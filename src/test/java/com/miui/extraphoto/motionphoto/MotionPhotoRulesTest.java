/*
 * Checks the motion photo rules below the UI. ImageMetaData reads EXIF and XMP from a generated
 * photo and reports the video length counted from the file's end, the cover time and the motion
 * photo type. SelectionManager receives synthetic NV12 frames and a display image, and its
 * listener reports the two best frames plus whether a suggestion applies.
 */
package com.miui.extraphoto.motionphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.miui.extraphoto.host.MotionPhotoMaker;
import com.miui.extraphoto.motionphoto.codec.YUVData;
import com.miui.extraphoto.motionphoto.manager.SelectionManager;
import com.miui.extraphoto.motionphoto.xmp.ImageMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MotionPhotoRulesTest {
    private static File photo(int cover, boolean motion) throws Exception {
        File file = File.createTempFile("motion", ".jpg");
        // A 160x120, 30-frame clip; motion false writes the JPEG without the video.
        MotionPhotoMaker.write(file, 160, 120, 30, 30, cover, motion);
        return file;
    }

    private static ImageMetaData meta(File file) throws Exception {
        ImageMetaData meta = new ImageMetaData();
        // Each extract call gets its own fresh stream, because each one reads the file from the
        // start.
        try (InputStream in = new FileInputStream(file)) {
            meta.extractImageExifData(in);
        }
        try (InputStream in = new FileInputStream(file)) {
            meta.extractImageXmpData(in);
        }
        return meta;
    }

    @Test
    public void xmpGivesTheVideoLengthCountedFromTheEndAndTheCoverTime() throws Exception {
        File file = photo(15, true);
        ImageMetaData meta = meta(file);
        assertEquals(file.length(), meta.totalLength);
        // videoOffset is the MP4 length, so the video begins at totalLength - videoOffset.
        assertEquals(MotionPhotoMaker.mp4(160, 120, 30, 30).length, meta.videoOffset);
        // Cover frame 15 at 30 frames per second gives 500000 µs.
        assertEquals(500000, meta.videoPresentationTimeUs);
        assertEquals(1, meta.microVideoType);
        assertEquals(1, meta.microVideoVersion);
        assertTrue(meta.isOriginPhoto());
        assertEquals(320, meta.width);
        assertNotNull(meta.exifTags.getAttribute("UserComment"));

        ImageMetaData plain = meta(photo(15, false));
        // A plain JPEG reports offset 0 and type 0.
        assertEquals(0, plain.videoOffset);
        assertEquals(0, plain.microVideoType);
    }

    /** first, second, suggest (1/0) as SelectionManager reports them for a photo showing that frame. */
    private static int[] select(int cover, int frames) throws Exception {
        // The display image is a plain photo whose still shows frame cover, which is the frame the
        // selection compares against.
        Bitmap display = BitmapFactory.decodeFile(photo(cover, false).getPath());
        PhotoInfoProvider provider = new PhotoInfoProvider() {
            public long getSelectPresentationTimeUs() {
                return 0;
            }

            public long getOriginPresentationTimeUs() {
                return 0;
            }

            public Bitmap getDisplayImage() {
                return display;
            }
        };
        // -1 marks "not reported yet", and the wait loop below stops as soon as the listener fills
        // in result[0].
        int[] result = {-1, -1, -1};
        SelectionManager manager = new SelectionManager(RuntimeEnvironment.getApplication(), provider);
        manager.setSelectionListener((first, second, suggest) -> {
            result[0] = first;
            result[1] = second;
            result[2] = suggest ? 1 : 0;
        });
        manager.onStartDecode(null);
        for (int i = 0; i < frames; i++) {
            YUVData frame = new YUVData(160, 120);
            // Frame i gets the same synthetic NV12 content the maker uses for a 30-frame clip,
            // with its index set to match.
            frame.set(MotionPhotoMaker.nv12Frame(i, 30, 160, 120));
            frame.index = i;
            manager.onFrameDecode(i, frame);
        }
        manager.onDecodeEnd();
        long end = System.currentTimeMillis() + 10000;
        // Advances the main looper in 50 ms steps for up to 10 s; if the listener never fires,
        // result keeps its -1 values and the assertion in the test fails.
        while (result[0] < 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        manager.release();
        return result;
    }

    @Test
    public void selectionReportsTheTwoBestFramesAndSuggestsOnlyWhenThePhotoIsNotTheBest() throws Exception {
        // With all 30 frames the best is 22 and the runner-up 23; the suggestion is 1 because
        // cover 15 is not the best, and it drops to 0 when the photo already shows frame 22.
        assertArrayEquals(new int[]{22, 23, 1}, select(15, 30));
        assertArrayEquals(new int[]{22, 23, 0}, select(22, 30));
        // When the best frame comes last, the one it displaced is the runner-up.
        assertArrayEquals(new int[]{22, 21, 1}, select(15, 23));
    }
}

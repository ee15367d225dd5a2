/*
 * Writes three 200x150 frames with AnimatedGIFWriter and checks the result two ways. Android
 * decoding of the first frame must keep the solid corner squares exactly and a gradient pixel
 * within 8 per channel. The blocks helper walks the raw GIF structure to read the loop count and
 * each frame's delay.
 */
package com.miui.extraphoto.motionphoto.gifmaker.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimatedGIFWriterTest {
    /**
     * Each frame is a colour gradient shifted sideways by shift, with a 12x12 red square at the
     * top-left and a 12x12 blue square at the bottom-right.
     */
    private static Bitmap frame(int shift) {
        int w = 200, h = 150;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % w, y = i / w;
            // more colours than a palette holds, and enough codes to refill the LZW table
            pixels[i] = 0xff000000 | ((x + shift) & 0xff) << 16 | (y * 255 / h) << 8 | ((x + y) & 0xff);
        }
        for (int i = 0; i < 12 * 12; i++) {
            // i / 12 is the row and i % 12 the column within the square; the blue square counts
            // back from the last row and column.
            pixels[(i / 12) * w + i % 12] = 0xffff0000;
            pixels[(h - 1 - i / 12) * w + w - 1 - i % 12] = 0xff0000ff;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Walks the GIF blocks: returns the NETSCAPE loop count and each frame's delay. */
    private static List<Integer> blocks(byte[] gif, int[] loop) {
        List<Integer> delays = new ArrayList<>();
        // Starts at 13, just past the 6-byte header and the 7-byte logical screen descriptor, so
        // this walk lines up only when the writer emits no global colour table.
        int pos = 13;
        int delay = -1;
        while (pos < gif.length && gif[pos] != 0x3b) {
            int kind = gif[pos] & 0xff;
            if (kind == 0x21) {
                int label = gif[pos + 1] & 0xff;
                if (label == 0xf9) {
                    // Graphic control extension: the delay is little-endian at offsets 4 and 5, in
                    // hundredths of a second, so 100 ms reads as 10.
                    delay = (gif[pos + 4] & 0xff) | (gif[pos + 5] & 0xff) << 8;
                } else if (label == 0xff) {
                    // Application extension: pos+2 is the block size 11, the 11 identifier bytes
                    // follow, then a 3-byte sub-block whose loop count is little-endian at pos+16
                    // and pos+17.
                    loop[0] = (gif[pos + 16] & 0xff) | (gif[pos + 17] & 0xff) << 8;
                }
                // Skips only the introducer and label; the sub-block loop below then steps over
                // the extension's data.
                pos += 2;
            } else {
                assertEquals(0x2c, kind);
                int packed = gif[pos + 9] & 0xff;
                // The image descriptor is 10 bytes; if flag 0x80 is set, a local colour table of 3
                // << ((packed & 7) + 1) bytes follows (packed 0x87 gives 768), plus 1 byte for the
                // LZW minimum code size.
                pos += 10 + ((packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0) + 1;
                delays.add(delay);
            }
            // Data sub-blocks are length-prefixed, and a zero-length block ends them.
            while (gif[pos] != 0) {
                pos += (gif[pos] & 0xff) + 1;
            }
            pos++;
        }
        // The walk must stop on the 0x3b trailer as the file's last byte.
        assertEquals(gif.length - 1, pos);
        return delays;
    }

    @Test
    public void writesAnAnimatedGifThatDecodes() throws Exception {
        AnimatedGIFWriter writer = new AnimatedGIFWriter();
        writer.setLoopCount(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.prepareForWrite(out, -1, -1);
        for (int i = 0; i < 3; i++) {
            // A 100 ms delay is stored as 10 hundredths per frame.
            writer.writeFrame(out, frame(i * 40), 100);
        }
        writer.finishWrite(out);
        byte[] gif = out.toByteArray();

        Bitmap first = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        assertEquals(200, first.getWidth());
        assertEquals(150, first.getHeight());
        // The solid squares must come back exact after palette reduction.
        assertEquals(0xffff0000, first.getPixel(0, 0));
        assertEquals(0xff0000ff, first.getPixel(199, 149));
        int expected = frame(0).getPixel(120, 80);
        int actual = first.getPixel(120, 80);
        // Shifts 0, 8 and 16 check blue, green and red, each of which may differ from the source
        // by at most 8.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(expected) + " " + Integer.toHexString(actual), Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) <= 8);
        }
        int[] loop = {-1};
        assertEquals(List.of(10, 10, 10), blocks(gif, loop));
        // A loop count of 0 is written into the NETSCAPE block.
        assertEquals(0, loop[0]);
    }
}

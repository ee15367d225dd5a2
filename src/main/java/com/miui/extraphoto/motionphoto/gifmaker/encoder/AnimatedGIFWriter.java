/*
 * Calls go prepareForWrite, then writeFrame once per frame, then finishWrite. The header, logical
 * screen size and optional loop block are written once, either at prepare time or by the first
 * frame. Each frame is reduced by quantize to a local palette, gets a graphic control block with
 * its delay, and has its indices LZW-coded through BitBlocks into sub-blocks. Across calls only
 * the screen size, loop count and header flag are kept, so one instance writes one file at a time.
 */
package com.miui.extraphoto.motionphoto.gifmaker.encoder;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes an animated GIF89a: each frame gets its own colour table of up to 256 colours and
 * LZW-compressed indices. A loop count of 0 loops forever; a
 * negative one writes no loop extension.
 */
public class AnimatedGIFWriter {
    /**
     * GIF codes are at most 12 bits wide, so the table holds 4096 codes before it has to be
     * cleared.
     */
    private static final int MAX_CODES = 4096;
    /**
     * Holds fewer than 4096 live keys in 5003 slots, so a linear probe always ends at the key or
     * at an empty slot.
     */
    private static final int HASH_SIZE = 5003;

    private int mLoopCount = 0;
    private int mWidth;
    private int mHeight;
    private boolean mHeaderWritten;

    public void setLoopCount(int loopCount) {
        mLoopCount = loopCount;
    }

    /**
     * A width or height of -1 takes the logical screen size from the first frame.
     */
    public void prepareForWrite(OutputStream out, int width, int height) throws IOException {
        mWidth = width;
        mHeight = height;
        // Reset so that a reused writer writes a new header for the next file.
        mHeaderWritten = false;
        if (width > 0 && height > 0) {
            writeHeader(out);
        }
    }

    public void writeFrame(OutputStream out, Bitmap frame, int delayMs) throws IOException {
        int width = frame.getWidth();
        int height = frame.getHeight();
        if (!mHeaderWritten) {
            // Only non-positive sizes are replaced, so prepareForWrite(out, 320, -1) followed by a
            // 400 × 300 frame gives a 320 × 300 screen.
            mWidth = mWidth > 0 ? mWidth : width;
            mHeight = mHeight > 0 ? mHeight : height;
            writeHeader(out);
        }
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] indices = new byte[pixels.length];
        int[] palette = quantize(pixels, indices);
        // Finds the smallest power of two, at least 2, that holds the palette: 1 colour takes 1
        // bit and 200 colours take 8.
        int tableBits = 1;
        while ((1 << tableBits) < palette.length) {
            tableBits++;
        }
        // GIF delays count hundredths of a second and are rounded and clamped to 16 bits, so 66 ms
        // becomes 7.
        int delay = Math.min(Math.max(Math.round(delayMs / 10f), 0), 0xffff);
        // Graphic control extension with 4 data bytes; packed value 0x04 sets disposal method 1,
        // which leaves the frame in place, with no transparency.
        out.write(new byte[] {0x21, (byte) 0xf9, 4, 0x04});
        writeShort(out, delay);
        // Transparent index 0, which the packed field leaves unused, and the block terminator,
        // then the image descriptor placed at 0,0.
        out.write(new byte[] {0, 0, 0x2c});
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        // Marks a local colour table as present and not interlaced, with 2^tableBits entries.
        out.write(0x80 | (tableBits - 1));
        // The table is padded with black up to the power-of-two size declared above.
        for (int i = 0; i < (1 << tableBits); i++) {
            int color = i < palette.length ? palette[i] : 0;
            out.write(new byte[] {(byte) (color >> 16), (byte) (color >> 8), (byte) color});
        }
        // GIF needs a minimum code size of at least 2, so a 1-bit table is still coded with 2.
        writeLzw(out, indices, Math.max(2, tableBits));
    }

    public void finishWrite(OutputStream out) throws IOException {
        out.write(0x3b);
        out.flush();
    }

    private void writeHeader(OutputStream out) throws IOException {
        out.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
        writeShort(out, mWidth);
        writeShort(out, mHeight);
        // Packed value 0 means no global colour table, since every frame carries its own; the
        // background index and aspect ratio follow.
        out.write(new byte[] {0, 0, 0});
        if (mLoopCount >= 0) {
            out.write(new byte[] {0x21, (byte) 0xff, 11});
            out.write("NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[] {3, 1});
            writeShort(out, mLoopCount);
            out.write(0);
        }
        mHeaderWritten = true;
    }

    /**
     * Fills indices and returns the palette (RGB) by median cut over 15-bit colours: the box with
     * the widest channel is split at its pixel median until there are 256 boxes; each colour
     * becomes its box's mean.
     */
    private static int[] quantize(int[] pixels, byte[] indices) {
        // Pixels are binned to 5 bits per channel, and the per-bin counts and channel sums let
        // each palette entry be the exact mean of its pixels.
        int[] count = new int[32768];
        long[] sum = new long[32768 * 3];
        for (int pixel : pixels) {
            int bin = bin(pixel);
            count[bin]++;
            sum[bin * 3] += (pixel >> 16) & 0xff;
            sum[bin * 3 + 1] += (pixel >> 8) & 0xff;
            sum[bin * 3 + 2] += pixel & 0xff;
        }
        // Lists only the occupied bins; each box is a [start, end) range of this array.
        int[] bins = new int[32768];
        int size = 0;
        for (int i = 0; i < count.length; i++) {
            if (count[i] > 0) {
                bins[size++] = i;
            }
        }
        List<int[]> boxes = new ArrayList<>();
        boxes.add(new int[] {0, size});
        // Stops at 256 boxes, or earlier when no box with two or more bins has any spread left.
        while (boxes.size() < 256) {
            int best = -1;
            int bestRange = 0;
            int shift = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                // Shifts 10, 5 and 0 select red, green and blue; boxes with a single bin cannot be
                // split and are skipped.
                for (int channel = 10; channel >= 0 && box[1] - box[0] > 1; channel -= 5) {
                    int low = 31;
                    int high = 0;
                    for (int i = box[0]; i < box[1]; i++) {
                        low = Math.min(low, (bins[i] >> channel) & 31);
                        high = Math.max(high, (bins[i] >> channel) & 31);
                    }
                    // Strictly greater, so ties keep the earlier box and channel, and a spread of
                    // 0 never wins.
                    if (high - low > bestRange) {
                        bestRange = high - low;
                        best = b;
                        shift = channel;
                    }
                }
            }
            if (best < 0) {
                break;
            }
            int[] box = boxes.get(best);
            long total = 0;
            for (int i = box[0]; i < box[1]; i++) {
                total += count[bins[i]];
                // Copies the chosen channel into bits 15 to 19 as a sort key, so the sort orders
                // the box by that channel while the low 15 bits keep the bin.
                bins[i] |= ((bins[i] >> shift) & 31) << 15;
            }
            Arrays.sort(bins, box[0], box[1]);
            // The split falls after the bin where the pixel count first reaches half, but never at
            // either end, so counts 5, 1, 1, 1 (total 8) split after the first bin.
            int split = box[0] + 1;
            long seen = 0;
            for (int i = box[0]; i < box[1] - 1; i++) {
                seen += count[bins[i] & 0x7fff];
                split = i + 1;
                if (seen * 2 >= total) {
                    break;
                }
            }
            for (int i = box[0]; i < box[1]; i++) {
                // The sort key is stripped again so that bins can index count and sum.
                bins[i] &= 0x7fff;
            }
            boxes.set(best, new int[] {box[0], split});
            boxes.add(new int[] {split, box[1]});
        }
        int[] palette = new int[boxes.size()];
        // Maps each occupied bin to its box number, which is the palette index; there are at most
        // 256 boxes, so the index fits a byte.
        int[] map = new int[32768];
        for (int b = 0; b < boxes.size(); b++) {
            long n = 0;
            long r = 0;
            long g = 0;
            long bl = 0;
            for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
                int bin = bins[i];
                map[bin] = b;
                n += count[bin];
                r += sum[bin * 3];
                g += sum[bin * 3 + 1];
                bl += sum[bin * 3 + 2];
            }
            palette[b] = n == 0 ? 0 : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
        }
        for (int i = 0; i < pixels.length; i++) {
            // The byte cast turns 128..255 negative, and writeLzw reverses this with & 0xff.
            indices[i] = (byte) map[bin(pixels[i])];
        }
        return palette;
    }

    private static int bin(int pixel) {
        // Keeps the top 5 bits of red, green and blue and drops alpha: 0xFFFF8000 goes to red 31,
        // green 16, blue 0, which is bin 32256.
        return ((pixel >> 9) & 0x7c00) | ((pixel >> 6) & 0x3e0) | ((pixel >> 3) & 0x1f);
    }

    private static void writeLzw(OutputStream out, byte[] indices, int minCodeSize) throws IOException {
        out.write(minCodeSize);
        BitBlocks bits = new BitBlocks(out);
        // Codes below clear are literal indices, clear restarts the table and end closes the data,
        // so new strings are numbered from end + 1.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int[] keys = new int[HASH_SIZE];
        int[] codes = new int[HASH_SIZE];
        Arrays.fill(keys, -1);
        int codeSize = minCodeSize + 1;
        int next = end + 1;
        // The stream opens with a clear code so the decoder starts from a fresh table.
        bits.write(clear, codeSize);
        int prefix = indices[0] & 0xff;
        for (int i = 1; i < indices.length; i++) {
            int symbol = indices[i] & 0xff;
            // A string is keyed by its prefix code and its next index; prefixes stay below 4096,
            // so the key fits in 20 bits.
            int key = (prefix << 8) | symbol;
            int slot = (key * 31 + symbol) % HASH_SIZE;
            if (slot < 0) {
                slot += HASH_SIZE;
            }
            while (keys[slot] != -1 && keys[slot] != key) {
                slot = slot + 1 == HASH_SIZE ? 0 : slot + 1;
            }
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            // The decoder adds each entry one code later, so it widens its codes once the entry
            // after 2^codeSize exists here.
            if (next > (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
            // Sends the longest known string, then records it plus the new index as the next code.
            bits.write(prefix, codeSize);
            if (next < MAX_CODES) {
                keys[slot] = key;
                codes[slot] = next++;
            } else {
                // The table is full, so no entry is added; clear goes out at the current width,
                // and then the width and numbering start over.
                bits.write(clear, codeSize);
                Arrays.fill(keys, -1);
                codeSize = minCodeSize + 1;
                next = end + 1;
            }
            // The index that did not match starts the next string.
            prefix = symbol;
        }
        if (next > (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        bits.write(prefix, codeSize);
        if (next == (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        // Worked case: with next at 512 and a width of 9, the check above widens to 10 bits before
        // the end code goes out.
        bits.write(end, codeSize);
        bits.flush();
        // A zero-length sub-block closes the image data.
        out.write(0);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        // Writes little-endian 16 bits, so 300 is written as 0x2C and then 0x01.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /** Packs codes LSB first into data sub-blocks of up to 255 bytes. */
    private static class BitBlocks {
        private final OutputStream mOut;
        private final byte[] mBlock = new byte[255];
        private int mBlockSize;
        private int mBits;
        /**
         * Fewer than 8 bits are pending between writes, and adding a code of at most 12 bits still
         * fits in the int.
         */
        private int mBitCount;

        BitBlocks(OutputStream out) {
            mOut = out;
        }

        void write(int code, int size) throws IOException {
            // New code bits go above the pending ones: 3 pending bits plus a 9-bit code make 12,
            // one byte goes out and 4 bits stay.
            mBits |= code << mBitCount;
            mBitCount += size;
            while (mBitCount >= 8) {
                addByte(mBits & 0xff);
                mBits >>>= 8;
                mBitCount -= 8;
            }
        }

        void flush() throws IOException {
            // A partial last byte is padded with zero bits before the unfinished block is written.
            if (mBitCount > 0) {
                addByte(mBits & 0xff);
                mBits = 0;
                mBitCount = 0;
            }
            writeBlock();
        }

        private void addByte(int value) throws IOException {
            mBlock[mBlockSize++] = (byte) value;
            // 255 is the largest length a one-byte size field can hold, so a full block is written
            // out right away.
            if (mBlockSize == 255) {
                writeBlock();
            }
        }

        private void writeBlock() throws IOException {
            // Empty blocks are skipped, so a zero length byte appears only as the terminator that
            // writeLzw adds.
            if (mBlockSize > 0) {
                mOut.write(mBlockSize);
                mOut.write(mBlock, 0, mBlockSize);
                mBlockSize = 0;
            }
        }
    }
}

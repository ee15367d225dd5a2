/*
 * Spreads content across several APPn segments, each carrying the identifier, a one-byte segment
 * index and a one-byte segment count, and rebuilds the content on read. putSegment buffers
 * segments by index in tmpSegments, which persists between calls, and sets the content only once
 * every slot from 0 to count-1 is filled. write splits the content so that each segment stays
 * within the 16-bit length limit.
 */
package com.miui.camerainfra.exif.identifier;

import com.miui.camerainfra.exif.ExifInterface;

import java.io.IOException;

public abstract class ChunkBaseIdentifier extends BaseIdentifier {

    /**
     * One slot per expected segment, holding the whole raw segment with its prefix and header
     * bytes.
     */
    private byte[][] tmpSegments;

    @Override
    public int dataLengthLimit() {
        // at most 255 segments, each carrying a two-byte segment index/count header
        return 255 * (MAX_CHUNK_LENGTH - LENGTH - getIdentifier().length - 2);
    }

    @Override
    public void putSegment(byte[] segment) {
        int offset = getIdentifier().length;
        int dataOffset = offset + 2;
        if (segment == null || segment.length < dataOffset) {
            return;
        }
        int currentSeg = (segment[offset] & 0xFF);
        int totalSeg = (segment[offset + 1] & 0xFF);
        // A zero count or an index outside 0..count-1 is dropped without touching the buffer.
        if (totalSeg == 0 || currentSeg >= totalSeg) {
            return;
        }
        // A segment reporting a different count starts a new buffer, discarding any partial set.
        if (tmpSegments == null || totalSeg != tmpSegments.length) {
            tmpSegments = new byte[totalSeg][];
        }
        // A repeated index overwrites the earlier segment.
        tmpSegments[currentSeg] = segment;

        for (byte[] tmpSegment : tmpSegments) {
            if (tmpSegment == null) {
                return;
            }
        }

        // Reassemble all segments
        int allLength = 0;
        for (byte[] oneSegment : tmpSegments) {
            allLength += oneSegment.length - dataOffset;
        }
        byte[] dataArray = new byte[allLength];
        int aPos = 0;
        for (byte[] oneSegment : tmpSegments) {
            System.arraycopy(oneSegment, dataOffset, dataArray, aPos, oneSegment.length - dataOffset);
            aPos += oneSegment.length - dataOffset;
        }
        // Cleared so the next set of segments starts empty.
        tmpSegments = null;
        setContent(dataArray);
    }

    @Override
    public void write(ExifInterface.ByteOrderedDataOutputStream out) throws IOException {
        byte[] identifier = getIdentifier();
        byte[] content = getContent();

        int offset = (identifier.length + LENGTH + 2);
        int chunkMaxSize = MAX_CHUNK_LENGTH - offset;
        // Ceiling division: with chunkMaxSize 65504 and 100000 content bytes, totalSeg is 2, the
        // first segment carrying 65504 bytes and the last 34496.
        int totalSeg = ((content.length + chunkMaxSize - 1) / chunkMaxSize);
        int start = 0;
        for (int currentSeg = 0; currentSeg < totalSeg; currentSeg++) {
            int length = (currentSeg == totalSeg - 1 ? content.length - start : chunkMaxSize);
            out.writeShort((short) getMarker());
            // The length covers itself, the identifier, the two header bytes and this chunk.
            out.writeShort((short) (length + offset));
            out.write(identifier);
            out.writeByte(currentSeg);
            out.writeByte(totalSeg);
            out.write(content, start, length);
            start += length;
        }
    }
}

/*
 * Stores the payload of APP5 segments (marker 0xE5), inheriting ChunkBaseIdentifier's handling so
 * the content can span several segments that are reassembled on read.
 */
package com.miui.camerainfra.exif.identifier;

import com.miui.camerainfra.exif.ExifInterface;

public class CloudWaterIdentifier extends ChunkBaseIdentifier {

    private static String TAG = "CloudWaterIdentifier";
    private static byte MARKER = (byte) 0xE5;

    static final byte[] IDENTIFIER_CLOUD_WATER = "".getBytes(ExifInterface.ASCII);

    /**
     * Set by putSegment only after every segment of a set has arrived, or directly through
     * setContent.
     */
    private byte[] zipData = null;

    public CloudWaterIdentifier() {
    }

    @Override
    public byte getMarker() {
        return MARKER;
    }

    @Override
    public byte[] getIdentifier() {
        return IDENTIFIER_CLOUD_WATER;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public byte[] getContent() {
        return zipData;
    }

    @Override
    public void setContent(byte[] content) {
        this.zipData = content;
    }
}

/*
 * Mutable holder pairing a byte buffer with its presentation time in microseconds, an index and a
 * flag.
 */
package com.miui.extraphoto.motionphoto.codec;

public class EncodeBufferHolder {
    public byte[] data = null;
    public long presentationTimeUs;
    public int representativeIndex;
    public int flag;
}

/*
 * Writes 16- and 32-bit values to a wrapped stream in a chosen byte order, staging each value
 * through one reused four-byte buffer.
 */
package com.miui.camerainfra.exif;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes shorts and ints in a chosen byte order.
 */
class OrderedDataOutputStream extends FilterOutputStream {
    private final ByteBuffer mByteBuffer;

    public OrderedDataOutputStream(OutputStream out) {
        super(out);
        // The buffer starts big-endian, ByteBuffer's default, until setByteOrder changes it.
        mByteBuffer = ByteBuffer.allocate(4);
    }

    public OrderedDataOutputStream setByteOrder(ByteOrder byteOrder) {
        mByteBuffer.order(byteOrder);
        return this;
    }

    public OrderedDataOutputStream writeShort(short val) throws IOException {
        ((Buffer) mByteBuffer).rewind();
        // Rewinding first puts the value at index 0, so the first two array bytes hold it: 0x1234
        // big-endian writes 12 then 34.
        mByteBuffer.putShort(val);
        out.write(mByteBuffer.array(), 0, 2);
        return this;
    }

    public OrderedDataOutputStream writeInt(int val) throws IOException {
        ((Buffer) mByteBuffer).rewind();
        mByteBuffer.putInt(val);
        out.write(mByteBuffer.array());
        return this;
    }
}

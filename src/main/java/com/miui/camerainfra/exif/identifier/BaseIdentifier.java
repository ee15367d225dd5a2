/*
 * Base for JPEG APPn segment handlers: a subclass names its marker byte, identifier prefix and
 * content storage, and this class strips the prefix on read, checks validity and writes the
 * segment as marker, length, identifier and content.
 */
package com.miui.camerainfra.exif.identifier;

import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;

import java.io.IOException;
import java.util.Arrays;

public abstract class BaseIdentifier {

    /**
     * The length field is 16 bits, so a segment, counting its 2-byte length field, holds at most
     * 65535 bytes.
     */
    public static int MAX_CHUNK_LENGTH = 65535;
    public static short LENGTH = 2;

    public BaseIdentifier() {
    }

    public abstract byte getMarker();

    public abstract byte[] getIdentifier();

    public abstract byte[] getContent();

    public abstract void setContent(byte[] bytes);

    protected abstract String getTag();

    public void putSegment(byte[] segment) {
        setContent(Arrays.copyOfRange(segment, this.getIdentifier().length, segment.length));
    }

    public int dataLengthLimit() {
        // For example, a 29-byte identifier leaves 65535 - 2 - 29 = 65504 content bytes.
        return MAX_CHUNK_LENGTH - LENGTH - getIdentifier().length;
    }

    public boolean isValidData() {
        // The comparison is on signed bytes, in which 0xE1 is -31.
        if (getMarker() < (byte) 0xE1) {
            Log.d(getTag(), "MARKER is an invalid data");
            return false;
        }
        if (getIdentifier() == null || getIdentifier().length == 0) {
            Log.d(getTag(), "identifier is an invalid data");
            return false;
        }
        if (getContent() == null || getContent().length == 0) {
            Log.d(getTag(), "content is an invalid data");
            return false;
        }
        return true;
    }

    public void write(ExifInterface.ByteOrderedDataOutputStream out) throws IOException {
        byte[] identifier = getIdentifier();
        byte[] content = getContent();
        // The length counts itself, the identifier and the content, but not the marker.
        int totalLength = (identifier.length + content.length + LENGTH);
        // Casting the byte sign-extends, so 0xE1 becomes 0xFFE1, writing the 0xFF prefix and the
        // marker byte together.
        out.writeShort((short) getMarker());
        out.writeShort((short) totalLength);
        out.write(identifier);
        out.write(content);
    }
}

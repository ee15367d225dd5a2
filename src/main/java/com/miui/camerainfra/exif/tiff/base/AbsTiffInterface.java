/*
 * Reads a TIFF structure. parseTiffHeaders sets the stream's byte order, checks the start code and
 * skips to the first directory. A PrimaryIfdEntries then reads that directory and its
 * sub-directories, and loadAttributes records it and each pointer-linked sub-directory in mIfdMap
 * by name. Lookups search the primary directory first, then the sub-directories, while writes go
 * to the primary directory. loadAttributes must run before getAttributes or setAttribute, which
 * use mIfdEntries directly.
 */
package com.miui.camerainfra.exif.tiff.base;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.debug.ExifDump;
import com.miui.camerainfra.exif.limit.ILimitListener;
import com.miui.camerainfra.exif.tiff.TiffAttribute;
import com.miui.camerainfra.exif.tiff.dng.entry.PrimaryIfdEntries;
import com.miui.camerainfra.exif.tiff.dng.entry.SubIfdEntries;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 解析TIFF协议的接口，所有的单个图像文件归类如Tiff类的协议，
 * jpg等等类型也会区分，自己定制解析类来区分
 */
public abstract class AbsTiffInterface {
    /**
     * Keys are pointer tag numbers, each mapped to a tag named "SubIFD". Any key present makes
     * getNextIfdEntries return a directory reader.
     */
    public static final HashMap sExifPointerTagMap = new HashMap<>();

    static {
        // Tag: [exif ifd pointer tags]
        sExifPointerTagMap.put(ExifInterface.EXIF_POINTER_TAGS[0].number, new ExifInterface.ExifTag("SubIFD", 0x014A, 7));
    }

    public static AbsIfdEntries getNextIfdEntries(int tagNumber) {
        ExifInterface.ExifTag tag = (ExifInterface.ExifTag) sExifPointerTagMap.get(tagNumber);
        if (tag == null) {
            return null;
        }
        // A fresh, uninitialised instance is returned on every call, so each pointer gets its own
        // directory object; the caller must call init on it.
        return new SubIfdEntries();
    }

    protected ByteOrder mByteOrder = ByteOrder.BIG_ENDIAN;
    protected ExifInterface exifInterface;
    protected int mMimeType;
    protected AbsIfdEntries mIfdEntries;
    protected HashMap mIfdMap = new HashMap();

    protected ExifDump mExifDump;
    protected ILimitListener mLimitListener;

    public AbsTiffInterface(ExifInterface ei) {
        exifInterface = ei;
        mExifDump = ei.exifDump;
        mLimitListener = ei.mLimitListener;
        mMimeType = exifInterface.getMimeType();
    }

    public void loadAttributes(final ExifInterface.SeekableByteOrderedDataInputStream stream)
            throws IOException {

        // Parse TIFF Headers.
        parseTiffHeaders(stream);
        // Read first image file directory.
        mIfdEntries = new PrimaryIfdEntries(exifInterface);
        mIfdEntries.readImageFileDirectory(stream);
        // Registers the primary directory under "PrimaryIFD"; the loop below adds each
        // sub-directory under its pointer tag's name.
        mIfdMap.put("PrimaryIFD", mIfdEntries);
        for (Object o : sExifPointerTagMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            ExifInterface.ExifTag t = (ExifInterface.ExifTag) entry.getValue();
            if (t == null) {
                break;
            }
            TiffAttribute attribute = mIfdEntries.getAttribute(t.name);
            if (attribute == null) {
                continue;
            }
            // The stored value is the nested directory that the reader attached to the pointer
            // attribute.
            mIfdMap.put(t.name, attribute.ifdEntries);
        }
    }

    private void parseTiffHeaders(ExifInterface.ByteOrderedDataInputStream dataInputStream) throws IOException {
        // Read byte order.
        mByteOrder = ExifInterface.readByteOrder(dataInputStream);
        // Set byte order.
        dataInputStream.setByteOrder(mByteOrder);

        // Check start code; mime types 7 and 10 use their own start codes.
        int startCode = dataInputStream.readUnsignedShort();
        // Start code 42 is required unless the mime type is 7 or 10, which skip the check.
        if (mMimeType != 7
                && mMimeType != 10
                && startCode != 42) {
            throw new IOException("Invalid start code: " + Integer.toHexString(startCode));
        }

        // Read and skip to first offset of IFD structure.
        int offsetToIfd = dataInputStream.readInt();
        // The offset counts from the start of the header, and the code treats the header read so
        // far as 8 bytes. Only the remainder is skipped, so an offset of 20 skips 12 bytes and an
        // offset of 8 skips nothing.
        if (offsetToIfd < 8) {
            throw new IOException("Invalid first Ifd offset: " + offsetToIfd);
        }
        offsetToIfd -= 8;
        if (offsetToIfd > 0) {
            dataInputStream.skipFully(offsetToIfd);
        }
    }

    public TreeMap getAttributes() {
        return mIfdEntries.getAttributes();
    }

    public ExifInterface.ExifAttribute getAttribute(String tag) {
        // Returns null until loadAttributes has run.
        if (mIfdEntries == null) {
            return null;
        }
        TiffAttribute attribute = mIfdEntries.getAttribute(tag);
        if (attribute != null) {
            return attribute;
        }
        for (Object o : sExifPointerTagMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            ExifInterface.ExifTag t = (ExifInterface.ExifTag) entry.getValue();
            if (t == null) {
                continue;
            }
            // Only pointer attributes that carry a parsed directory are searched. The first match
            // in map iteration order is returned.
            TiffAttribute exifAttribute = mIfdEntries.getAttribute(t.name);
            if (exifAttribute != null && exifAttribute.ifdEntries != null) {
                AbsIfdEntries ifdEntries = exifAttribute.ifdEntries;
                attribute = ifdEntries.getAttribute(tag);
                if (attribute != null) {
                    return attribute;
                }
            }

        }
        return null;
    }

    public void setAttribute(String tag, String value) {
        // Writes go only to the primary directory, which may forward the value into a nested one.
        mIfdEntries.setAttribute(tag, value);
    }

}

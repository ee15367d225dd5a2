/*
 * Parses one TIFF image file directory from a seekable stream into a TreeMap of TiffAttribute
 * keyed by tag name, recursing into sub-directories reached through pointer tags. It also lets
 * callers set string values, which are converted into typed attributes. Subclasses supply the tag
 * tables through getReading, getWriting and getExifTag. init must run before reading or setting,
 * because it copies the mime type, byte order, limit listener and tag maps from the ExifInterface.
 * Reading can also write a new mime type back into that ExifInterface.
 */
package com.miui.camerainfra.exif.tiff.base;

import android.util.Log;
import android.util.Pair;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.Rational;
import com.miui.camerainfra.exif.limit.ILimitListener;
import com.miui.camerainfra.exif.tiff.TiffAttribute;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

public abstract class AbsIfdEntries {
    /**
     * Builds a placeholder for a tag absent from the reading map. The name is the hex number, so
     * 0x1234 becomes "TAG 1234", and the entry's own format becomes its primary format.
     */
    private static ExifInterface.ExifTag getNormalTag(int tagNumber, int dataFormat) {
        String name = String.format("TAG %x", tagNumber);
        return new ExifInterface.ExifTag(name, tagNumber, dataFormat);
    }

    private ILimitListener mLimitListener;
    /**
     * Tag number to ExifTag. Unknown tags met while reading are added to the map getReading
     * returned, and added by name to the writing map.
     */
    private HashMap sExifTagMapsForReading;
    private HashMap sExifTagMapsForWriting;
    /**
     * Bytes counted while reading: 2 for the entry count, then 12 per entry plus its byteCount,
     * even when the value fits inline. A sub-directory entry adds 12 plus the nested directory's
     * own total.
     */
    private int totalSize = 0;
    /**
     * Keyed by tag name, so a repeated tag in one directory overwrites the earlier entry. The
     * comparator runs getExifTag() while this field is initialised, which happens before any
     * subclass field is set; getExifTag must therefore not rely on subclass instance state.
     */
    private final TreeMap mAttributes = new TreeMap<>(new ComparatorXmp());
    private int mMimeType = 0;
    private ExifInterface exifInterface;
    /**
     * Byte order taken from the ExifInterface in init. Until then, it's value is BIG_ENDIAN.
     */
    private ByteOrder mExifByteOrder = ByteOrder.BIG_ENDIAN;

    public abstract HashMap getReading();

    public abstract HashMap getWriting();

    public abstract ExifInterface.ExifTag[] getExifTag();

    /**
     * Leaves every field unset; init must be called before readImageFileDirectory or setAttribute.
     * getNextIfdEntries returns objects in this state, which is why the reader calls init on them
     * before recursing.
     */
    public AbsIfdEntries() {

    }

    public AbsIfdEntries(ExifInterface ei) {
        init(ei);
    }

    public void init(ExifInterface ei) {
        exifInterface = ei;
        mMimeType = exifInterface.getMimeType();
        mExifByteOrder = exifInterface.getmExifByteOrder();
        mLimitListener = exifInterface.mLimitListener;
        sExifTagMapsForReading = getReading();
        sExifTagMapsForWriting = getWriting();
    }


    /**
     * Seeds the visited set with this directory's own start, so that a pointer back to it is
     * treated as already read.
     */
    public void readImageFileDirectory(ExifInterface.SeekableByteOrderedDataInputStream dataInputStream) throws IOException {
        Set<Integer> visitedOffsets = new HashSet<>();
        visitedOffsets.add(dataInputStream.position());
        readImageFileDirectory(dataInputStream, visitedOffsets);
    }

    private void readImageFileDirectory(ExifInterface.SeekableByteOrderedDataInputStream dataInputStream,
            Set<Integer> visitedOffsets) throws IOException {
        // The count is read as a signed short, so a raw count of 0x8000 or more comes out
        // negative. Such counts, like zero, return before any entry or the next-directory link is
        // read.
        short numberOfDirectoryEntry = dataInputStream.readShort();
        totalSize += 2;
        if (ExifInterface.DEBUG) {
            Log.d("ExifInterface", "numberOfDirectoryEntry: " + numberOfDirectoryEntry);
        }
        if (numberOfDirectoryEntry <= 0) {
            return;
        }
        // Each entry is 12 bytes: tag number (2), format (2), component count (4), then a 4-byte
        // inline value or offset.
        for (short i = 0; i < numberOfDirectoryEntry; i = (short) (i + 1)) {
            int tagNumber = dataInputStream.readUnsignedShort();
            int dataFormat = dataInputStream.readUnsignedShort();
            int numberOfComponents = dataInputStream.readInt();
            // Next four bytes have "data offset" or the data itself.
            long dataSize = 4L;
            // This is the start of the following entry. Every path seeks back here, because
            // reading an out-of-line value or a sub-directory moves the stream elsewhere.
            long nextEntryOffset = dataInputStream.position() + dataSize;

            // Look up a corresponding ExifTag for the tag number
            ExifInterface.ExifTag tag = (ExifInterface.ExifTag) sExifTagMapsForReading.get(tagNumber);
            if (tag == null) {
                tag = getNormalTag(tagNumber, dataFormat);
                // add Tag
                sExifTagMapsForReading.put(tag.number, tag);
                sExifTagMapsForWriting.put(tag.name, tag);
            }
            if (ExifInterface.DEBUG) {
                Log.d("ExifInterface", String.format("id = %d, tagNumber: %x, tagName: %s, dataFormat: %d, numberOfComponents: %d nextEntry: %d",
                        hashCode(), tagNumber, tag.name, dataFormat, numberOfComponents, nextEntryOffset));
            }

            int bytesOffset;
            long byteCount = 0L;

            boolean isTagDataCorrect = true;
            // Format 0 and any value at or beyond the bytes-per-format table length are invalid;
            // the entry is skipped.
            if (dataFormat > 0 && dataFormat < ExifInterface.IFD_FORMAT_BYTES_PER_FORMAT.length) {
                if (!tag.isFormatCompatible(dataFormat)) {
                    if (ExifInterface.DEBUG) {
                        Log.d("ExifInterface", "Skip the tag entry since data format (" +
                                ExifInterface.IFD_FORMAT_NAMES[dataFormat] + ") is unexpected for tag: " +
                                tag.name);
                    }
                    isTagDataCorrect = false;
                } else {
                    // Undefined format (7) takes the tag's primary format
                    if (dataFormat == 7) {
                        dataFormat = tag.primaryFormat;
                    }

                    // The product is computed in long so that a huge count cannot wrap. A count
                    // whose top bit is set reads as a negative int, which gives a negative
                    // byteCount and is rejected.
                    byteCount = (long) numberOfComponents * ExifInterface.IFD_FORMAT_BYTES_PER_FORMAT[dataFormat];
                    if (byteCount < 0L || byteCount > Integer.MAX_VALUE) {
                        if (ExifInterface.DEBUG) {
                            Log.d("ExifInterface", "Skip the tag entry since the number of components is invalid: " + numberOfComponents);
                        }
                        isTagDataCorrect = false;
                    }
                }

            } else {
                isTagDataCorrect = false;
                if (ExifInterface.DEBUG) {
                    Log.d("ExifInterface", "Skip the tag entry since data format is invalid: " + dataFormat);
                }
            }


            if (!isTagDataCorrect) {
                dataInputStream.seek(nextEntryOffset);
                continue;
            }

            // Pointer tags lead to a sub IFD.
            AbsIfdEntries nextIfdEntries = AbsTiffInterface.getNextIfdEntries(tagNumber);

            boolean nextDirectory = nextIfdEntries != null;

            // Values larger than 4 bytes and sub IFDs are stored at an offset
            if (byteCount > dataSize || nextDirectory) {

                bytesOffset = dataInputStream.readInt();
                if (ExifInterface.DEBUG) {
                    Log.d("ExifInterface", "seek to data offset: " + bytesOffset);
                }

                // Only sub-directory offsets are tracked here. A pointer to an offset already read
                // is skipped, which stops cyclic pointers from recursing forever.
                if (nextDirectory && !visitedOffsets.add(bytesOffset)) {
                    if (ExifInterface.DEBUG) {
                        Log.d("ExifInterface", "Skip the sub IFD already read at offset: " + bytesOffset);
                    }
                    dataInputStream.seek(nextEntryOffset);
                    continue;
                }

                dataInputStream.seek(bytesOffset);
            }
            if (ExifInterface.DEBUG) {
                Log.d("ExifInterface", "nextIfdType: " + nextIfdEntries + " byteCount: " + byteCount);
            }

            if (nextDirectory) {
                nextIfdEntries.init(exifInterface);
                nextIfdEntries.readImageFileDirectory(dataInputStream, visitedOffsets);
                // 存在2个及以上的自定义IfdEntries，需要确定next Entry
                int position = dataInputStream.position();
                TiffAttribute attribute = new TiffAttribute(dataFormat, numberOfComponents, position,
                        new byte[]{0}, nextIfdEntries);
                mAttributes.put(tag.name, attribute);
                totalSize += 12 + nextIfdEntries.totalSize;
                dataInputStream.seek(nextEntryOffset);
            } else {
                totalSize += 12 + (int) byteCount;
                int position = dataInputStream.position();
                // Reads from the current position: either the inline field, not yet consumed, or
                // the offset seeked to above. An inline value shorter than 4 bytes leaves the
                // stream short of nextEntryOffset, which the seek below corrects.
                byte[] bytes = readBytes(dataInputStream, (int) byteCount);
                // save Attribute
                ExifInterface.ExifAttribute attribute = new TiffAttribute(dataFormat, numberOfComponents, position, bytes);
                mAttributes.put(tag.name, attribute);
                // A DNGVersion entry sets mime type 3, both locally and on the ExifInterface. A
                // later Make/Model containing PENTAX, or Compression 65535, overrides it with 8,
                // because entries are handled in stream order.
                if ("DNGVersion".equals(tag.name)) {
                    mMimeType = 3;
                    exifInterface.setMimeType(mMimeType);
                }

                boolean isPentaxMaker = ("Make".equals(tag.name)
                        || "Model".equals(tag.name))
                        && attribute.getStringValue(mExifByteOrder).contains("PENTAX");
                boolean isCompress = "Compression".equals(tag.name)
                        && attribute.getIntValue(mExifByteOrder) == 65535;
                if (isPentaxMaker || isCompress) {
                    mMimeType = 8;
                    exifInterface.setMimeType(mMimeType);
                }
                // Seek to next tag offset
                if (dataInputStream.position() != nextEntryOffset) {
                    dataInputStream.seek(nextEntryOffset);
                }
            }
        }


        // Consumes the 4-byte link to the next directory so that the stream ends past this one;
        // the value is only logged.
        int nextIfdOffset = dataInputStream.readInt();
        if (ExifInterface.DEBUG) {
            Log.d("ExifInterface", String.format("nextIfdOffset: %d", nextIfdOffset));
        }
    }

    /**
     * Copies the value in chunks of up to 8192 bytes, so a large declared count hits end of stream
     * with an EOFException instead of needing one buffer of that size first. For example, 100000
     * bytes take 13 reads: 12 full chunks (98304 bytes) plus 1696.
     */
    private static byte[] readBytes(ExifInterface.SeekableByteOrderedDataInputStream dataInputStream,
            int byteCount) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(byteCount, 8192));
        byte[] buffer = new byte[8192];
        int remaining = byteCount;
        while (remaining > 0) {
            int read = dataInputStream.read(buffer, 0, Math.min(remaining, buffer.length));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    public int size() {
        // 6 is the 2-byte count plus the 4-byte next-directory link, and each entry takes 12
        // bytes. Values over 4 bytes, including a nested directory's size, are added on top. Three
        // entries with one 10-byte string give 6 + 36 + 10 = 52.
        int size = 6 + mAttributes.size() * 12;
        for (Map.Entry entry : (Set<Map.Entry>) mAttributes.entrySet()) {
            // The cast holds as long as every stored value is a TiffAttribute, which both the
            // reader and setAttributes ensure.
            TiffAttribute attribute = (TiffAttribute) entry.getValue();
            int attributeSize = attribute.size();
            if (attributeSize > 4) {
                size += attributeSize;
            }
        }
        return size;
    }

    public void setAttribute(String tag, String value) {
        if (tag == null) {
            throw new NullPointerException("tag shouldn't be null");
        }
        // A null value skips the length check and removes the tag later in setAttributes. For a
        // non-null value, the listener sees its ASCII byte length; if it refuses, the value is
        // dropped with only a debug log.
        byte[] ifdLength = value == null ? new byte[0] : value.getBytes(ExifInterface.ASCII);
        if (value == null || mLimitListener.checkIfdLength(tag, ifdLength.length)) {
            // Convert number formats for TAG_DATETIME(_ORIGINAL, _DIGITIZED) if needed
            if ("DateTime".equals(tag)
                    || "DateTimeOriginal".equals(tag)
                    || "DateTimeDigitized".equals(tag)) {
                if (value != null) {
                    boolean shouldCheckForPattern1 =
                            ExifInterface.DATETIME_PRIMARY_FORMAT_PATTERN.matcher(value).find();
                    boolean shouldCheckForPattern2 =
                            ExifInterface.DATETIME_SECONDARY_FORMAT_PATTERN.matcher(value).find();
                    // A date value is accepted only when it is exactly 19 characters and matches
                    // one of the two patterns. When the secondary pattern matches, dashes become
                    // colons before storing.
                    if (value.length() != 19 || (!shouldCheckForPattern1 && !shouldCheckForPattern2)) {
                        Log.w("ExifInterface", "Invalid value for " + tag + " : " + value);
                        return;
                    }
                    if (shouldCheckForPattern2) {
                        value = value.replaceAll("-", ":");
                    }
                }
            }

            // TAG_ISO_SPEED_RATINGS is stored as TAG_PHOTOGRAPHIC_SENSITIVITY
            if ("ISOSpeedRatings".equals(tag)) {
                if (ExifInterface.DEBUG) {
                    Log.d("ExifInterface", "setAttribute: Replacing TAG_ISO_SPEED_RATINGS with " +
                            "TAG_PHOTOGRAPHIC_SENSITIVITY.");
                }
                // The rename happens after the length check, so the listener was called with the
                // caller's tag name.
                tag = "PhotographicSensitivity";
            }

            // Convert one value to rational values for backward compatibility
            if (value != null && ExifInterface.sTagSetForCompatibility.contains(tag)) {
                if (tag.equals("GPSTimeStamp")) {
                    // This is to handle non-standard input data.

                    Matcher m = ExifInterface.GPS_TIMESTAMP_PATTERN.matcher(value);
                    if (!m.find()) {
                        Log.w("ExifInterface", "Invalid value for " + tag + " : " + value);
                    } else {
                        // The three captured integer groups become rationals over 1, so groups 12,
                        // 5 and 30 give "12/1,5/1,30/1". If the pattern fails, the value passes on
                        // unchanged.
                        value = Integer.parseInt(m.group(1)) + "/1," + Integer.parseInt(m.group(2))
                                + "/1," + Integer.parseInt(m.group(3)) + "/1";
                    }
                } else {
                    try {
                        double doubleValue = Double.parseDouble(value);
                        // A decimal becomes a rational string. A non-numeric value is only logged
                        // and passes on unchanged, so setAttributes may still reject it.
                        value = new Rational(doubleValue).toString();
                    } catch (NumberFormatException e) {
                        Log.w("ExifInterface", "Invalid value for " + tag + " : " + value);
                    }
                }
            }
            setAttributes(tag, value, mAttributes);
            // if sub attr exist, set attr to sub directory
            TiffAttribute attribute = (TiffAttribute) mAttributes.get(tag);
            if (attribute != null && attribute.ifdEntries != null) {
                AbsIfdEntries ifdEntries = attribute.ifdEntries;
                // The nested map is filled using this object's writing map and byte order, not the
                // nested directory's own.
                setAttributes(tag, value, ifdEntries.mAttributes);
            }
        } else if (ExifInterface.DEBUG) {
            Log.d("ExifInterface", "setAttribute overrun IFD length tag = " + tag);
        }


    }

    private void setAttributes(String tag, String value, TreeMap attributes) {
        // Tags missing from the writing map are ignored silently. This includes placeholder "TAG
        // xxxx" names only if reading had registered them.
        ExifInterface.ExifTag exifTag = (ExifInterface.ExifTag) sExifTagMapsForWriting.get(tag);
        if (exifTag == null) {
            return;
        }

        if (value == null) {
            attributes.remove(tag);
            return;
        }

        // The format is chosen in this order: the tag's primary format if the guess matches it;
        // else the secondary format if it exists and matches; else the primary format anyway when
        // it is byte, undefined or string. Otherwise the value is dropped.
        Pair<Integer, Integer> guess = ExifInterface.guessDataFormat(value);

        // Handle corresponding format for inputted value
        int dataFormat = exifTag.primaryFormat;
        if (exifTag.primaryFormat == guess.first || exifTag.primaryFormat == guess.second) {
            dataFormat = exifTag.primaryFormat;
        } else if (exifTag.secondaryFormat != -1 && (exifTag.secondaryFormat == guess.first ||
                exifTag.secondaryFormat == guess.second)) {
            dataFormat = exifTag.secondaryFormat;
        } else if (dataFormat == 1 || dataFormat == 7 || dataFormat == 2) {
            // Byte, undefined and string formats take any value
            dataFormat = exifTag.primaryFormat;
        } else {
            if (ExifInterface.DEBUG) {
                Log.d("ExifInterface", "Given tag (" + tag
                        + ") value didn't match with one of expected "
                        + "formats: " + ExifInterface.IFD_FORMAT_NAMES[exifTag.primaryFormat]
                        + (exifTag.secondaryFormat == -1 ? "" : ", "
                        + ExifInterface.IFD_FORMAT_NAMES[exifTag.secondaryFormat]) + " (guess: "
                        + ExifInterface.IFD_FORMAT_NAMES[guess.first] + (guess.second == -1 ? "" : ", "
                        + ExifInterface.IFD_FORMAT_NAMES[guess.second]) + ")");
            }
            return;
        }
        switch (dataFormat) {
            case 1: { // byte
                attributes.put(tag, new TiffAttribute(ExifInterface.ExifAttribute.createByte(value)));
                break;
            }
            case 7: // undefined
            case 2: { // string
                attributes.put(tag, new TiffAttribute(ExifInterface.ExifAttribute.createString(value)));
                break;
            }
            case 3: { // unsigned short
                // Splitting with limit -1 keeps trailing empty pieces. "1,2," therefore yields an
                // empty third element, and Integer.parseInt throws a NumberFormatException, which
                // is not caught here.
                final String[] values = value.split(",", -1);
                final int[] intArray = new int[values.length];
                for (int i = 0; i < values.length; ++i) {
                    intArray[i] = Integer.parseInt(values[i]);
                }
                attributes.put(tag, new TiffAttribute(ExifInterface.ExifAttribute.createUShort(intArray, mExifByteOrder)));
                break;
            }
            case 9: { // signed long
                final String[] values = value.split(",", -1);
                final int[] intArray = new int[values.length];
                for (int i = 0; i < values.length; ++i) {
                    intArray[i] = Integer.parseInt(values[i]);
                }
                attributes.put(tag, new TiffAttribute(ExifInterface.ExifAttribute.createSLong(intArray, mExifByteOrder)));
                break;
            }
            case 4: { // unsigned long
                final String[] values = value.split(",", -1);
                final long[] longArray = new long[values.length];
                for (int i = 0; i < values.length; ++i) {
                    longArray[i] = Long.parseLong(values[i]);
                }
                attributes.put(tag, new TiffAttribute(ExifInterface.ExifAttribute.createULong(longArray, mExifByteOrder)));
                break;
            }
            case 5: { // unsigned rational
                final String[] values = value.split(",", -1);
                final Rational[] rationalArray = new Rational[values.length];
                for (int i = 0; i < values.length; ++i) {
                    final String[] numbers = values[i].split("/", -1);
                    // Each side is parsed as a double and then truncated to long, so "2.7/1" is
                    // stored as 2/1.
                    rationalArray[i] = new Rational((long) Double.parseDouble(numbers[0]),
                            (long) Double.parseDouble(numbers[1]));
                }
                attributes.put(
                        tag, new TiffAttribute(ExifInterface.ExifAttribute.createURational(rationalArray, mExifByteOrder)));
                break;
            }
            case 10: { // signed rational
                final String[] values = value.split(",", -1);
                final Rational[] rationalArray = new Rational[values.length];
                for (int i = 0; i < values.length; ++i) {
                    final String[] numbers = values[i].split("/", -1);
                    rationalArray[i] = new Rational((long) Double.parseDouble(numbers[0]),
                            (long) Double.parseDouble(numbers[1]));
                }
                attributes.put(
                        tag, new TiffAttribute(ExifInterface.ExifAttribute.createSRational(rationalArray, mExifByteOrder)));
                break;
            }
            case 12: { // double
                final String[] values = value.split(",", -1);
                final double[] doubleArray = new double[values.length];
                for (int i = 0; i < values.length; ++i) {
                    doubleArray[i] = Double.parseDouble(values[i]);
                }
                attributes.put(tag, new TiffAttribute(ExifInterface.ExifAttribute.createDouble(doubleArray, mExifByteOrder)));
                break;
            }
            // Formats with no case above are dropped with a debug log.
            default:
                if (ExifInterface.DEBUG) {
                    Log.d("ExifInterface", "Data format isn't one of expected formats: " + dataFormat);
                }
        }
    }

    /**
     * Returns the backing map itself, so callers' changes alter this directory.
     */
    public TreeMap getAttributes() {
        return mAttributes;
    }

    public TiffAttribute getAttribute(String tag) {
        return (TiffAttribute) mAttributes.get(tag);
    }

    /**
     * Orders keys by their index in getExifTag(). Known names come before unknown ones, and
     * unknown names are sorted alphabetically: with tags [A, B], the keys Z, B, C, A sort as A, B,
     * C, Z.
     */
    private class ComparatorXmp implements Comparator {
        private HashMap order = new HashMap();

        public ComparatorXmp() {
            ExifInterface.ExifTag[] exifTags;
            int i;
            exifTags = getExifTag();
            for (i = 0; i < exifTags.length; ++i) {
                order.put(exifTags[i].name, i);
            }
        }

        public int compare(Object a, Object b) {
            return compare((String) a, (String) b);
        }

        public int compare(String a, String b) {
            if (a.equals(b)) {
                return 0;
            }
            Integer xi = (Integer) order.get(a);
            Integer yi = (Integer) order.get(b);
            if (xi == null || yi == null) {
                if (xi != null) {
                    return -1;
                }
                if (yi != null) {
                    return 1;
                }
                return a.compareTo(b);
            }

            // Both indices are non-negative array positions, so the difference cannot overflow.
            return xi.intValue() - yi.intValue();
        }

    }
}

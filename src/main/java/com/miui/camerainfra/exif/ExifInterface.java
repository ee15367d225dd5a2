/*
 * Parses a JPEG's segments up to the scan, turning the EXIF APP1 into five per-IFD attribute maps
 * (primary, Exif, GPS, interoperability, thumbnail), keeping the XMP APP1 and handing other APPn
 * segments and the scan position to IdentifierInfo; a file starting with a TIFF byte-order mark
 * goes to a DngInterface instead. Callers read and change values as text or raw bytes, converted
 * through the static tag tables and guessDataFormat. writeExifSegment lays the maps out again as
 * TIFF data, recomputing the IFD pointers and thumbnail offset, then appends XMP and identifier
 * segments; saveJpegAttributes wraps it to rewrite a whole JPEG. The nested stream classes track
 * byte positions and byte order for reading and writing.
 */
package com.miui.camerainfra.exif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.miui.camerainfra.exif.debug.ExifDump;
import com.miui.camerainfra.exif.identifier.CloudWaterIdentifier;
import com.miui.camerainfra.exif.identifier.IdentifierInfo;
import com.miui.camerainfra.exif.identifier.XiaomiIdentifier;
import com.miui.camerainfra.exif.identifier.mpf.MPFIdentifier;
import com.miui.camerainfra.exif.limit.ExifLimitListener;
import com.miui.camerainfra.exif.limit.ILimitListener;
import com.miui.camerainfra.exif.tiff.base.AbsTiffInterface;
import com.miui.camerainfra.exif.tiff.dng.DngInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the EXIF (TIFF IFDs, thumbnail, maker note), the XMP packet and the other APPn segments of
 * a JPEG, and writes them back into a JPEG through {@link ExifOutputStream} or
 * {@link #saveJpegAttributes}.
 */
public class ExifInterface {
    private static final String TAG = "ExifInterface";
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    public static final Charset ASCII = StandardCharsets.US_ASCII;
    public static final byte[] IDENTIFIER_XMP_APP1 = "http://ns.adobe.com/xap/1.0/\0".getBytes(ASCII);
    private static final byte[] IDENTIFIER_EXIF_APP1 = "Exif\0\0".getBytes(ASCII);
    private static final byte[] IDENTIFIER_ICC_APP2 = "ICC_PROFILE\0".getBytes(ASCII);
    private static final byte[] EXIF_ASCII_PREFIX = {0x41, 0x53, 0x43, 0x49, 0x49, 0x0, 0x0, 0x0};
    /**
     * Indexed by TIFF field type code, so index 0 is unused and, for example, code 5 names
     * URATIONAL; the tag tables below give their formats as these codes.
     */
    public static final String[] IFD_FORMAT_NAMES = {"", "BYTE", "STRING", "USHORT", "ULONG",
            "URATIONAL", "SBYTE", "UNDEFINED", "SSHORT", "SLONG", "SRATIONAL", "SINGLE", "DOUBLE", "IFD"};
    /**
     * Bytes per component for the same codes; a value's size is this times its count, e.g. three
     * URATIONALs take 3 × 8 = 24 bytes.
     */
    public static final int[] IFD_FORMAT_BYTES_PER_FORMAT = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 1};
    /**
     * setAttribute accepts either date form and stores the colon one; parseDateTime picks its
     * pattern from the same two shapes.
     */
    public static final Pattern DATETIME_PRIMARY_FORMAT_PATTERN =
            Pattern.compile("^(\\d{4}):(\\d{2}):(\\d{2})\\s(\\d{2}):(\\d{2}):(\\d{2})$");
    public static final Pattern DATETIME_SECONDARY_FORMAT_PATTERN =
            Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})\\s(\\d{2}):(\\d{2}):(\\d{2})$");
    public static final Pattern GPS_TIMESTAMP_PATTERN = Pattern.compile("^(\\d{2}):(\\d{2}):(\\d{2})$");
    /**
     * Tags that getAttribute returns as a plain number (or HH:mm:ss for GPSTimeStamp) and that
     * setAttribute turns back into rationals, instead of the raw comma-separated form.
     */
    public static final HashSet<String> sTagSetForCompatibility = new HashSet<>(Arrays.asList(
            "FNumber", "DigitalZoomRatio", "ExposureTime", "SubjectDistance", "GPSTimeStamp"));

    /**
     * Indices into mAttributes, EXIF_TAGS and both per-IFD tag maps; the order of EXIF_TAGS has to
     * stay in step with these values.
     */
    private static final int IFD_TYPE_PRIMARY = 0;
    private static final int IFD_TYPE_EXIF = 1;
    private static final int IFD_TYPE_GPS = 2;
    private static final int IFD_TYPE_INTEROPERABILITY = 3;
    private static final int IFD_TYPE_THUMBNAIL = 4;
    /**
     * Indexed by IFD type: the pointer tag that leads to that IFD; the primary IFD has none, and
     * the thumbnail IFD is reached through the primary's next-IFD link instead.
     */
    private static final String[] POINTER_TAG_NAMES = {null, "ExifIFDPointer", "GPSInfoIFDPointer",
            "InteroperabilityIFDPointer"};

    /**
     * The tags this code adds to the Exif IFD. waterMark and waterMarkTime carry the numbers of
     * WaterMarkConstants, XiaomiProduct the one of IFDTAG; the others have numbers of their own.
     */
    public static final ExifTag[] IFD_XIAOMI_TAGS = {
            new ExifTag("waterMark", 0x8892, 7),
            new ExifTag("waterMarkTime", 0x8893, 7),
            new ExifTag("XiaomiComment", 0x8894, 2),
            new ExifTag("docPhoto", 0x8895, 7),
            new ExifTag("motionPhoto", 0x8896, 4),
            new ExifTag("AiCompositionInfo", 0x8897, 2),
            new ExifTag("XiaomiAuxiliaryInfo", 0x8898, 2),
            new ExifTag("algorithmComment", 0x8899, 2),
            new ExifTag("depthMapBlurLevel", 0x889A, 4),
            new ExifTag("depthMapVersion", 0x889B, 4),
            new ExifTag("focusPoint", 0x889C, 2),
            new ExifTag("aiType", 0x889D, 4),
            new ExifTag("portraitLightingPattern", 0x889E, 4),
            new ExifTag("frontMirror", 0x889F, 4),
            new ExifTag("mtType", 0x88A0, 4),
            new ExifTag("XiaomiProduct", 0x9A00, 2)
    };

    /**
     * Primary IFD tags with name, number and primary (plus optional secondary) format code; an
     * entry whose number is missing here is skipped when read, and a name missing from every table
     * can't be set.
     */
    private static final ExifTag[] IFD_TIFF_TAGS = {
            new ExifTag("NewSubfileType", 254, 4),
            new ExifTag("SubfileType", 255, 4),
            new ExifTag("ImageWidth", 256, 3, 4),
            new ExifTag("ImageLength", 257, 3, 4),
            new ExifTag("BitsPerSample", 258, 3),
            new ExifTag("Compression", 259, 3),
            new ExifTag("PhotometricInterpretation", 262, 3),
            new ExifTag("ImageDescription", 270, 2),
            new ExifTag("Make", 271, 2),
            new ExifTag("Model", 272, 2),
            new ExifTag("StripOffsets", 273, 3, 4),
            new ExifTag("Orientation", 274, 3),
            new ExifTag("SamplesPerPixel", 277, 3),
            new ExifTag("RowsPerStrip", 278, 3, 4),
            new ExifTag("StripByteCounts", 279, 3, 4),
            new ExifTag("XResolution", 282, 5),
            new ExifTag("YResolution", 283, 5),
            new ExifTag("PlanarConfiguration", 284, 3),
            new ExifTag("ResolutionUnit", 296, 3),
            new ExifTag("TransferFunction", 301, 3),
            new ExifTag("Software", 305, 2),
            new ExifTag("DateTime", 306, 2),
            new ExifTag("Artist", 315, 2),
            new ExifTag("WhitePoint", 318, 5),
            new ExifTag("PrimaryChromaticities", 319, 5),
            new ExifTag("SubIFDPointer", 330, 4),
            new ExifTag("JPEGInterchangeFormat", 513, 4),
            new ExifTag("JPEGInterchangeFormatLength", 514, 4),
            new ExifTag("YCbCrCoefficients", 529, 5),
            new ExifTag("YCbCrSubSampling", 530, 3),
            new ExifTag("YCbCrPositioning", 531, 3),
            new ExifTag("ReferenceBlackWhite", 532, 5),
            new ExifTag("Copyright", 33432, 2),
            new ExifTag("ExifIFDPointer", 34665, 4),
            new ExifTag("GPSInfoIFDPointer", 34853, 4),
            new ExifTag("SensorTopBorder", 4, 4),
            new ExifTag("SensorLeftBorder", 5, 4),
            new ExifTag("SensorBottomBorder", 6, 4),
            new ExifTag("SensorRightBorder", 7, 4),
            new ExifTag("ISO", 23, 3),
            new ExifTag("JpgFromRaw", 46, 7),
            new ExifTag("Xmp", 700, 1)
    };
    /**
     * The Exif IFD table is the standard Exif tags followed by IFD_XIAOMI_TAGS, joined by concat.
     */
    public static final ExifTag[] IFD_EXIF_TAGS = concat(new ExifTag[] {
            new ExifTag("ExposureTime", 33434, 5),
            new ExifTag("FNumber", 33437, 5),
            new ExifTag("ExposureProgram", 34850, 3),
            new ExifTag("SpectralSensitivity", 34852, 2),
            new ExifTag("PhotographicSensitivity", 34855, 3),
            new ExifTag("OECF", 34856, 7),
            new ExifTag("SensitivityType", 34864, 3),
            new ExifTag("StandardOutputSensitivity", 34865, 4),
            new ExifTag("RecommendedExposureIndex", 34866, 4),
            new ExifTag("ISOSpeed", 34867, 4),
            new ExifTag("ISOSpeedLatitudeyyy", 34868, 4),
            new ExifTag("ISOSpeedLatitudezzz", 34869, 4),
            new ExifTag("ExifVersion", 36864, 2),
            new ExifTag("DateTimeOriginal", 36867, 2),
            new ExifTag("DateTimeDigitized", 36868, 2),
            new ExifTag("OffsetTime", 36880, 2),
            new ExifTag("OffsetTimeOriginal", 36881, 2),
            new ExifTag("OffsetTimeDigitized", 36882, 2),
            new ExifTag("ComponentsConfiguration", 37121, 7),
            new ExifTag("CompressedBitsPerPixel", 37122, 5),
            new ExifTag("ShutterSpeedValue", 37377, 10),
            new ExifTag("ApertureValue", 37378, 5),
            new ExifTag("BrightnessValue", 37379, 10),
            new ExifTag("ExposureBiasValue", 37380, 10),
            new ExifTag("MaxApertureValue", 37381, 5),
            new ExifTag("SubjectDistance", 37382, 5),
            new ExifTag("MeteringMode", 37383, 3),
            new ExifTag("LightSource", 37384, 3),
            new ExifTag("Flash", 37385, 3),
            new ExifTag("FocalLength", 37386, 5),
            new ExifTag("SubjectArea", 37396, 3),
            new ExifTag("MakerNote", 37500, 7),
            new ExifTag("UserComment", 37510, 7),
            new ExifTag("SubSecTime", 37520, 2),
            new ExifTag("SubSecTimeOriginal", 37521, 2),
            new ExifTag("SubSecTimeDigitized", 37522, 2),
            new ExifTag("FlashpixVersion", 40960, 7),
            new ExifTag("ColorSpace", 40961, 3),
            new ExifTag("PixelXDimension", 40962, 3, 4),
            new ExifTag("PixelYDimension", 40963, 3, 4),
            new ExifTag("RelatedSoundFile", 40964, 2),
            new ExifTag("InteroperabilityIFDPointer", 40965, 4),
            new ExifTag("FlashEnergy", 41483, 5),
            new ExifTag("SpatialFrequencyResponse", 41484, 7),
            new ExifTag("FocalPlaneXResolution", 41486, 5),
            new ExifTag("FocalPlaneYResolution", 41487, 5),
            new ExifTag("FocalPlaneResolutionUnit", 41488, 3),
            new ExifTag("SubjectLocation", 41492, 3),
            new ExifTag("ExposureIndex", 41493, 5),
            new ExifTag("SensingMethod", 41495, 3),
            new ExifTag("FileSource", 41728, 7),
            new ExifTag("SceneType", 41729, 7),
            new ExifTag("CFAPattern", 41730, 7),
            new ExifTag("CustomRendered", 41985, 3),
            new ExifTag("ExposureMode", 41986, 3),
            new ExifTag("WhiteBalance", 41987, 3),
            new ExifTag("DigitalZoomRatio", 41988, 5),
            new ExifTag("FocalLengthIn35mmFilm", 41989, 3),
            new ExifTag("SceneCaptureType", 41990, 3),
            new ExifTag("GainControl", 41991, 3),
            new ExifTag("Contrast", 41992, 3),
            new ExifTag("Saturation", 41993, 3),
            new ExifTag("Sharpness", 41994, 3),
            new ExifTag("DeviceSettingDescription", 41995, 7),
            new ExifTag("SubjectDistanceRange", 41996, 3),
            new ExifTag("ImageUniqueID", 42016, 2),
            new ExifTag("CameraOwnerName", 42032, 2),
            new ExifTag("BodySerialNumber", 42033, 2),
            new ExifTag("LensSpecification", 42034, 5),
            new ExifTag("LensMake", 42035, 2),
            new ExifTag("LensModel", 42036, 2),
            new ExifTag("Gamma", 42240, 5),
            new ExifTag("DNGVersion", 50706, 1),
            new ExifTag("DefaultCropSize", 50720, 3, 4)
    }, IFD_XIAOMI_TAGS);
    /**
     * GPSLatitude and GPSLongitude also accept SRATIONAL as a secondary format; the other GPS tags
     * have a single format.
     */
    private static final ExifTag[] IFD_GPS_TAGS = {
            new ExifTag("GPSVersionID", 0, 1),
            new ExifTag("GPSLatitudeRef", 1, 2),
            new ExifTag("GPSLatitude", 2, 5, 10),
            new ExifTag("GPSLongitudeRef", 3, 2),
            new ExifTag("GPSLongitude", 4, 5, 10),
            new ExifTag("GPSAltitudeRef", 5, 1),
            new ExifTag("GPSAltitude", 6, 5),
            new ExifTag("GPSTimeStamp", 7, 5),
            new ExifTag("GPSSatellites", 8, 2),
            new ExifTag("GPSStatus", 9, 2),
            new ExifTag("GPSMeasureMode", 10, 2),
            new ExifTag("GPSDOP", 11, 5),
            new ExifTag("GPSSpeedRef", 12, 2),
            new ExifTag("GPSSpeed", 13, 5),
            new ExifTag("GPSTrackRef", 14, 2),
            new ExifTag("GPSTrack", 15, 5),
            new ExifTag("GPSImgDirectionRef", 16, 2),
            new ExifTag("GPSImgDirection", 17, 5),
            new ExifTag("GPSMapDatum", 18, 2),
            new ExifTag("GPSDestLatitudeRef", 19, 2),
            new ExifTag("GPSDestLatitude", 20, 5),
            new ExifTag("GPSDestLongitudeRef", 21, 2),
            new ExifTag("GPSDestLongitude", 22, 5),
            new ExifTag("GPSDestBearingRef", 23, 2),
            new ExifTag("GPSDestBearing", 24, 5),
            new ExifTag("GPSDestDistanceRef", 25, 2),
            new ExifTag("GPSDestDistance", 26, 5),
            new ExifTag("GPSProcessingMethod", 27, 7),
            new ExifTag("GPSAreaInformation", 28, 7),
            new ExifTag("GPSDateStamp", 29, 2),
            new ExifTag("GPSDifferential", 30, 3),
            new ExifTag("GPSHPositioningError", 31, 5)
    };
    private static final ExifTag[] IFD_INTEROPERABILITY_TAGS = {
            new ExifTag("InteroperabilityIndex", 1, 2)
    };
    /**
     * Mostly the primary's tags, but width, length and orientation carry Thumbnail names, so
     * setAttribute("ImageWidth") touches only the primary IFD while shared names such as Make land
     * in both.
     */
    private static final ExifTag[] IFD_THUMBNAIL_TAGS = {
            new ExifTag("NewSubfileType", 254, 4),
            new ExifTag("SubfileType", 255, 4),
            new ExifTag("ThumbnailImageWidth", 256, 3, 4),
            new ExifTag("ThumbnailImageLength", 257, 3, 4),
            new ExifTag("BitsPerSample", 258, 3),
            new ExifTag("Compression", 259, 3),
            new ExifTag("PhotometricInterpretation", 262, 3),
            new ExifTag("ImageDescription", 270, 2),
            new ExifTag("Make", 271, 2),
            new ExifTag("Model", 272, 2),
            new ExifTag("StripOffsets", 273, 3, 4),
            new ExifTag("ThumbnailOrientation", 274, 3),
            new ExifTag("SamplesPerPixel", 277, 3),
            new ExifTag("RowsPerStrip", 278, 3, 4),
            new ExifTag("StripByteCounts", 279, 3, 4),
            new ExifTag("XResolution", 282, 5),
            new ExifTag("YResolution", 283, 5),
            new ExifTag("PlanarConfiguration", 284, 3),
            new ExifTag("ResolutionUnit", 296, 3),
            new ExifTag("TransferFunction", 301, 3),
            new ExifTag("Software", 305, 2),
            new ExifTag("DateTime", 306, 2),
            new ExifTag("Artist", 315, 2),
            new ExifTag("WhitePoint", 318, 5),
            new ExifTag("PrimaryChromaticities", 319, 5),
            new ExifTag("SubIFDPointer", 330, 4),
            new ExifTag("JPEGInterchangeFormat", 513, 4),
            new ExifTag("JPEGInterchangeFormatLength", 514, 4),
            new ExifTag("YCbCrCoefficients", 529, 5),
            new ExifTag("YCbCrSubSampling", 530, 3),
            new ExifTag("YCbCrPositioning", 531, 3),
            new ExifTag("ReferenceBlackWhite", 532, 5),
            new ExifTag("Copyright", 33432, 2),
            new ExifTag("ExifIFDPointer", 34665, 4),
            new ExifTag("GPSInfoIFDPointer", 34853, 4),
            new ExifTag("DNGVersion", 50706, 1),
            new ExifTag("DefaultCropSize", 50720, 3, 4)
    };
    /**
     * Entries with these numbers hold offsets, not values: reading consumes them without storing,
     * and writing strips all of them and adds back only the Exif, GPS and interoperability
     * pointers it recomputes.
     */
    public static final ExifTag[] EXIF_POINTER_TAGS = {
            new ExifTag("SubIFDPointer", 330, 4),
            new ExifTag("ExifIFDPointer", 34665, 4),
            new ExifTag("GPSInfoIFDPointer", 34853, 4),
            new ExifTag("InteroperabilityIFDPointer", 40965, 4),
            new ExifTag("CameraSettingsIFDPointer", 8224, 1),
            new ExifTag("ImageProcessingIFDPointer", 8256, 1)
    };

    public static final ExifTag[][] EXIF_TAGS = {IFD_TIFF_TAGS, IFD_EXIF_TAGS, IFD_GPS_TAGS,
            IFD_INTEROPERABILITY_TAGS, IFD_THUMBNAIL_TAGS};
    /**
     * Per IFD: tag number to tag for parsing, and tag name to tag for the setters and for writing
     * entries back out.
     */
    private static final HashMap<Integer, ExifTag>[] sExifTagMapsForReading = new HashMap[EXIF_TAGS.length];
    private static final HashMap<String, ExifTag>[] sExifTagMapsForWriting = new HashMap[EXIF_TAGS.length];
    /**
     * Pointer number to the IFD type it leads to; SubIFD and the other EXIF_POINTER_TAGS are
     * absent, so the IFDs they point at are never parsed.
     */
    private static final HashMap<Integer, Integer> sExifPointerTagMap = new HashMap<>();

    static {
        for (int i = 0; i < EXIF_TAGS.length; i++) {
            sExifTagMapsForReading[i] = new HashMap<>();
            sExifTagMapsForWriting[i] = new HashMap<>();
            for (ExifTag tag : EXIF_TAGS[i]) {
                sExifTagMapsForReading[i].put(tag.number, tag);
                sExifTagMapsForWriting[i].put(tag.name, tag);
            }
        }
        // Entries 1 to 3 of EXIF_POINTER_TAGS are the Exif, GPS and interoperability pointers, so
        // reordering that array changes which IFDs get followed.
        sExifPointerTagMap.put(EXIF_POINTER_TAGS[1].number, IFD_TYPE_EXIF);
        sExifPointerTagMap.put(EXIF_POINTER_TAGS[2].number, IFD_TYPE_GPS);
        sExifPointerTagMap.put(EXIF_POINTER_TAGS[3].number, IFD_TYPE_INTEROPERABILITY);
    }

    /**
     * One map per IFD type keyed by tag name, the same name the write maps use to find the tag
     * number again when saving.
     */
    private final HashMap<String, ExifAttribute>[] mAttributes = new HashMap[EXIF_TAGS.length];
    /**
     * Taken from the TIFF header on load; every ExifAttribute's bytes are encoded in this order,
     * and attributes created later use it too.
     */
    private ByteOrder mExifByteOrder = ByteOrder.BIG_ENDIAN;
    private int mMimeType;
    /**
     * Raw thumbnail JPEG as cut from the EXIF segment or given to setThumbnailBytes; mHasThumbnail
     * decides whether IFD1 is written.
     */
    private byte[] mThumbnailBytes;
    private boolean mHasThumbnail;
    /**
     * True when XMP came from its own APP1; writeExifSegment then keeps it out of the TIFF data
     * and writes it as a separate APP1 again.
     */
    private boolean mXmpIsFromSeparateMarker;
    /**
     * ICC profile to write as an APP2; while null, saveJpegAttributes keeps the source JPEG's own
     * ICC segment.
     */
    private byte[] mIccData;
    /**
     * Set only for input that starts with a TIFF byte-order mark; getExifAttribute falls back to
     * it after the maps.
     */
    private AbsTiffInterface mTiffInterface;
    /**
     * Holds the APPn segments that aren't EXIF or XMP, plus the MPF identifier and scan position;
     * its segments are written after the EXIF data.
     */
    private IdentifierInfo mIdentifierInfo;
    public ILimitListener mLimitListener = new ExifLimitListener();
    public ExifDump exifDump = ExifHelper.createExifDump();
    /**
     * When true, saveJpegAttributes drops the source's MPF APP2 and writes the stored MPF segment
     * just before the scan.
     */
    public boolean updateMPF;

    public ExifInterface() {
        for (int i = 0; i < mAttributes.length; i++) {
            mAttributes[i] = new HashMap<>();
        }
        // The identifier info shares mLimitListener, which the field initializer has already
        // assigned when this runs.
        mIdentifierInfo = new IdentifierInfo(mLimitListener);
    }

    public ExifInterface(String filename) throws IOException {
        this();
        try (InputStream in = new FileInputStream(filename)) {
            loadAttributes(in);
        }
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        this();
        if (inputStream == null) {
            throw new NullPointerException("inputStream cannot be null");
        }
        loadAttributes(inputStream);
    }

    private void loadAttributes(InputStream inputStream) throws IOException {
        ByteOrderedDataInputStream in = new ByteOrderedDataInputStream(inputStream, ByteOrder.BIG_ENDIAN);
        // The first two bytes decide the format: a JPEG SOI, or a TIFF byte-order mark "II" or
        // "MM".
        short start = in.readShort();
        if (start == (short) 0xFFD8) {
            mMimeType = 4;
            getJpegAttributes(in);
        } else if (start == 0x4949 || start == 0x4D4D) {
            // The TIFF path needs random access, so the whole remainder is read into memory and
            // the two consumed bytes are put back; both bytes of a byte-order mark are equal, so
            // (byte) start restores each, e.g. 0x4D4D gives 0x4D, 0x4D.
            byte[] rest = in.readAllBytes();
            byte[] tiff = new byte[rest.length + 2];
            tiff[0] = tiff[1] = (byte) start;
            System.arraycopy(rest, 0, tiff, 2, rest.length);
            mExifByteOrder = start == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            mTiffInterface = new DngInterface(this);
            mTiffInterface.loadAttributes(new SeekableByteOrderedDataInputStream(tiff));
        } else {
            // Any other start leaves every map empty without throwing.
            Log.w(TAG, "Unsupported image format");
        }
        // Runs for every format, the unsupported case included.
        exifDump.doInit(this);
    }

    private void getJpegAttributes(ByteOrderedDataInputStream in) throws IOException {
        while (true) {
            // Any byte other than 0xFF where a marker should begin ends the parse with an
            // IOException.
            if (in.readByte() != (byte) 0xFF) {
                throw new IOException("Invalid marker");
            }
            int marker = in.readByte() & 0xFF;
            // position() - 2 is the file offset of the SOS marker's 0xFF, because SOI and every
            // earlier segment have been counted by the stream.
            if (marker == 0xDA) {
                mIdentifierInfo.mpfIdentifier.setSosPosition(in.position() - 2);
            }
            // Stops at the scan or at EOI, so the compressed image data is never read.
            if (marker == 0xDA || marker == 0xD9) {
                return;
            }
            // File offset of this segment's 0xFF, used below to locate payloads.
            int segmentStart = in.position() - 2;
            // The stored length counts its own two bytes, so a stored 2 means an empty body and
            // anything below 2 is rejected.
            int length = in.readUnsignedShort() - 2;
            if (length < 0) {
                throw new IOException("Invalid length");
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            if (marker == 0xE1 && ExifInterfaceUtils.startsWith(bytes, IDENTIFIER_EXIF_APP1)) {
                // Strips the 6-byte "Exif\0\0" so the TIFF offsets inside are relative to index 0
                // of the array passed on.
                readExifSegment(Arrays.copyOfRange(bytes, IDENTIFIER_EXIF_APP1.length, length));
            } else if (marker == 0xE1 && ExifInterfaceUtils.startsWith(bytes, IDENTIFIER_XMP_APP1)) {
                byte[] xmp = Arrays.copyOfRange(bytes, IDENTIFIER_XMP_APP1.length, length);
                // The file offset of the XMP payload skips the 2-byte marker, the 2-byte length
                // and the 29-byte identifier; e.g. a segment at offset 2 has its XMP at 2 + 4 + 29
                // = 35.
                mAttributes[IFD_TYPE_PRIMARY].put("Xmp",
                        new ExifAttribute(1, xmp.length, segmentStart + 4 + IDENTIFIER_XMP_APP1.length, xmp));
                mXmpIsFromSeparateMarker = true;
            } else if (marker >= 0xE1 && marker <= 0xEF) {
                mIdentifierInfo.extraIdentifier(bytes, segmentStart);
            } else if (JpegHeader.isSofMarker((short) (0xFF00 | marker)) && length >= 5) {
                ByteBuffer sof = ByteBuffer.wrap(bytes);
                mAttributes[IFD_TYPE_PRIMARY].put("ImageLength",
                        ExifAttribute.createULong(new long[]{sof.getShort(1) & 0xFFFF}, mExifByteOrder));
                mAttributes[IFD_TYPE_PRIMARY].put("ImageWidth",
                        ExifAttribute.createULong(new long[]{sof.getShort(3) & 0xFFFF}, mExifByteOrder));
            }
        }
    }

    private void readExifSegment(byte[] data) throws IOException {
        SeekableByteOrderedDataInputStream in = new SeekableByteOrderedDataInputStream(data);
        mExifByteOrder = readByteOrder(in);
        in.setByteOrder(mExifByteOrder);
        // 42 is the TIFF magic number, read in the byte order just found.
        if (in.readUnsignedShort() != 42) {
            throw new IOException("Invalid start code");
        }
        int firstIfdOffset = in.readInt();
        // 8 is the smallest usable offset, because the header itself fills bytes 0 to 7.
        if (firstIfdOffset < 8 || firstIfdOffset >= data.length) {
            throw new IOException("Invalid first Ifd offset: " + firstIfdOffset);
        }
        in.seek(firstIfdOffset);
        // visited is shared by the whole recursion, so each IFD offset is parsed at most once and
        // pointer cycles end.
        readImageFileDirectory(in, IFD_TYPE_PRIMARY, new HashSet<>(), data.length);
        // IFD1's JPEGInterchangeFormat and JPEGInterchangeFormatLength locate the thumbnail as
        // offsets from the TIFF header; e.g. offset 500 and length 8000 copy data[500, 8500) when
        // the segment is that long, and out-of-range values leave no thumbnail.
        ExifAttribute offset = mAttributes[IFD_TYPE_THUMBNAIL].get("JPEGInterchangeFormat");
        ExifAttribute length = mAttributes[IFD_TYPE_THUMBNAIL].get("JPEGInterchangeFormatLength");
        if (offset != null && length != null) {
            int start = offset.getIntValue(mExifByteOrder);
            int end = start + length.getIntValue(mExifByteOrder);
            if (start > 0 && end > start && end <= data.length) {
                mThumbnailBytes = Arrays.copyOfRange(data, start, end);
                mHasThumbnail = true;
            }
        }
    }

    /**
     * Reads one IFD at the current position into mAttributes[ifdType], recursing into sub-IFDs
     * through pointer entries and, from the primary IFD, into IFD1 through the next-IFD link.
     * length bounds every offset and byte count, and an entry that fails a check is skipped rather
     * than failing the read.
     */
    private void readImageFileDirectory(SeekableByteOrderedDataInputStream in, int ifdType,
            Set<Integer> visited, int length) throws IOException {
        visited.add(in.position());
        // Read as signed, so a count above 32767 comes out negative and no entries are read.
        short count = in.readShort();
        for (int i = 0; i < count; i++) {
            int tagNumber = in.readUnsignedShort();
            int dataFormat = in.readUnsignedShort();
            int numberOfComponents = in.readInt();
            // Each entry is 12 bytes (2 tag, 2 format, 4 count, 4 value or offset), and every path
            // below ends by seeking to the next one.
            long nextEntryOffset = in.position() + 4L;
            ExifTag tag = sExifTagMapsForReading[ifdType].get(tagNumber);
            long byteCount = -1;
            // An unknown tag number, a format code outside the table or a format the tag doesn't
            // accept leaves byteCount at -1 and the entry is skipped.
            if (tag != null && dataFormat > 0 && dataFormat < IFD_FORMAT_BYTES_PER_FORMAT.length
                    && tag.isFormatCompatible(dataFormat)) {
                // UNDEFINED data is sized and stored with the tag's primary format, e.g. an
                // UNDEFINED entry for a ULONG tag becomes ULONG at 4 bytes per component.
                if (dataFormat == 7) {
                    dataFormat = tag.primaryFormat;
                }
                // The long multiplication keeps a huge component count from overflowing before the
                // bound check.
                byteCount = (long) numberOfComponents * IFD_FORMAT_BYTES_PER_FORMAT[dataFormat];
            }
            if (byteCount < 0 || byteCount > length) {
                in.seek(nextEntryOffset);
                continue;
            }
            Integer nextIfdType = sExifPointerTagMap.get(tagNumber);
            // Pointer entries are never stored as attributes; only the Exif, GPS and
            // interoperability pointers are followed, and only to an unvisited offset inside the
            // data. Because the tag check above runs first, a pointer must also be in this IFD's
            // table to be followed.
            if (nextIfdType != null || isPointerTag(tagNumber)) {
                long offset = in.readInt() & 0xFFFFFFFFL;
                if (nextIfdType != null && offset > 0 && offset < length && !visited.contains((int) offset)) {
                    in.seek(offset);
                    readImageFileDirectory(in, nextIfdType, visited, length);
                }
                // Returns to the next entry even after recursing, because reading the sub-IFD
                // moved the stream.
                in.seek(nextEntryOffset);
                continue;
            }
            int valueOffset = in.position();
            // Values of up to 4 bytes sit inside the entry; larger ones live at an offset from the
            // TIFF header, which valueOffset then records.
            if (byteCount > 4) {
                valueOffset = in.readInt();
                // valueOffset + byteCount is computed as a long, so the bound check holds even for
                // offsets near Integer.MAX_VALUE.
                if (valueOffset < 0 || valueOffset + byteCount > length) {
                    in.seek(nextEntryOffset);
                    continue;
                }
                in.seek(valueOffset);
            }
            byte[] bytes = new byte[(int) byteCount];
            in.readFully(bytes);
            // A later entry with the same name replaces an earlier one in the same IFD.
            mAttributes[ifdType].put(tag.name, new ExifAttribute(dataFormat, numberOfComponents, valueOffset, bytes));
            in.seek(nextEntryOffset);
        }
        // Only the primary IFD follows its next-IFD link, and the IFD found there is read as the
        // thumbnail; any link after IFD1 is not followed.
        if (ifdType == IFD_TYPE_PRIMARY && in.position() + 4 <= length) {
            int next = in.readInt();
            if (next >= 8 && next < length && !visited.contains(next)) {
                in.seek(next);
                readImageFileDirectory(in, IFD_TYPE_THUMBNAIL, visited, length);
            }
        }
    }

    /**
     * Linear scan of the six pointer numbers; it also matches pointers that aren't followed, so
     * their offsets are skipped instead of stored.
     */
    private static boolean isPointerTag(int tagNumber) {
        for (ExifTag tag : EXIF_POINTER_TAGS) {
            if (tag.number == tagNumber) {
                return true;
            }
        }
        return false;
    }

    public int getMimeType() {
        return mMimeType;
    }

    public void setMimeType(int mimeType) {
        mMimeType = mimeType;
    }

    public ByteOrder getmExifByteOrder() {
        return mExifByteOrder;
    }

    /**
     * Returns the live maps, not copies; changes made through them are what writeExifSegment
     * saves.
     */
    public HashMap<String, ExifAttribute>[] getAttributes() {
        return mAttributes;
    }

    /**
     * ISOSpeedRatings is looked up as PhotographicSensitivity. IFDs are searched in type order, so
     * a name in both the primary IFD and IFD1 (such as Make) returns the primary's value; the TIFF
     * reader is asked only when no map has the name.
     */
    private ExifAttribute getExifAttribute(String tag) {
        if ("ISOSpeedRatings".equals(tag)) {
            tag = "PhotographicSensitivity";
        }
        for (HashMap<String, ExifAttribute> attributes : mAttributes) {
            ExifAttribute attribute = attributes.get(tag);
            if (attribute != null) {
                return attribute;
            }
        }
        return mTiffInterface != null ? mTiffInterface.getAttribute(tag) : null;
    }

    public String getAttribute(String tag) {
        if (tag == null) {
            throw new NullPointerException("tag shouldn't be null");
        }
        ExifAttribute attribute = getExifAttribute(tag);
        if (attribute == null) {
            // When no IFD has the tag, the lookup falls through to the XiaomiIdentifier stored in
            // the identifier map.
            return ((XiaomiIdentifier) mIdentifierInfo.map.get(XiaomiIdentifier.class)).getAttribute(tag);
        }
        // Tags outside the compatibility set come back in stored form: text, or array elements
        // joined by commas.
        if (!sTagSetForCompatibility.contains(tag)) {
            return attribute.getStringValue(mExifByteOrder);
        }
        // GPSTimeStamp needs exactly three rationals; each one's calculate() result is cast to int
        // and padded to two digits, giving HH:mm:ss.
        if (tag.equals("GPSTimeStamp")) {
            Object value = attribute.getValue(mExifByteOrder);
            if (!(value instanceof Rational[]) || ((Rational[]) value).length != 3) {
                return null;
            }
            Rational[] array = (Rational[]) value;
            return String.format(Locale.US, "%02d:%02d:%02d", (int) array[0].calculate(),
                    (int) array[1].calculate(), (int) array[2].calculate());
        }
        // The other compatibility tags return their first component as a double in text; a value
        // with no numeric reading gives null.
        try {
            return Double.toString(attribute.getDoubleValue(mExifByteOrder));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Gives the first integer component or the parsed text; rationals and doubles have no int form
     * and give defaultValue, e.g. a URATIONAL ExposureTime does.
     */
    public int getAttributeInt(String tag, int defaultValue) {
        ExifAttribute attribute = getExifAttribute(tag);
        if (attribute == null) {
            return defaultValue;
        }
        try {
            return attribute.getIntValue(mExifByteOrder);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The raw encoded bytes in the stored byte order, without decoding.
     */
    public byte[] getAttributeBytes(String tag) {
        ExifAttribute attribute = getExifAttribute(tag);
        return attribute != null ? attribute.bytes : null;
    }

    /**
     * Sets the value in every IFD whose table names the tag; a null value removes it. Values
     * refused by the limit listener are dropped.
     */
    public void setAttribute(String tag, String value) {
        if (tag == null) {
            throw new NullPointerException("tag shouldn't be null");
        }
        // The limit listener sees the ASCII length of the text before any conversion and can veto
        // the whole change.
        if (value != null && !mLimitListener.checkIfdLength(tag, value.getBytes(ASCII).length)) {
            return;
        }
        // Date tags must be exactly 19 characters matching one of the two patterns; the dashed
        // form is stored with colons, so "yyyy-MM-dd HH:mm:ss" becomes "yyyy:MM:dd HH:mm:ss".
        if (value != null && ("DateTime".equals(tag) || "DateTimeOriginal".equals(tag)
                || "DateTimeDigitized".equals(tag))) {
            boolean primary = DATETIME_PRIMARY_FORMAT_PATTERN.matcher(value).find();
            boolean secondary = DATETIME_SECONDARY_FORMAT_PATTERN.matcher(value).find();
            if (value.length() != 19 || (!primary && !secondary)) {
                Log.w(TAG, "Invalid value for " + tag + " : " + value);
                return;
            }
            if (secondary) {
                value = value.replaceAll("-", ":");
            }
        }
        if ("ISOSpeedRatings".equals(tag)) {
            tag = "PhotographicSensitivity";
        }
        if (value != null && sTagSetForCompatibility.contains(tag)) {
            if (tag.equals("GPSTimeStamp")) {
                // GPSTimeStamp text becomes three whole rationals, e.g. "07:05:09" is stored as
                // "7/1,5/1,9/1".
                Matcher m = GPS_TIMESTAMP_PATTERN.matcher(value);
                if (!m.find()) {
                    Log.w(TAG, "Invalid value for " + tag + " : " + value);
                    return;
                }
                value = Integer.parseInt(m.group(1)) + "/1," + Integer.parseInt(m.group(2)) + "/1,"
                        + Integer.parseInt(m.group(3)) + "/1";
            } else {
                try {
                    // Other compatibility tags take a decimal and store it through Rational's
                    // double constructor and toString.
                    value = new Rational(Double.parseDouble(value)).toString();
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Invalid value for " + tag + " : " + value);
                    return;
                }
            }
        }
        for (int i = 0; i < EXIF_TAGS.length; i++) {
            ExifTag exifTag = sExifTagMapsForWriting[i].get(tag);
            // IFD1 entries change only while a thumbnail exists.
            if (exifTag == null || (i == IFD_TYPE_THUMBNAIL && !mHasThumbnail)) {
                continue;
            }
            if (value == null) {
                mAttributes[i].remove(tag);
                continue;
            }
            // A value that fits none of the tag's formats gives null and leaves that IFD's current
            // value in place.
            ExifAttribute attribute = createAttribute(exifTag, value);
            if (attribute != null) {
                mAttributes[i].put(tag, attribute);
            }
        }
    }

    /**
     * Uses the tag's primary format if guessDataFormat allows it, then its secondary, then accepts
     * any text for BYTE, STRING and UNDEFINED tags, and encodes the comma-separated components in
     * that format. E.g. ImageWidth (USHORT, else ULONG) with "640" guesses (3, 4) and becomes
     * USHORT, while "70000" guesses (4, -1) and becomes ULONG.
     */
    private ExifAttribute createAttribute(ExifTag exifTag, String value) {
        Pair<Integer, Integer> guess = guessDataFormat(value);
        int format;
        if (exifTag.primaryFormat == guess.first || exifTag.primaryFormat == guess.second) {
            format = exifTag.primaryFormat;
        } else if (exifTag.secondaryFormat != -1 && (exifTag.secondaryFormat == guess.first
                || exifTag.secondaryFormat == guess.second)) {
            format = exifTag.secondaryFormat;
        } else if (exifTag.primaryFormat == 1 || exifTag.primaryFormat == 7 || exifTag.primaryFormat == 2) {
            format = exifTag.primaryFormat;
        } else {
            Log.w(TAG, "Given tag (" + exifTag.name + ") value didn't match with one of expected formats");
            return null;
        }
        // The -1 limit keeps empty trailing parts, so the part count matches the number of commas
        // plus one.
        String[] values = value.split(",", -1);
        switch (format) {
            case 1:
                // A lone "0" or "1" becomes that number; any other text becomes its ASCII bytes.
                return ExifAttribute.createByte(value);
            case 2:
            case 7:
                // UNDEFINED tags set from text are stored as STRING (format 2) with the NUL
                // terminator.
                return ExifAttribute.createString(value);
            case 3:
            case 9: {
                int[] ints = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    ints[i] = Integer.parseInt(values[i]);
                }
                return format == 3 ? ExifAttribute.createUShort(ints, mExifByteOrder)
                        : ExifAttribute.createSLong(ints, mExifByteOrder);
            }
            case 4: {
                long[] longs = new long[values.length];
                for (int i = 0; i < values.length; i++) {
                    longs[i] = Long.parseLong(values[i]);
                }
                return ExifAttribute.createULong(longs, mExifByteOrder);
            }
            case 5:
            case 10: {
                Rational[] rationals = new Rational[values.length];
                for (int i = 0; i < values.length; i++) {
                    String[] numbers = values[i].split("/", -1);
                    // Each component is numerator/denominator; both parts are parsed as doubles
                    // and truncated, e.g. "2.9/1" becomes 2/1.
                    rationals[i] = new Rational((long) Double.parseDouble(numbers[0]),
                            (long) Double.parseDouble(numbers[1]));
                }
                return format == 5 ? ExifAttribute.createURational(rationals, mExifByteOrder)
                        : ExifAttribute.createSRational(rationals, mExifByteOrder);
            }
            case 12: {
                double[] doubles = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    doubles[i] = Double.parseDouble(values[i]);
                }
                return ExifAttribute.createDouble(doubles, mExifByteOrder);
            }
            // Format codes without an encoder here give null, so the setter stores nothing.
            default:
                return null;
        }
    }

    /**
     * Stores raw bytes under the tag in every IFD whose table names it; null removes it.
     */
    public void setAttributeBytes(String tag, byte[] bytes) {
        for (int i = 0; i < EXIF_TAGS.length; i++) {
            ExifTag exifTag = sExifTagMapsForWriting[i].get(tag);
            if (exifTag == null || (i == IFD_TYPE_THUMBNAIL && !mHasThumbnail)) {
                continue;
            }
            if (bytes == null) {
                mAttributes[i].remove(tag);
            } else {
                // Tags whose primary format has 1-byte components keep it; wider ones are stored
                // as UNDEFINED with the count equal to the byte length, e.g. 10 bytes for a ULONG
                // tag give UNDEFINED with count 10. No limit check is made on this path.
                int format = IFD_FORMAT_BYTES_PER_FORMAT[exifTag.primaryFormat] == 1 ? exifTag.primaryFormat : 7;
                mAttributes[i].put(tag, new ExifAttribute(format, bytes.length, bytes));
            }
        }
    }

    /**
     * Returns the one or two format codes a text value could be encoded as, -1 marking no second
     * choice; STRING (2) means no numeric reading fits.
     */
    public static Pair<Integer, Integer> guessDataFormat(String entryValue) {
        // For a list only candidates shared by every component survive; e.g. "1,70000" starts as
        // (3, 4), "70000" gives (4, -1), USHORT drops and the result is (4, -1). A component
        // sharing none makes the whole list text.
        if (entryValue.contains(",")) {
            String[] entryValues = entryValue.split(",", -1);
            Pair<Integer, Integer> dataFormat = guessDataFormat(entryValues[0]);
            // A first component that is text makes the whole list text at once.
            if (dataFormat.first == 2) {
                return dataFormat;
            }
            for (int i = 1; i < entryValues.length; ++i) {
                Pair<Integer, Integer> guess = guessDataFormat(entryValues[i]);
                int first = -1;
                int second = -1;
                if (guess.first.equals(dataFormat.first) || guess.second.equals(dataFormat.first)) {
                    first = dataFormat.first;
                }
                if (dataFormat.second != -1 && (guess.first.equals(dataFormat.second)
                        || guess.second.equals(dataFormat.second))) {
                    second = dataFormat.second;
                }
                if (first == -1 && second == -1) {
                    return new Pair<>(2, -1);
                }
                // When both candidates survive the pair stays as it was; otherwise the survivor
                // moves to first place with -1 second.
                dataFormat = first == -1 ? new Pair<>(second, -1)
                        : second == -1 ? new Pair<>(first, -1) : dataFormat;
            }
            return dataFormat;
        }
        if (entryValue.contains("/")) {
            String[] rationalNumber = entryValue.split("/", -1);
            if (rationalNumber.length == 2) {
                try {
                    long numerator = (long) Double.parseDouble(rationalNumber[0]);
                    long denominator = (long) Double.parseDouble(rationalNumber[1]);
                    // A negative part allows only SRATIONAL, a part above Integer.MAX_VALUE only
                    // URATIONAL, and anything else either, SRATIONAL first; e.g. "1/2" gives (10,
                    // 5).
                    if (numerator < 0L || denominator < 0L) {
                        return new Pair<>(10, -1);
                    }
                    if (numerator > Integer.MAX_VALUE || denominator > Integer.MAX_VALUE) {
                        return new Pair<>(5, -1);
                    }
                    return new Pair<>(10, 5);
                } catch (NumberFormatException e) {
                    // Not a rational: taken as a string below.
                }
            }
            // A slash with other than two parts, or parts that aren't numbers, is text.
            return new Pair<>(2, -1);
        }
        try {
            long longValue = Long.parseLong(entryValue);
            // 0 to 65535 fits USHORT or ULONG, negatives only SLONG, larger values only ULONG;
            // e.g. "-3" gives (9, -1) and "70000" gives (4, -1).
            if (longValue >= 0 && longValue <= 65535) {
                return new Pair<>(3, 4);
            }
            return new Pair<>(longValue < 0 ? 9 : 4, -1);
        } catch (NumberFormatException e) {
            // Not an integer: try a double.
        }
        // Decimals and integers too long for a long come out as DOUBLE, everything else as text;
        // e.g. "1.5" gives (12, -1).
        try {
            Double.parseDouble(entryValue);
            return new Pair<>(12, -1);
        } catch (NumberFormatException e) {
            return new Pair<>(2, -1);
        }
    }

    /**
     * The mark reads the same in either byte order, so the stream's current order doesn't matter:
     * "II" means little-endian, "MM" big-endian.
     */
    public static ByteOrder readByteOrder(ByteOrderedDataInputStream dataInputStream) throws IOException {
        short byteOrder = dataInputStream.readShort();
        if (byteOrder == 0x4949) {
            return ByteOrder.LITTLE_ENDIAN;
        } else if (byteOrder == 0x4D4D) {
            return ByteOrder.BIG_ENDIAN;
        }
        throw new IOException("Invalid byte order: " + Integer.toHexString(byteOrder));
    }

    /**
     * Copies the attributes, byte order, thumbnail and the APPn segment contents of another
     * instance.
     */
    public void copyAttributes(ExifInterface src) {
        for (int i = 0; i < mAttributes.length; i++) {
            // New maps, but the ExifAttribute objects and their byte arrays are shared with src.
            mAttributes[i] = new HashMap<>(src.mAttributes[i]);
        }
        mExifByteOrder = src.mExifByteOrder;
        // The thumbnail array is shared by reference too.
        mThumbnailBytes = src.mThumbnailBytes;
        mHasThumbnail = src.mHasThumbnail;
        mXmpIsFromSeparateMarker = src.mXmpIsFromSeparateMarker;
        // Each identifier entry is copied under its class key; the MPF identifier object below is
        // shared with src.
        for (Object clazz : src.mIdentifierInfo.map.keySet()) {
            mIdentifierInfo.put((Class) clazz, src.mIdentifierInfo.get((Class) clazz));
        }
        // mMimeType, mIccData, the TIFF reader and updateMPF keep this instance's values.
        mIdentifierInfo.mpfIdentifier = src.mIdentifierInfo.mpfIdentifier;
    }

    /**
     * Degrees for latitude and longitude from the four GPS tags; null when any tag is missing or
     * the text can't be parsed.
     */
    public double[] getLatLong() {
        String latitude = getAttribute("GPSLatitude");
        String latitudeRef = getAttribute("GPSLatitudeRef");
        String longitude = getAttribute("GPSLongitude");
        String longitudeRef = getAttribute("GPSLongitudeRef");
        if (latitude != null && latitudeRef != null && longitude != null && longitudeRef != null) {
            try {
                return new double[]{toDegrees(latitude, latitudeRef), toDegrees(longitude, longitudeRef)};
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, "Latitude/longitude values are not parsable. " + latitude + ", " + longitude);
            }
        }
        return null;
    }

    /**
     * Each further component is divided by another factor of 60, e.g. "40/1,26/1,46/1" gives 40 +
     * 26/60 + 46/3600 ≈ 40.4461. A part without a slash throws ArrayIndexOutOfBoundsException, and
     * bad numbers throw NumberFormatException; getLatLong catches both.
     */
    private static double toDegrees(String rationalString, String ref) {
        String[] parts = rationalString.split(",", -1);
        double result = 0;
        double divisor = 1;
        for (String part : parts) {
            String[] rational = part.split("/", -1);
            result += Double.parseDouble(rational[0].trim()) / Double.parseDouble(rational[1].trim()) / divisor;
            divisor *= 60;
        }
        if (ref.equals("S") || ref.equals("W")) {
            return -result;
        } else if (ref.equals("N") || ref.equals("E")) {
            return result;
        }
        // Any reference other than N, S, E or W throws, which getLatLong turns into null.
        throw new IllegalArgumentException("Invalid reference " + ref);
    }

    /**
     * DateTime with SubSecTime, in the zone of OffsetTime when given, else the local zone; null
     * when absent or unparsable.
     */
    public Long getDateTime() {
        return parseDateTime(getAttribute("DateTime"), getAttribute("SubSecTime"), getAttribute("OffsetTime"));
    }

    /**
     * The GPS date and the HH:mm:ss text getAttribute makes for GPSTimeStamp join into the
     * 19-character form, read as UTC.
     */
    public Long getGpsDateTime() {
        String date = getAttribute("GPSDateStamp");
        String time = getAttribute("GPSTimeStamp");
        if (date == null || time == null) {
            return null;
        }
        return parseDateTime(date + ' ' + time, null, "+00:00");
    }

    /**
     * Milliseconds since the epoch, or null for text that isn't 19 characters long or doesn't
     * parse.
     */
    private static Long parseDateTime(String dateTime, String subSec, String offset) {
        if (dateTime == null || dateTime.length() != 19) {
            return null;
        }
        // The character at index 4 picks the pattern: a dash means "yyyy-MM-dd", anything else the
        // colon form.
        SimpleDateFormat format = new SimpleDateFormat(
                dateTime.charAt(4) == '-' ? "yyyy-MM-dd HH:mm:ss" : "yyyy:MM:dd HH:mm:ss", Locale.US);
        // Only a "+hh:mm" or "-hh:mm" offset is applied; any other offset leaves the formatter in
        // the default time zone.
        boolean hasOffset = offset != null && offset.length() == 6 && offset.charAt(3) == ':'
                && (offset.charAt(0) == '+' || offset.charAt(0) == '-');
        if (hasOffset) {
            format.setTimeZone(TimeZone.getTimeZone("GMT" + offset));
        }
        // The ParsePosition form of parse returns null on bad text instead of throwing.
        Date date = format.parse(dateTime, new ParsePosition(0));
        if (date == null) {
            return null;
        }
        long millis = date.getTime();
        if (subSec != null) {
            try {
                // Only the first three digits count, scaled to milliseconds: "5" adds 500, "12"
                // adds 120, "1234" adds 123; non-numeric sub-seconds add nothing.
                int length = Math.min(subSec.length(), 3);
                long sub = Long.parseLong(subSec.substring(0, length));
                for (int i = length; i < 3; i++) {
                    sub *= 10;
                }
                millis += sub;
            } catch (NumberFormatException e) {
                // Sub-seconds are optional.
            }
        }
        return millis;
    }

    public boolean hasThumbnail() {
        return mHasThumbnail;
    }

    /**
     * Returns the bytes even when mHasThumbnail is false; getThumbnailBytes checks the flag.
     */
    public byte[] getThumbnail() {
        return mThumbnailBytes;
    }

    public byte[] getThumbnailBytes() {
        return mHasThumbnail ? mThumbnailBytes : null;
    }

    /**
     * A JPEG thumbnail to write into IFD1; null removes the thumbnail and IFD1.
     */
    public void setThumbnailBytes(byte[] thumbnail) {
        mThumbnailBytes = thumbnail;
        mHasThumbnail = thumbnail != null;
        if (thumbnail == null) {
            mAttributes[IFD_TYPE_THUMBNAIL].clear();
        } else {
            // Compression is set to 6 in the thumbnail IFD; the offset and length tags are added
            // at write time.
            mAttributes[IFD_TYPE_THUMBNAIL].put("Compression", ExifAttribute.createUShort(new int[]{6}, mExifByteOrder));
        }
    }

    /**
     * Null when there is no thumbnail or BitmapFactory can't decode the bytes.
     */
    public Bitmap getThumbnailBitmap() {
        byte[] thumbnail = getThumbnailBytes();
        return thumbnail == null ? null : BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
    }

    /**
     * Wraps the MakerNote tag's raw bytes; null when the tag is absent.
     */
    public XiaomiMakerNote getXiaomiMakerNote() {
        byte[] makerNote = getAttributeBytes("MakerNote");
        return makerNote == null ? null : new XiaomiMakerNote(makerNote);
    }

    /**
     * Null removes the MakerNote; otherwise the bytes go through setAttributeBytes, which keeps
     * its UNDEFINED format.
     */
    public void setXiaomiMakerNote(XiaomiMakerNote makerNote) {
        setAttributeBytes("MakerNote", makerNote == null ? null : makerNote.getBytes());
    }

    /**
     * The XMP packet of the photo, or null when it has none or it can't be parsed.
     */
    public XMPMeta getXMPMeta() {
        // Finds XMP whether it came from tag 700 or from its own APP1, because both are stored
        // under "Xmp".
        byte[] xmp = getAttributeBytes("Xmp");
        if (xmp == null) {
            return null;
        }
        try {
            return XMPMetaFactory.parseFromBuffer(xmp);
        } catch (XMPException e) {
            Log.w(TAG, "Invalid XMP packet", e);
            return null;
        }
    }

    public byte[] getCloudData() {
        return mIdentifierInfo.get(CloudWaterIdentifier.class);
    }

    /**
     * Used by saveJpegAttributes and as the default for getExifWriterStream.
     */
    public void setIccData(byte[] iccData) {
        mIccData = iccData;
    }

    public ExifOutputStream getExifWriterStream(OutputStream outputStream) {
        return getExifWriterStream(outputStream, mIccData);
    }

    /**
     * The stream gets this instance and the given ICC data, which may differ from mIccData.
     */
    public ExifOutputStream getExifWriterStream(OutputStream outputStream, byte[] iccData) {
        ExifOutputStream stream = new ExifOutputStream(outputStream, this);
        stream.setIccData(iccData);
        return stream;
    }

    /**
     * Copies a JPEG to out with this EXIF, XMP and ICC data in place of its own. With updateMPF
     * the MPF segment read with the attributes (its offsets moved to the SOS when read) replaces
     * the JPEG's own, just before the scan.
     */
    public void saveJpegAttributes(InputStream jpeg, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(jpeg);
        // All headers are built in memory and reach out only after every source segment up to the
        // scan has been read.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteOrderedDataOutputStream headerOut = new ByteOrderedDataOutputStream(header, ByteOrder.BIG_ENDIAN);
        if (in.readShort() != (short) 0xFFD8) {
            throw new IOException("Invalid marker");
        }
        headerOut.writeShort((short) 0xFFD8);
        // writeExifSegment supplies the APP1 length and everything after it, followed by a
        // separate XMP APP1 and the identifier segments.
        headerOut.writeShort((short) 0xFFE1);
        writeExifSegment(headerOut);
        if (mIccData != null) {
            headerOut.writeShort((short) 0xFFE2);
            // The APP2 length counts its own 2 bytes, the 12-byte identifier and the two bytes
            // written next, plus the profile.
            headerOut.writeUnsignedShort(mIccData.length + IDENTIFIER_ICC_APP2.length + 4);
            headerOut.write(IDENTIFIER_ICC_APP2);
            headerOut.writeShort((short) 0x0101);
            headerOut.write(mIccData);
        }
        MPFIdentifier mpf = mIdentifierInfo.mpfIdentifier;
        while (true) {
            short marker = in.readShort();
            // The stored MPF segment goes right before SOS or EOI, after every kept header
            // segment.
            if (marker == (short) 0xFFDA || marker == (short) 0xFFD9) {
                if (updateMPF && mpf.isValidData()) {
                    mpf.write(headerOut);
                }
                headerOut.writeShort(marker);
                break;
            }
            int length = in.readUnsignedShort();
            byte[] bytes = new byte[length - 2];
            in.readFully(bytes);
            // Source segments replaced by this instance's data are dropped: every EXIF or XMP
            // APP1, an ICC APP2 only when ICC data is set, an MPF APP2 only with updateMPF. All
            // other segments are copied unchanged with their original length.
            boolean replaced = marker == (short) 0xFFE1 && (ExifInterfaceUtils.startsWith(bytes, IDENTIFIER_EXIF_APP1)
                    || ExifInterfaceUtils.startsWith(bytes, IDENTIFIER_XMP_APP1))
                    || marker == (short) 0xFFE2 && (mIccData != null && ExifInterfaceUtils.startsWith(bytes, IDENTIFIER_ICC_APP2)
                    || updateMPF && ExifInterfaceUtils.startsWith(bytes, mpf.getIdentifier()));
            if (!replaced) {
                headerOut.writeShort(marker);
                headerOut.writeUnsignedShort(length);
                headerOut.write(bytes);
            }
        }
        out.write(header.toByteArray());
        // After the SOS or EOI marker, the rest of the source from the scan onward is copied byte
        // for byte.
        in.transferTo(out);
        out.flush();
    }

    /**
     * Writes the APP1 body that follows the marker: length, "Exif\0\0", the TIFF header, the IFDs
     * and the thumbnail. For a JPEG, a separate XMP APP1 and the APPn segments follow.
     */
    public void writeExifSegment(ByteOrderedDataOutputStream out) throws IOException {
        exifDump.doCheck(this);
        // XMP from its own APP1 is kept out of IFD0 so it isn't written inside the TIFF data, and
        // is put back below.
        ExifAttribute xmp = mXmpIsFromSeparateMarker ? mAttributes[IFD_TYPE_PRIMARY].remove("Xmp") : null;
        // Old pointer and thumbnail offset entries are dropped from every IFD, because their
        // values depend on the new layout.
        for (HashMap<String, ExifAttribute> attributes : mAttributes) {
            for (ExifTag tag : EXIF_POINTER_TAGS) {
                attributes.remove(tag.name);
            }
            attributes.remove("JPEGInterchangeFormat");
            attributes.remove("JPEGInterchangeFormatLength");
        }
        // A placeholder of the same 4-byte size as the real value reserves the entry, so the
        // layout pass counts it.
        ExifAttribute zero = ExifAttribute.createULong(new long[]{0}, mExifByteOrder);
        // Walks from interoperability down so an Exif IFD that holds only the interoperability
        // pointer is already non-empty when its own pointer is decided.
        for (int i = IFD_TYPE_INTEROPERABILITY; i >= IFD_TYPE_EXIF; i--) {
            if (!mAttributes[i].isEmpty()) {
                mAttributes[i == IFD_TYPE_INTEROPERABILITY ? IFD_TYPE_EXIF : IFD_TYPE_PRIMARY].put(POINTER_TAG_NAMES[i], zero);
            }
        }
        if (mHasThumbnail) {
            mAttributes[IFD_TYPE_THUMBNAIL].put("JPEGInterchangeFormat", zero);
            mAttributes[IFD_TYPE_THUMBNAIL].put("JPEGInterchangeFormatLength",
                    ExifAttribute.createULong(new long[]{mThumbnailBytes.length}, mExifByteOrder));
        }
        // Layout pass: position is the next free offset from the TIFF header, starting after its 8
        // bytes; each written IFD takes 2 + 12 per entry + 4, plus every value over 4 bytes. E.g.
        // three entries with one 20-byte string take 2 + 36 + 4 + 20 = 62 bytes, so the next IFD
        // starts at 70.
        int[] ifdOffsets = new int[EXIF_TAGS.length];
        int position = 8;
        for (int i = 0; i < EXIF_TAGS.length; i++) {
            // IFD0 is written even when empty; the other IFDs only when they hold entries.
            if (i == IFD_TYPE_PRIMARY || !mAttributes[i].isEmpty()) {
                ifdOffsets[i] = position;
                position += 2 + mAttributes[i].size() * 12 + 4;
                for (ExifAttribute attribute : mAttributes[i].values()) {
                    position += attribute.size() > 4 ? attribute.size() : 0;
                }
            }
        }
        // The thumbnail follows the last IFD; its real offset replaces the placeholder without
        // changing any size.
        if (mHasThumbnail) {
            mAttributes[IFD_TYPE_THUMBNAIL].put("JPEGInterchangeFormat",
                    ExifAttribute.createULong(new long[]{position}, mExifByteOrder));
            position += mThumbnailBytes.length;
        }
        // Real offsets replace the placeholders: the Exif and GPS pointers in IFD0, the
        // interoperability pointer in the Exif IFD.
        for (int i = IFD_TYPE_EXIF; i <= IFD_TYPE_INTEROPERABILITY; i++) {
            if (!mAttributes[i].isEmpty()) {
                mAttributes[i == IFD_TYPE_INTEROPERABILITY ? IFD_TYPE_EXIF : IFD_TYPE_PRIMARY].put(POINTER_TAG_NAMES[i],
                        ExifAttribute.createULong(new long[]{ifdOffsets[i]}, mExifByteOrder));
            }
        }
        // The APP1 length counts its own 2 bytes and the 6-byte identifier as well as the TIFF
        // data, and writeUnsignedShort writes it as 16 bits.
        int totalSize = position + 2 + IDENTIFIER_EXIF_APP1.length;
        mLimitListener.checkJpegHeifTotalLength(totalSize);
        out.writeUnsignedShort(totalSize);
        out.write(IDENTIFIER_EXIF_APP1);
        // The byte-order mark is written before the order switches; the rest of the TIFF data
        // follows in mExifByteOrder so the stored attribute bytes match it.
        out.writeShort(mExifByteOrder == ByteOrder.BIG_ENDIAN ? (short) 0x4D4D : (short) 0x4949);
        out.setByteOrder(mExifByteOrder);
        out.writeUnsignedShort(42);
        // IFD0 always starts right after the header, at offset 8.
        out.writeUnsignedInt(8);
        for (int i = 0; i < EXIF_TAGS.length; i++) {
            if (i != IFD_TYPE_PRIMARY && mAttributes[i].isEmpty()) {
                continue;
            }
            HashMap<String, ExifTag> tags = sExifTagMapsForWriting[i];
            ArrayList<String> names = new ArrayList<>(mAttributes[i].keySet());
            // Entries go out in ascending tag number, as TIFF requires; every name in a map must
            // be in that IFD's write table.
            names.sort((a, b) -> tags.get(a).number - tags.get(b).number);
            out.writeUnsignedShort(names.size());
            // Out-of-line values follow this IFD's entry table and next-IFD link, in the same
            // order as the entries that point at them.
            int dataOffset = ifdOffsets[i] + 2 + names.size() * 12 + 4;
            for (String name : names) {
                ExifAttribute attribute = mAttributes[i].get(name);
                int size = attribute.size();
                out.writeUnsignedShort(tags.get(name).number);
                out.writeUnsignedShort(attribute.format);
                out.writeInt(attribute.numberOfComponents);
                if (size > 4) {
                    out.writeUnsignedInt(dataOffset);
                    dataOffset += size;
                } else {
                    // Inline values are left-aligned and padded with zeros to 4 bytes.
                    out.write(attribute.bytes);
                    for (int k = size; k < 4; k++) {
                        out.writeByte(0);
                    }
                }
            }
            // Only IFD0 links on, to IFD1; every other IFD ends its chain with 0.
            out.writeUnsignedInt(i == IFD_TYPE_PRIMARY && !mAttributes[IFD_TYPE_THUMBNAIL].isEmpty()
                    ? ifdOffsets[IFD_TYPE_THUMBNAIL] : 0);
            for (String name : names) {
                ExifAttribute attribute = mAttributes[i].get(name);
                if (attribute.size() > 4) {
                    out.write(attribute.bytes);
                }
            }
        }
        if (mHasThumbnail) {
            out.write(mThumbnailBytes);
        }
        // Back to big-endian for the JPEG marker and length fields that follow.
        out.setByteOrder(ByteOrder.BIG_ENDIAN);
        if (xmp != null) {
            mAttributes[IFD_TYPE_PRIMARY].put("Xmp", xmp);
            // When mMimeType is 12 the separate XMP APP1 is not written, though the attribute is
            // restored either way; its length counts the payload, the 29-byte identifier and its
            // own 2 bytes.
            if (mMimeType != 12) {
                out.writeShort((short) 0xFFE1);
                out.writeUnsignedShort(xmp.bytes.length + IDENTIFIER_XMP_APP1.length + 2);
                out.write(IDENTIFIER_XMP_APP1);
                out.write(xmp.bytes);
            }
        }
        ((XiaomiIdentifier) mIdentifierInfo.map.get(XiaomiIdentifier.class)).update(this);
        // Identifier segments are written after XiaomiIdentifier has been updated from this
        // instance.
        mIdentifierInfo.writeIdentifierData(out);
    }

    /**
     * One tag's name, number and accepted formats; secondaryFormat is -1 when the tag has only
     * one.
     */
    public static class ExifTag {
        public final int number;
        public final String name;
        public final int primaryFormat;
        public final int secondaryFormat;

        public ExifTag(String name, int number, int format) {
            this(name, number, format, -1);
        }

        public ExifTag(String name, int number, int primaryFormat, int secondaryFormat) {
            this.name = name;
            this.number = number;
            this.primaryFormat = primaryFormat;
            this.secondaryFormat = secondaryFormat;
        }

        /**
         * UNDEFINED matches in either direction; otherwise a narrower form is accepted for a wider
         * expected one: USHORT for ULONG, SSHORT for SLONG, SINGLE for DOUBLE.
         */
        public boolean isFormatCompatible(int format) {
            if (primaryFormat == 7 || format == 7 || primaryFormat == format || secondaryFormat == format) {
                return true;
            }
            return (primaryFormat == 4 || secondaryFormat == 4) && format == 3
                    || (primaryFormat == 9 || secondaryFormat == 9) && format == 8
                    || (primaryFormat == 12 || secondaryFormat == 12) && format == 11;
        }
    }

    /**
     * One entry's format code, component count and encoded bytes; bytesOffset is the offset
     * recorded on reading (from the TIFF header for IFD values, from the file start for separate
     * XMP), or -1 when built in memory.
     */
    public static class ExifAttribute {
        public final int format;
        public final int numberOfComponents;
        public final long bytesOffset;
        public final byte[] bytes;

        public ExifAttribute(int format, int numberOfComponents, byte[] bytes) {
            this(format, numberOfComponents, -1, bytes);
        }

        public ExifAttribute(int format, int numberOfComponents, long bytesOffset, byte[] bytes) {
            this.format = format;
            this.numberOfComponents = numberOfComponents;
            this.bytesOffset = bytesOffset;
            this.bytes = bytes;
        }

        /**
         * Copies the fields; the byte array is shared, not cloned.
         */
        public ExifAttribute(ExifAttribute attribute) {
            this(attribute.format, attribute.numberOfComponents, attribute.bytesOffset, attribute.bytes);
        }

        /**
         * Sized width × count in the given order, e.g. two URATIONALs give 16 bytes.
         */
        private static ByteBuffer buffer(int format, int count, ByteOrder byteOrder) {
            return ByteBuffer.allocate(IFD_FORMAT_BYTES_PER_FORMAT[format] * count).order(byteOrder);
        }

        /**
         * Each value keeps its low 16 bits, so 70000 would be stored as 4464.
         */
        public static ExifAttribute createUShort(int[] values, ByteOrder byteOrder) {
            ByteBuffer buffer = buffer(3, values.length, byteOrder);
            for (int value : values) {
                buffer.putShort((short) value);
            }
            return new ExifAttribute(3, values.length, buffer.array());
        }

        /**
         * Each value keeps its low 32 bits.
         */
        public static ExifAttribute createULong(long[] values, ByteOrder byteOrder) {
            ByteBuffer buffer = buffer(4, values.length, byteOrder);
            for (long value : values) {
                buffer.putInt((int) value);
            }
            return new ExifAttribute(4, values.length, buffer.array());
        }

        public static ExifAttribute createSLong(int[] values, ByteOrder byteOrder) {
            ByteBuffer buffer = buffer(9, values.length, byteOrder);
            for (int value : values) {
                buffer.putInt(value);
            }
            return new ExifAttribute(9, values.length, buffer.array());
        }

        private static ExifAttribute createRational(int format, Rational[] values, ByteOrder byteOrder) {
            ByteBuffer buffer = buffer(format, values.length, byteOrder);
            for (Rational value : values) {
                // Numerator then denominator, each as its low 32 bits.
                buffer.putInt((int) value.numerator).putInt((int) value.denominator);
            }
            return new ExifAttribute(format, values.length, buffer.array());
        }

        public static ExifAttribute createURational(Rational[] values, ByteOrder byteOrder) {
            return createRational(5, values, byteOrder);
        }

        public static ExifAttribute createSRational(Rational[] values, ByteOrder byteOrder) {
            return createRational(10, values, byteOrder);
        }

        public static ExifAttribute createDouble(double[] values, ByteOrder byteOrder) {
            ByteBuffer buffer = buffer(12, values.length, byteOrder);
            for (double value : values) {
                buffer.putDouble(value);
            }
            return new ExifAttribute(12, values.length, buffer.array());
        }

        /**
         * A lone "0" or "1" becomes the byte value 0 or 1, which getValue turns back into the same
         * text; anything else is stored as its ASCII bytes.
         */
        public static ExifAttribute createByte(String value) {
            if (value.length() == 1 && value.charAt(0) >= '0' && value.charAt(0) <= '1') {
                return new ExifAttribute(1, 1, new byte[]{(byte) (value.charAt(0) - '0')});
            }
            byte[] ascii = value.getBytes(ASCII);
            return new ExifAttribute(1, ascii.length, ascii);
        }

        public static ExifAttribute createString(String value) {
            // The NUL terminator is included in bytes and count, e.g. "abc" gives 4 bytes and
            // count 4.
            byte[] ascii = (value + '\0').getBytes(ASCII);
            return new ExifAttribute(2, ascii.length, ascii);
        }

        /**
         * A String for byte and text formats, else an array: int[], long[], double[] or
         * Rational[]. Null when the bytes are too short for the count.
         */
        public Object getValue(ByteOrder byteOrder) {
            // Bytes are decoded in the given order, which must be the order they were encoded in.
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(byteOrder);
            int n = numberOfComponents;
            try {
                switch (format) {
                    case 1:
                    case 6:
                        if (bytes.length == 1 && bytes[0] >= 0 && bytes[0] <= 1) {
                            return String.valueOf((char) (bytes[0] + '0'));
                        }
                        return new String(bytes, ASCII);
                    case 2:
                    case 7: {
                        // Skips EXIF_ASCII_PREFIX when present, then reads to the first NUL, the
                        // count or the array end; the count is measured from index 0, so a prefix
                        // uses part of it. Bytes below 32, which includes every byte from 0x80 up
                        // since Java bytes are signed, become '?'.
                        int index = ExifInterfaceUtils.startsWith(bytes, EXIF_ASCII_PREFIX) ? EXIF_ASCII_PREFIX.length : 0;
                        StringBuilder builder = new StringBuilder();
                        for (; index < n && index < bytes.length && bytes[index] != 0; index++) {
                            builder.append(bytes[index] >= 32 ? (char) bytes[index] : '?');
                        }
                        return builder.toString();
                    }
                    case 3:
                    case 8: {
                        int[] values = new int[n];
                        for (int i = 0; i < n; i++) {
                            // USHORT is masked to 0 to 65535; SSHORT keeps its sign.
                            values[i] = format == 3 ? buffer.getShort() & 0xFFFF : buffer.getShort();
                        }
                        return values;
                    }
                    case 4: {
                        long[] values = new long[n];
                        for (int i = 0; i < n; i++) {
                            // ULONG is widened to long so values above Integer.MAX_VALUE stay
                            // positive.
                            values[i] = buffer.getInt() & 0xFFFFFFFFL;
                        }
                        return values;
                    }
                    case 9: {
                        int[] values = new int[n];
                        for (int i = 0; i < n; i++) {
                            values[i] = buffer.getInt();
                        }
                        return values;
                    }
                    case 5:
                    case 10: {
                        Rational[] values = new Rational[n];
                        for (int i = 0; i < n; i++) {
                            // URATIONAL parts are read unsigned into longs; SRATIONAL parts keep
                            // their sign.
                            values[i] = format == 5
                                    ? new Rational(buffer.getInt() & 0xFFFFFFFFL, buffer.getInt() & 0xFFFFFFFFL)
                                    : new Rational(buffer.getInt(), buffer.getInt());
                        }
                        return values;
                    }
                    case 11:
                    case 12: {
                        double[] values = new double[n];
                        for (int i = 0; i < n; i++) {
                            values[i] = format == 11 ? buffer.getFloat() : buffer.getDouble();
                        }
                        return values;
                    }
                    default:
                        return null;
                }
            } catch (BufferUnderflowException e) {
                Log.w(TAG, "Attribute bytes shorter than its count", e);
                return null;
            }
        }

        /**
         * Array elements are joined with commas in their String.valueOf form, e.g. an int[] {1, 2,
         * 3} gives "1,2,3".
         */
        public String getStringValue(ByteOrder byteOrder) {
            Object value = getValue(byteOrder);
            if (value == null || value instanceof String) {
                return (String) value;
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < Array.getLength(value); i++) {
                builder.append(i > 0 ? "," : "").append(Array.get(value, i));
            }
            return builder.toString();
        }

        /**
         * Text is parsed; int and long arrays give their first element (a long through intValue,
         * keeping its low 32 bits); rationals, doubles, null and empty arrays throw
         * NumberFormatException.
         */
        public int getIntValue(ByteOrder byteOrder) {
            Object value = getValue(byteOrder);
            if (value instanceof String) {
                return Integer.parseInt((String) value);
            } else if ((value instanceof long[] || value instanceof int[]) && Array.getLength(value) > 0) {
                return ((Number) Array.get(value, 0)).intValue();
            }
            throw new NumberFormatException("Couldn't find a integer value");
        }

        /**
         * Text is parsed; for arrays the first element is used, a Rational through calculate();
         * null or an empty array throws NumberFormatException.
         */
        public double getDoubleValue(ByteOrder byteOrder) {
            Object value = getValue(byteOrder);
            if (value instanceof String) {
                return Double.parseDouble((String) value);
            } else if (value != null && Array.getLength(value) > 0) {
                Object first = Array.get(value, 0);
                return first instanceof Rational ? ((Rational) first).calculate() : ((Number) first).doubleValue();
            }
            throw new NumberFormatException("Couldn't find a double value");
        }

        /**
         * Encoded size in bytes from the format table; writeExifSegment uses it to choose inline
         * storage (up to 4) or an out-of-line value.
         */
        public int size() {
            return IFD_FORMAT_BYTES_PER_FORMAT[format] * numberOfComponents;
        }

        @Override
        public String toString() {
            return "(" + IFD_FORMAT_NAMES[format] + ", data length:" + bytes.length + ")";
        }
    }

    /**
     * Reads multi-byte values in a settable byte order and counts every byte consumed, so callers
     * can record offsets; mPosition counts from where the stream was wrapped.
     */
    public static class ByteOrderedDataInputStream extends InputStream {
        protected final DataInputStream mDataInputStream;
        protected ByteOrder mByteOrder;
        protected int mPosition;

        public ByteOrderedDataInputStream(InputStream in, ByteOrder byteOrder) {
            mDataInputStream = new DataInputStream(in);
            mByteOrder = byteOrder;
        }

        public void setByteOrder(ByteOrder byteOrder) {
            mByteOrder = byteOrder;
        }

        public int position() {
            return mPosition;
        }

        @Override
        public int available() throws IOException {
            return mDataInputStream.available();
        }

        @Override
        public int read() throws IOException {
            int b = mDataInputStream.read();
            // End of stream (-1) leaves the position unchanged.
            mPosition += b >= 0 ? 1 : 0;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = mDataInputStream.read(b, off, len);
            mPosition += Math.max(read, 0);
            return read;
        }

        public void readFully(byte[] buffer) throws IOException {
            readFully(buffer, 0, buffer.length);
        }

        public void readFully(byte[] buffer, int offset, int length) throws IOException {
            // The counter moves only once readFully has filled the whole range.
            mDataInputStream.readFully(buffer, offset, length);
            mPosition += length;
        }

        /**
         * Each value is read into a fresh buffer set to the current order, e.g. bytes 01 02 read
         * as a short give 0x0102 big-endian or 0x0201 little-endian.
         */
        private ByteBuffer readBuffer(int length) throws IOException {
            byte[] bytes = new byte[length];
            readFully(bytes);
            return ByteBuffer.wrap(bytes).order(mByteOrder);
        }

        public byte readByte() throws IOException {
            return readBuffer(1).get();
        }

        public short readShort() throws IOException {
            return readBuffer(2).getShort();
        }

        public int readUnsignedShort() throws IOException {
            return readShort() & 0xFFFF;
        }

        public int readInt() throws IOException {
            return readBuffer(4).getInt();
        }

        public long readUnsignedInt() throws IOException {
            return readInt() & 0xFFFFFFFFL;
        }

        /**
         * skip may return 0 before the end, so one byte is read instead; only a failed read means
         * end of stream and throws EOFException.
         */
        public void skipFully(int byteCount) throws IOException {
            int skipped = 0;
            while (skipped < byteCount) {
                int n = (int) mDataInputStream.skip(byteCount - skipped);
                if (n <= 0) {
                    if (mDataInputStream.read() < 0) {
                        throw new EOFException();
                    }
                    n = 1;
                }
                skipped += n;
            }
            mPosition += skipped;
        }
    }

    /**
     * Seeks over an in-memory array; it starts big-endian, and callers set the order found in the
     * TIFF header.
     */
    public static class SeekableByteOrderedDataInputStream extends ByteOrderedDataInputStream {
        public SeekableByteOrderedDataInputStream(byte[] bytes) {
            super(new ByteArrayInputStream(bytes), ByteOrder.BIG_ENDIAN);
        }

        /**
         * A backward seek resets to the array start (ByteArrayInputStream's default mark is offset
         * 0) and skips forward from 0; a forward seek skips only the difference. E.g. at 8,
         * seeking 20 skips 12; at 20, seeking 8 resets and skips 8.
         */
        public void seek(long position) throws IOException {
            if (mPosition > position) {
                mPosition = 0;
                mDataInputStream.reset();
            } else {
                position -= mPosition;
            }
            skipFully((int) position);
        }
    }

    /**
     * Writes values in a settable byte order without tracking position; writeExifSegment computes
     * every offset itself.
     */
    public static class ByteOrderedDataOutputStream extends FilterOutputStream {
        private ByteOrder mByteOrder;

        public ByteOrderedDataOutputStream(OutputStream out, ByteOrder byteOrder) {
            super(out);
            mByteOrder = byteOrder;
        }

        public void setByteOrder(ByteOrder byteOrder) {
            mByteOrder = byteOrder;
        }

        public ByteOrder getByteOrder() {
            return mByteOrder;
        }

        /**
         * Whole arrays pass straight through, since FilterOutputStream's own bulk write sends them
         * one byte at a time.
         */
        @Override
        public void write(byte[] bytes) throws IOException {
            out.write(bytes);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            out.write(bytes, offset, length);
        }

        public void writeByte(int val) throws IOException {
            out.write(val);
        }

        public void writeShort(short val) throws IOException {
            out.write(ByteBuffer.allocate(2).order(mByteOrder).putShort(val).array());
        }

        public void writeInt(int val) throws IOException {
            out.write(ByteBuffer.allocate(4).order(mByteOrder).putInt(val).array());
        }

        /**
         * The unsigned writers keep the low 16 or 32 bits, e.g. 65536 written as a short is 0.
         */
        public void writeUnsignedShort(int val) throws IOException {
            writeShort((short) val);
        }

        public void writeUnsignedInt(long val) throws IOException {
            writeInt((int) val);
        }
    }

    /**
     * The tags of first come before those of second, and the Exif tag maps are built from the
     * result in that order.
     */
    private static ExifTag[] concat(ExifTag[] first, ExifTag[] second) {
        ExifTag[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}

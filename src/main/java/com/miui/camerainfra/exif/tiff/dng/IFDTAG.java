/*
 * Holds two constant tables of ExifInterface.ExifTag entries, each built from a tag name, a
 * numeric tag and a format code. IFD_TIFF_TAGS mixes baseline TIFF layout tags, capture settings
 * such as exposure time and ISO, and DNG colour, calibration and noise tags. IFD_TIFF_SUB is a
 * short list of image-layout tags only. Both tables list entries in ascending tag-number order,
 * and the class has no other state or behaviour.
 */
package com.miui.camerainfra.exif.tiff.dng;

import com.miui.camerainfra.exif.ExifInterface;

/**
 * Declared abstract although it has no abstract methods, so it cannot be created directly with
 * new; callers reach the two static arrays through the class name.
 */
public abstract class IFDTAG {
    /**
     * Sixty-six entries, running from SubfileType (254) up to DefaultBlackRender (51110). SubIFD
     * (330) is the only entry built with four constructor arguments (330, 7, 4); every other entry
     * passes a single format code. Related values share a code: ColorMatrix1 and 2,
     * CameraCalibration1 and 2, ForwardMatrix1 and 2 and BaselineExposure all use 10, while
     * AnalogBalance, AsShotNeutral and BlackLevel use 5. A new tag should be placed by its number
     * to keep the ascending order the table already follows.
     */
    public static final ExifInterface.ExifTag[] IFD_TIFF_TAGS = {
            new ExifInterface.ExifTag("SubfileType", 254, 4),
            new ExifInterface.ExifTag("ImageWidth", 256, 4),
            new ExifInterface.ExifTag("ImageLength", 257, 4),
            new ExifInterface.ExifTag("BitsPerSample", 258, 3),
            new ExifInterface.ExifTag("Compression", 259, 3),
            new ExifInterface.ExifTag("PhotometricInterpretation", 262, 3),
            new ExifInterface.ExifTag("ImageDescription", 270, 2),
            new ExifInterface.ExifTag("Make", 271, 2),
            new ExifInterface.ExifTag("Model", 272, 2),
            new ExifInterface.ExifTag("StripOffsets", 273, 4),
            new ExifInterface.ExifTag("Orientation", 274, 3),
            new ExifInterface.ExifTag("SamplesPerPixel", 277, 3),
            new ExifInterface.ExifTag("RowsPerStrip", 278, 4),
            new ExifInterface.ExifTag("StripByteCounts", 279, 4),
            new ExifInterface.ExifTag("XResolution", 282, 5),
            new ExifInterface.ExifTag("YResolution", 283, 5),
            new ExifInterface.ExifTag("PlanarConfiguration", 284, 3),
            new ExifInterface.ExifTag("ResolutionUnit", 296, 3),
            new ExifInterface.ExifTag("Software", 305, 2),
            new ExifInterface.ExifTag("ModifyDate", 306, 2),
            new ExifInterface.ExifTag("TileWidth", 322, 4),
            new ExifInterface.ExifTag("TileLength", 323, 4),
            new ExifInterface.ExifTag("TileOffsets", 324, 4),
            new ExifInterface.ExifTag("TileByteCounts", 325, 4),
            new ExifInterface.ExifTag("SubIFD", 330, 7, 4),
            new ExifInterface.ExifTag("CFARepeatPatternDim", 33421, 3),
            new ExifInterface.ExifTag("CFAPattern2", 33422, 1),
            new ExifInterface.ExifTag("Copyright", 33432, 2),
            new ExifInterface.ExifTag("ExposureTime", 33434, 5),
            new ExifInterface.ExifTag("FNumber", 33437, 5),
            new ExifInterface.ExifTag("ISO", 34855, 3),
            new ExifInterface.ExifTag("DateTimeOriginal", 36867, 2),
            new ExifInterface.ExifTag("FocalLength", 37386, 5),
            new ExifInterface.ExifTag("TIFFEPStandardID", 37398, 1),
            new ExifInterface.ExifTag("XiaomiProduct", 39424, 2),
            new ExifInterface.ExifTag("FocalLengthIn35mmFilm", 41989, 3),
            new ExifInterface.ExifTag("DNGVersion", 50706, 1),
            new ExifInterface.ExifTag("DNGBackwardVersion", 50707, 1),
            new ExifInterface.ExifTag("UniqueCameraModel", 50708, 2),
            new ExifInterface.ExifTag("CFAPlaneColor", 50710, 1),
            new ExifInterface.ExifTag("CFALayout", 50711, 3),
            new ExifInterface.ExifTag("BlackLevelRepeatDim", 50713, 3),
            new ExifInterface.ExifTag("BlackLevel", 50714, 5),
            new ExifInterface.ExifTag("WhiteLevel", 50717, 4),
            new ExifInterface.ExifTag("DefaultScale", 50718, 5),
            new ExifInterface.ExifTag("DefaultCropOrigin", 50719, 4),
            new ExifInterface.ExifTag("DefaultCropSize", 50720, 4),
            new ExifInterface.ExifTag("ColorMatrix1", 50721, 10),
            new ExifInterface.ExifTag("ColorMatrix2", 50722, 10),
            new ExifInterface.ExifTag("CameraCalibration1", 50723, 10),
            new ExifInterface.ExifTag("CameraCalibration2", 50724, 10),
            new ExifInterface.ExifTag("AnalogBalance", 50727, 5),
            new ExifInterface.ExifTag("AsShotNeutral", 50728, 5),
            new ExifInterface.ExifTag("BaselineExposure", 50730, 10),
            new ExifInterface.ExifTag("BaselineSharpness", 50732, 5),
            new ExifInterface.ExifTag("CalibrationIlluminant1", 50778, 3),
            new ExifInterface.ExifTag("CalibrationIlluminant2", 50779, 3),
            new ExifInterface.ExifTag("ActiveArea", 50829, 4),
            new ExifInterface.ExifTag("NoiseReductionApplied", 50935, 5),
            new ExifInterface.ExifTag("ProfileToneCurve", 50940, 11),
            new ExifInterface.ExifTag("ForwardMatrix1", 50964, 10),
            new ExifInterface.ExifTag("ForwardMatrix2", 50965, 10),
            new ExifInterface.ExifTag("OpcodeList2", 51009, 7),
            new ExifInterface.ExifTag("OpcodeList3", 51022, 7),
            new ExifInterface.ExifTag("NoiseProfile", 51041, 12),
            new ExifInterface.ExifTag("DefaultBlackRender", 51110, 4)};
    /**
     * Fourteen entries, each with a tag number and format code that also appear in IFD_TIFF_TAGS.
     * Numbers 273 and 279 are named PreviewImageStart and PreviewImageLength here but StripOffsets
     * and StripByteCounts in the main table. A number can therefore resolve to a different name
     * depending on which table is searched. Descriptive, capture-setting and DNG tags are absent
     * here, so none of them can be matched through this table.
     */
    public static final ExifInterface.ExifTag[] IFD_TIFF_SUB = {
            new ExifInterface.ExifTag("SubfileType", 254, 4),
            new ExifInterface.ExifTag("ImageWidth", 256, 4),
            new ExifInterface.ExifTag("ImageLength", 257, 4),
            new ExifInterface.ExifTag("BitsPerSample", 258, 3),
            new ExifInterface.ExifTag("Compression", 259, 3),
            new ExifInterface.ExifTag("PhotometricInterpretation", 262, 3),
            new ExifInterface.ExifTag("PreviewImageStart", 273, 4),
            new ExifInterface.ExifTag("SamplesPerPixel", 277, 3),
            new ExifInterface.ExifTag("RowsPerStrip", 278, 4),
            new ExifInterface.ExifTag("PreviewImageLength", 279, 4),
            new ExifInterface.ExifTag("XResolution", 282, 5),
            new ExifInterface.ExifTag("YResolution", 283, 5),
            new ExifInterface.ExifTag("PlanarConfiguration", 284, 3),
            new ExifInterface.ExifTag("ResolutionUnit", 296, 3)};
}

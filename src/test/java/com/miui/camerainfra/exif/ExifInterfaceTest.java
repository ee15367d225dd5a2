/*
 * Tests the project's ExifInterface on JPEGs made in memory. It reads tags that androidx's
 * ExifInterface wrote into a camera-like photo, writes EXIF and an ICC profile through the stream
 * from getExifWriterStream, and saves a file again with a thumbnail, a maker note and its XMP
 * segment. Results are cross-checked by BitmapFactory decoding, by the androidx reader and by raw
 * byte counts from count.
 */
package com.miui.camerainfra.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.adobe.xmp.XMPMeta;
import com.miui.extraphoto.common.utils.ExifUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * NATIVE graphics mode makes Bitmap.compress and BitmapFactory produce and decode real JPEG bytes,
 * which every test here needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifInterfaceTest {
    private static final String NS = "http://ns.xiaomi.com/photos/1.0/camera/";
    /**
     * Holds a single property in the camera namespace with the value wm, which the first test
     * reads back through getXMPMeta.
     */
    private static final String XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF"
            + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\""
            + " xmlns:MiCamera=\"" + NS + "\" MiCamera:XMPMeta=\"wm\"/></rdf:RDF></x:xmpmeta>";
    // "Xiaomi\0", version 1, "MM", 2 entries (HdrDisplayVersion = 2, HdrDisplayLuxIndex = 1.5f), end
    private static final byte[] MAKER_NOTE = {'X', 'i', 'a', 'o', 'm', 'i', 0, 1, 'M', 'M', 0, 2,
            0, 1, 0, 4, 0, 0, 0, 1, 0, 0, 0, 2,
            0, 4, 0, 11, 0, 0, 0, 1, 0x3F, (byte) 0xC0, 0, 0, 0, 0, 0, 0};

    /**
     * Compresses a solid red bitmap at quality 90; the encoder embeds its own ICC profile, and the
     * profile counts in the writer test rely on that.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A camera photo made by the platform's EXIF writer (androidx), not by the class under test. */
    private static File cameraPhoto() throws Exception {
        File file = File.createTempFile("src", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(64, 48));
        }
        // androidx rewrites the temp file in place on saveAttributes, so the returned file carries
        // these tags.
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(file);
        exif.setAttribute("Orientation", "6");
        exif.setAttribute("DateTime", "2023:05:06 07:08:09");
        exif.setAttribute("GPSDateStamp", "2023:05:06");
        exif.setAttribute("GPSTimeStamp", "01:02:03");
        exif.setAttribute("UserComment", "hello");
        exif.setAttribute("Xmp", XMP);
        // The negative longitude checks that the west hemisphere survives, because EXIF stores the
        // magnitude and a separate reference letter.
        exif.setLatLong(39.5, -116.25);
        exif.saveAttributes();
        return file;
    }

    /**
     * Counts every start offset where part matches, overlaps included; the labelled continue drops
     * an offset at its first differing byte. For "aa" in "aaa" this gives 2.
     */
    private static int count(byte[] data, byte[] part) {
        int count = 0;
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            count++;
        }
        return count;
    }

    @Test
    public void readsExifGpsTimeAndXmpOfCameraPhoto() throws Exception {
        ExifInterface exif = new ExifInterface(cameraPhoto().getPath());
        assertEquals(6, exif.getAttributeInt("Orientation", 1));
        // ImageWidth was never set in cameraPhoto, so 64 must come from the JPEG itself.
        assertEquals(64, exif.getAttributeInt("ImageWidth", -1));
        assertEquals("hello", exif.getAttribute("UserComment"));
        double[] latLong = exif.getLatLong();
        assertEquals(39.5, latLong[0], 1e-4);
        assertEquals(-116.25, latLong[1], 1e-4);
        // DateTime carries no zone, so both sides use the JVM default zone; the GPS stamps are
        // UTC, so the zone is switched before the second parse.
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        assertEquals(format.parse("2023:05:06 07:08:09").getTime(), (long) exif.getDateTime());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(format.parse("2023:05:06 01:02:03").getTime(), (long) exif.getGpsDateTime());
        assertEquals("wm", exif.getXMPMeta().getPropertyString(NS, "XMPMeta"));
        // cameraPhoto wrote no maker note and no thumbnail, so both read as absent.
        assertNull(exif.getXiaomiMakerNote());
        assertFalse(exif.hasThumbnail());

        // The editors read orientation and taken time through ExifUtil; without DateTime the
        // GPS time stands in.
        assertEquals(6, ExifUtil.getOrientation(exif));
        assertEquals((long) exif.getDateTime(), ExifUtil.getTakenTime(exif));
        exif.setAttribute("DateTime", null);
        assertEquals((long) exif.getGpsDateTime(), ExifUtil.getTakenTime(exif));
    }

    @Test
    public void writerStreamCopiesAttributesWithNewValuesAndIcc() throws Exception {
        ExifInterface src = new ExifInterface(cameraPhoto().getPath());
        // An empty instance takes src's tags, then single tags are replaced or removed before
        // writing.
        ExifInterface exif = new ExifInterface();
        exif.copyAttributes(src);
        exif.setMimeType(4);
        exif.setThumbnailBytes(null);
        exif.setAttribute("Orientation", "1");
        exif.setAttribute("ImageWidth", "40");
        exif.setAttribute("ImageLength", "30");
        // Setting null removes a tag, as the null UserComment and XMP read back below show.
        exif.setAttribute("XiaomiComment", null);
        exif.setAttribute("UserComment", null);
        exif.setAttribute("Xmp", null);
        // A numeric text tag and a raw byte tag, both checked after reading back.
        exif.setAttribute("depthMapBlurLevel", "40");
        exif.setAttributeBytes("waterMark", new byte[]{9, 8, 7, 6, 5});
        byte[] icc = "icc-profile-bytes".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Image bytes written to the returned stream come out with the EXIF and profile segments
        // added; out is read only after the try block has closed the stream.
        try (OutputStream stream = exif.getExifWriterStream(out, icc)) {
            // The 40x30 image agrees with the ImageWidth and ImageLength set above.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        byte[] result = out.toByteArray();

        Bitmap decoded = BitmapFactory.decodeByteArray(result, 0, result.length);
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        // The encoder's own profile gives way to the one given.
        assertEquals(1, count(result, "ICC_PROFILE\0".getBytes(StandardCharsets.US_ASCII)));
        // The given profile bytes appear once, so they were written and not duplicated.
        assertEquals(1, count(result, icc));
        ExifInterface back = new ExifInterface(new ByteArrayInputStream(result));
        assertEquals(1, back.getAttributeInt("Orientation", 0));
        assertEquals(30, back.getAttributeInt("ImageLength", 0));
        assertEquals(40, back.getAttributeInt("depthMapBlurLevel", 0));
        assertArrayEquals(new byte[]{9, 8, 7, 6, 5}, back.getAttributeBytes("waterMark"));
        // Tags left untouched, such as DateTime, are carried over from src unchanged.
        assertEquals("2023:05:06 07:08:09", back.getAttribute("DateTime"));
        assertNull(back.getAttribute("UserComment"));
        assertNull(back.getXMPMeta());
        // The platform reader parses the written TIFF structure as well.
        androidx.exifinterface.media.ExifInterface check =
                new androidx.exifinterface.media.ExifInterface(new ByteArrayInputStream(result));
        assertEquals(1, check.getAttributeInt("Orientation", 0));
        // The GPS tags came over from src, although no GPS call was made on exif.
        assertEquals(39.5, check.getLatLong()[0], 1e-4);

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (OutputStream stream = exif.getExifWriterStream(plain, null)) {
            stream.write(jpeg(8, 8));
        }
        // With a null profile, the encoder's own profile stays, exactly once.
        assertEquals(1, count(plain.toByteArray(), "ICC_PROFILE\0".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(1, new ExifInterface(new ByteArrayInputStream(plain.toByteArray())).getAttributeInt("Orientation", 0));
        // Written a byte at a time, each segment header is read whole and the result is the same.
        ByteArrayOutputStream bytewise = new ByteArrayOutputStream();
        try (OutputStream stream = exif.getExifWriterStream(bytewise, null)) {
            for (byte b : jpeg(8, 8)) {
                stream.write(b);
            }
        }
        assertArrayEquals(plain.toByteArray(), bytewise.toByteArray());
    }

    @Test
    public void saveJpegAttributesWritesThumbnailMakerNoteAndSeparateXmp() throws Exception {
        XMPMeta meta = XmpHelper.createXMPMeta();
        meta.setProperty(NS, "XMPMeta", "doc");
        ByteArrayOutputStream withXmp = new ByteArrayOutputStream();
        // writeXMPMeta copies the JPEG with an XMP segment holding doc; src reads it back to show
        // the input carries it.
        XmpHelper.writeXMPMeta(new ByteArrayInputStream(jpeg(32, 16)), withXmp, meta);
        ExifInterface src = new ExifInterface(new ByteArrayInputStream(withXmp.toByteArray()));
        assertEquals("doc", src.getXMPMeta().getPropertyString(NS, "XMPMeta"));

        ExifInterface exif = new ExifInterface();
        exif.copyAttributes(src);
        exif.setThumbnailBytes(jpeg(16, 8));
        exif.setAttribute("Orientation", "3");
        exif.setXiaomiMakerNote(new XiaomiMakerNote(MAKER_NOTE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The input is streamed again from the same bytes, because src already consumed its
        // stream.
        exif.saveJpegAttributes(new ByteArrayInputStream(withXmp.toByteArray()), out);
        byte[] result = out.toByteArray();

        assertEquals(32, BitmapFactory.decodeByteArray(result, 0, result.length).getWidth());
        // Exactly one XMP identifier: the source's XMP is kept in its own APP1 segment and not
        // written a second time.
        assertEquals(1, count(result, ExifInterface.IDENTIFIER_XMP_APP1));
        ExifInterface back = new ExifInterface(new ByteArrayInputStream(result));
        assertEquals(3, back.getAttributeInt("Orientation", 0));
        assertEquals("doc", back.getXMPMeta().getPropertyString(NS, "XMPMeta"));
        assertTrue(back.hasThumbnail());
        // The thumbnail read back is the 16x8 JPEG given above, decoded.
        assertEquals(16, back.getThumbnailBitmap().getWidth());
        XiaomiMakerNote note = back.getXiaomiMakerNote();
        assertEquals("2", note.getAttribute("HdrDisplayVersion"));
        assertEquals("1.5", note.getAttribute("HdrDisplayLuxIndex"));
        // A tag absent from the note reads as null.
        assertNull(note.getAttribute("HdrDisplayEnable"));
        // getBytes returns the note unchanged after saving and reading back.
        assertArrayEquals(MAKER_NOTE, note.getBytes());
        // An entry of a tag not read here is stepped over, so the HdrDisplayLuxIndex after it is kept.
        XiaomiMakerNote withOtherTag = new XiaomiMakerNote(new byte[]{'X', 'i', 'a', 'o', 'm', 'i', 0, 1, 'M', 'M', 0, 2,
                0, (byte) 0x99, 0, 3, 0, 0, 0, 1, 0, 7, 0, 0,
                0, 4, 0, 11, 0, 0, 0, 1, 0x3F, (byte) 0xC0, 0, 0, 0, 0, 0, 0});
        assertEquals("1.5", withOtherTag.getAttribute("HdrDisplayLuxIndex"));
        // The androidx reader decodes the thumbnail too, so it is stored where another EXIF reader
        // finds it.
        assertNotNull(new androidx.exifinterface.media.ExifInterface(new ByteArrayInputStream(result)).getThumbnailBitmap());

        exif.setIccData(new byte[]{1, 2, 3, 4});
        ByteArrayOutputStream withIcc = new ByteArrayOutputStream();
        // The file saved above is now the input, so its existing profile must be swapped for the
        // new one.
        exif.saveJpegAttributes(new ByteArrayInputStream(result), withIcc);
        // The identifier is followed by the two one-byte chunk fields of a JPEG ICC segment, here
        // chunk 1 of 1, and then the four bytes that were set.
        assertEquals(1, count(withIcc.toByteArray(), "ICC_PROFILE\0\1\1\1\2\3\4".getBytes(StandardCharsets.US_ASCII)));
        // Replaced, not added: the other profile left is the one inside the thumbnail.
        byte[] iccId = "ICC_PROFILE\0".getBytes(StandardCharsets.US_ASCII);
        assertEquals(count(result, iccId), count(withIcc.toByteArray(), iccId));
    }
}

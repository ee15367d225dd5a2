/*
 * Host part: makes depth photos as a portrait camera writes them, for the tests and the launcher:
 * [effect JPEG with EXIF and XMP][origin JPEG with EXIF][depth blob]. The scene is a striped background far
 * away and a near disc; the depth blob holds one byte per sample (near is high) at a quarter of the
 * photo's size. Run: mvn test -Dtest=DepthPhotoMaker -Dmake.depth=out.jpg [-Dmake.plain=true]
 * [-Dmake.cloud=ID] (plain: the same effect JPEG without the depth XMP and parts; cloud: an
 * original_image watermark tag and cloud watermark data, a zipped userConfig.json naming the
 * template ID, or none with "-", in an APP5 chunk laid out as the EXIF writer lays it out).
 */
package com.miui.extraphoto.host;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class DepthPhotoMaker {
    public static final String NAMESPACE = "http://ns.xiaomi.com/photos/1.0/camera/";
    public static final int NEAR = 220;
    public static final int FAR = 30;

    /** Writes a depth photo of the given size; with depth false, only the effect JPEG with EXIF. */
    public static File make(File out, int width, int height, boolean depth) throws Exception {
        return make(out, width, height, depth, null);
    }

    public static byte[] cloudData(String watermarkId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("userConfig.json"));
            zip.write((watermarkId == null ? "{}" : "{\"watermark_id\":\"" + watermarkId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** With cloud data, the XMP also carries an original_image tag and an APP5 chunk holds the data. */
    public static File make(File out, int width, int height, boolean depth, byte[] cloud) throws Exception {
        int dw = width / 4, dh = height / 4;
        int cx = width / 3, cy = height / 2, radius = height / 4;
        BufferedImage origin = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        byte[] depthBlob = new byte[dw * dh];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean near = (x - cx) * (x - cx) + (y - cy) * (y - cy) < radius * radius;
                int rgb = near ? ((x / 6 + y / 6) % 2 == 0 ? 0xE04030 : 0xF0C020) : (x / 8 % 2 == 0 ? 0x2050C0 : 0xF0F0F0);
                origin.setRGB(x, y, rgb);
                if (x % 4 == 0 && y % 4 == 0 && x / 4 < dw && y / 4 < dh) {
                    depthBlob[(y / 4) * dw + x / 4] = (byte) (near ? NEAR : FAR);
                }
            }
        }
        byte[] originJpeg = withExif(jpeg(origin));
        byte[] effectJpeg = jpeg(origin);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(effectJpeg, 0, 2);
        segment(file, exif());
        if (depth) {
            String depthmap = "<depthmap version=\"1\" blurlevel=\"40\" rawlength=\"" + originJpeg.length
                    + "\" depthlength=\"" + depthBlob.length + "\" focuspoint=\"" + cx + "," + cy
                    + "\" depthsize=\"" + dw + "," + dh + "\" depthOrientation=\"0\"/>";
            segment(file, xmp(cloud == null ? depthmap : "<x>" + depthmap + "<original_image offset=\"0\" length=\"0\"/></x>"));
        }
        if (cloud != null) {
            byte[] chunk = new byte[cloud.length + 2];
            chunk[1] = 1;
            System.arraycopy(cloud, 0, chunk, 2, cloud.length);
            segment(file, 0xE5, chunk);
        }
        file.write(effectJpeg, 2, effectJpeg.length - 2);
        if (depth) {
            file.write(originJpeg);
            file.write(depthBlob);
        }
        out.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(out.toPath(), file.toByteArray());
        return out;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] withExif(byte[] jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, 2);
        segment(out, exif());
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    private static void segment(ByteArrayOutputStream out, byte[] payload) {
        segment(out, 0xE1, payload);
    }

    private static void segment(ByteArrayOutputStream out, int marker, byte[] payload) {
        int length = payload.length + 2;
        out.write(0xFF);
        out.write(marker);
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(payload, 0, payload.length);
    }

    /** EXIF with IFD0 holding Orientation = 1 and Model = "TestCam" (big-endian TIFF). */
    private static byte[] exif() {
        return new byte[] {'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 2, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 1, 0, 0, 0x01, 0x10, 0, 2, 0, 0, 0, 8, 0, 0, 0, 38,
                0, 0, 0, 0, 'T', 'e', 's', 't', 'C', 'a', 'm', 0};
    }

    private static byte[] xmp(String depthmap) throws Exception {
        XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE, "MiCamera");
        XMPMeta meta = XMPMetaFactory.create();
        meta.setProperty(NAMESPACE, "XMPMeta", depthmap);
        byte[] packet = XMPMetaFactory.serializeToBuffer(meta, new SerializeOptions().setOmitPacketWrapper(true));
        byte[] header = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[header.length + packet.length];
        System.arraycopy(header, 0, payload, 0, header.length);
        System.arraycopy(packet, 0, payload, header.length, packet.length);
        return payload;
    }

    @Test
    public void make() throws Exception {
        String out = System.getProperty("make.depth");
        if (out != null) {
            boolean plain = Boolean.parseBoolean(System.getProperty("make.plain", "false"));
            String cloud = System.getProperty("make.cloud");
            System.out.println("made " + make(new File(out), 640, 480, !plain,
                    cloud == null ? null : cloudData(cloud.equals("-") ? null : cloud)));
        }
    }
}

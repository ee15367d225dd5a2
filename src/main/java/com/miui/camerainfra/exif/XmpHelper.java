package com.miui.camerainfra.exif;

import android.util.Log;

import com.adobe.xmp.XMPError;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class XmpHelper {
    private static final String TAG = "XmpHelper";
    private static final String XIAOMI_CAMERA_NS = "http://ns.xiaomi.com/photos/1.0/camera/";

    static {
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(XIAOMI_CAMERA_NS, "MiCamera");
        } catch (XMPException e) {
            Log.e(TAG, "register namespace failed", e);
        }
    }

    public static XMPMeta createXMPMeta() {
        return XMPMetaFactory.create();
    }

    /**
     * Copies a JPEG to out with meta as its XMP APP1 segment, placed after the leading APP0/Exif
     * segments; an XMP segment it had is dropped.
     */
    public static void writeXMPMeta(InputStream jpeg, OutputStream out, XMPMeta meta) throws XMPException {
        byte[] packet = XMPMetaFactory.serializeToBuffer(meta,
                new SerializeOptions().setUseCompactFormat(true).setOmitPacketWrapper(true));
        try {
            DataInputStream in = new DataInputStream(jpeg);
            ExifInterface.ByteOrderedDataOutputStream o = new ExifInterface.ByteOrderedDataOutputStream(out, ByteOrder.BIG_ENDIAN);
            if (in.readShort() != (short) 0xFFD8) {
                throw new IOException("Not a JPEG");
            }
            o.writeShort((short) 0xFFD8);
            boolean written = false;
            while (true) {
                short marker = in.readShort();
                boolean end = marker == (short) 0xFFDA || marker == (short) 0xFFD9;
                byte[] bytes = new byte[end ? 0 : in.readUnsignedShort() - 2];
                in.readFully(bytes);
                boolean leading = marker == (short) 0xFFE0 || marker == (short) 0xFFE1
                        && ExifInterfaceUtils.startsWith(bytes, "Exif\0\0".getBytes(ExifInterface.ASCII));
                if (!written && !leading) {
                    o.writeShort((short) 0xFFE1);
                    o.writeUnsignedShort(ExifInterface.IDENTIFIER_XMP_APP1.length + packet.length + 2);
                    o.write(ExifInterface.IDENTIFIER_XMP_APP1);
                    o.write(packet);
                    written = true;
                }
                if (marker == (short) 0xFFE1 && ExifInterfaceUtils.startsWith(bytes, ExifInterface.IDENTIFIER_XMP_APP1)) {
                    continue;
                }
                o.writeShort(marker);
                if (end) {
                    break;
                }
                o.writeUnsignedShort(bytes.length + 2);
                o.write(bytes);
            }
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            throw new XMPException("write XMP failed: " + e.getMessage(), XMPError.UNKNOWN, e);
        }
    }
}

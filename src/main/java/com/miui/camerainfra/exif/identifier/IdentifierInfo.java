/*
 * Registry of one handler per APPn segment type, keyed by handler class, plus an MPF handler kept
 * outside the map. Raw segments read from a file go through extraIdentifier to whichever handlers'
 * prefixes match; callers read and replace payloads with get and put, and writeIdentifierData
 * emits every mapped handler that holds valid content. put reports oversized payloads to the limit
 * listener before storing them.
 */
package com.miui.camerainfra.exif.identifier;

import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.ExifInterfaceUtils;
import com.miui.camerainfra.exif.identifier.mpf.MPFIdentifier;
import com.miui.camerainfra.exif.limit.ILimitListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

public class IdentifierInfo {

    private static String TAG = "IdentifierInfo";

    /**
     * get and put expect a class registered in the constructor; any other key gives null and a
     * NullPointerException when used.
     */
    public Map map = new HashMap();
    public MPFIdentifier mpfIdentifier = new MPFIdentifier();
    private ILimitListener mLimitListener;

    public IdentifierInfo(ILimitListener limitListener) {
        mLimitListener = limitListener;

        map.put(XmpIdentifier.class, new XmpIdentifier());
        map.put(IccProfileIdentifier.class, new IccProfileIdentifier());
        map.put(AlgoCommonIdentifier.class, new AlgoCommonIdentifier());
        map.put(XiaomiIdentifier.class, new XiaomiIdentifier());
        map.put(CloudWaterIdentifier.class, new CloudWaterIdentifier());
    }

    public void extraIdentifier(byte[] bytes, int offset) {
        if (bytes == null || bytes.length == 0) {
            Log.d(TAG, "extraIdentifier error bytes is null or length == 0");
            return;
        }
        AtomicBoolean isSave = new AtomicBoolean(false);
        // Every handler whose identifier prefixes the bytes receives the segment, not only the
        // first match.
        map.forEach((BiConsumer<Class, BaseIdentifier>) (clazz, identifier) -> {
            if (ExifInterfaceUtils.startsWith(bytes, identifier.getIdentifier())) {
                identifier.putSegment(bytes);
                isSave.set(true);
            }
        });
        // The MPF handler is tried only when no mapped handler took the segment; it records offset
        // as its position and keeps the bytes after its prefix.
        if (!isSave.get() && ExifInterfaceUtils.startsWith(bytes, mpfIdentifier.getIdentifier())) {
            byte[] array =
                    Arrays.copyOfRange(bytes, mpfIdentifier.getIdentifier().length, bytes.length);
            mpfIdentifier.position = offset;
            mpfIdentifier.setContent(array);
        }

    }

    public boolean isValidData() {
        AtomicBoolean isSave = new AtomicBoolean(false);
        map.forEach((BiConsumer<Class, BaseIdentifier>) (clazz, identifier) -> {
            // True when at least one mapped handler holds valid data; the MPF handler is not
            // consulted.
            if (identifier != null && identifier.isValidData()) {
                isSave.set(true);
            }
        });
        return isSave.get();
    }

    public void writeIdentifierData(ExifInterface.ByteOrderedDataOutputStream output) {
        // HashMap iteration order is unspecified, so segments are not written in registration
        // order.
        map.forEach((clazz, identifier) -> {
            if (((BaseIdentifier) identifier).isValidData()) {
                try {
                    ((BaseIdentifier) identifier).write(output);
                } catch (IOException e) {
                    // The error is logged and the remaining handlers are still written.
                    Log.e(TAG, "writeIdentifierData error", e);
                }
            }
        });
    }

    public void put(Class clazz, byte[] data) {
        try {
            BaseIdentifier identifier = (BaseIdentifier) map.get(clazz);
            // Only payloads above the handler's limit are reported, with the full segment size:
            // for 70000 data bytes and a 10-byte identifier, 2 + 70000 + 10 = 70012.
            if (data != null && data.length > identifier.dataLengthLimit()) {
                byte[] identifierData = identifier.getIdentifier();
                int identifierLen = identifierData != null ? identifierData.length : 0;
                mLimitListener.checkJpegHeifTotalLength(
                        (BaseIdentifier.LENGTH + data.length + identifierLen));
            }
            identifier.setContent(data);
        } catch (IOException e) {
            // If the listener throws, the error is logged and setContent is skipped, so the old
            // content stays.
            Log.e(TAG, "put " + clazz + " error", e);
        }
    }

    public byte[] get(Class clazz) {
        BaseIdentifier identifier = (BaseIdentifier) map.get(clazz);
        // May return null when nothing has been stored for this class.
        return identifier.getContent();
    }

}

/*
 * Holds the MP entries decoded from the MPEntry value, keyed by attribute, and keeps them in the
 * order they were read. readMpEntry fills the map, updateOffset shifts image offsets, and
 * writeMpEntry writes the entries back in their original sequence.
 */
package com.miui.camerainfra.exif.identifier.mpf.entry;

import android.util.Log;
import android.util.SparseArray;

import com.miui.camerainfra.exif.ExifInterface;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MpEntryMap {
    private static String TAG = "MpEntryMap";
    /**
     * Maps each attribute to its read index. The comparator below depends on it.
     */
    private SparseArray sort = new SparseArray();
    /**
     * Orders keys by read index, not by attribute value, so iteration follows file order.
     */
    public TreeMap map = new TreeMap<Integer, MpEntry>(new Comparator<Integer>() {
        @Override
        public int compare(Integer o1, Integer o2) {
            // A key's index must already be in sort before the key enters map, which is why
            // readMpEntry stores it first.
            int i = (int) sort.get(o1);
            int i2 = (int) sort.get(o2);
            return i - i2;
        }
    });

    public void readMpEntry(int entrySize, ExifInterface.SeekableByteOrderedDataInputStream dataDecodeStream) throws IOException {

        // A length that is not a multiple of 16 leaves the map untouched.
        if (entrySize % MpEntry.MP_ENTRY_DATA_COUNT != 0) {
            Log.e(TAG, "readUidData data data.length % 16 != 0");
            return;
        }
        int size = entrySize / MpEntry.MP_ENTRY_DATA_COUNT;
        sort.clear();
        int oldPosition = dataDecodeStream.position();
        for (int i = 0; i < size; i++) {
            MpEntry mpEntry = new MpEntry(dataDecodeStream);
            // Must precede map.put, because the comparator looks this index up.
            sort.put(mpEntry.attribute, i);
            map.put(mpEntry.attribute, mpEntry);
            Log.d(TAG, mpEntry.toString());
        }
        // Returns to where the entries began so the caller can also read them as raw bytes.
        dataDecodeStream.seek(oldPosition);
    }

    public void writeMpEntry(ExifInterface.ByteOrderedDataOutputStream dataOutputStream) throws IOException {
        // Iterates in read order, which keeps entries in the sequence they were read.
        Iterator<Map.Entry<Integer, MpEntry>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = entries.next();
            MpEntry tag = (MpEntry) entry.getValue();
            Log.d(TAG, "writeMpEntry " + tag.attribute);
            tag.writeAttribute(dataOutputStream);
        }

    }

    public void updateOffset(int sosPosition) {
        Iterator<Map.Entry<Integer, MpEntry>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = entries.next();
            MpEntry mpEntry = (MpEntry) entry.getValue();
            if (mpEntry.attribute != MainMpEntry.attribute) {
                // Example: offset 10000 with sosPosition 4900 becomes 10000 - 4900 + 2 = 5102.
                mpEntry.offset = mpEntry.offset - sosPosition + 2;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<Integer, MpEntry>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = entries.next();
            MpEntry mpEntry = (MpEntry) entry.getValue();
            builder.append(mpEntry.toString());
            builder.append("\n");
        }

        return builder.toString();
    }


}

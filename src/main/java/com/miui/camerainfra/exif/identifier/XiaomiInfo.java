/*
 * Tag data stored as a flat map and serialised as a JSON object whose keys are the hex tag numbers
 * of ExifInterface.IFD_XIAOMI_TAGS, plus a version entry. It is filled either by parsing JSON,
 * keeping only string and nested-object values, or by copying non-empty attributes from an
 * ExifInterface. getAttribute translates a tag name to its hex number through the static
 * XIAOMI_TAG_NAME_NUM table before the lookup.
 */
package com.miui.camerainfra.exif.identifier;

import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiInfo {

    /**
     * Maps each tag name to its lowercase hex number with no 0x prefix or padding, so a tag
     * numbered 0x1A maps to "1a".
     */
    public static Map XIAOMI_TAG_NAME_NUM = tagNameToNum();
    public static String VERSION = "version";

    private String TAG = "";

    private Map map = new HashMap<>();

    public XiaomiInfo(String json) throws JSONException {
        if (ExifInterface.DEBUG) {
            Log.d("ExifInterface", "XiaomiInfo create by json ");
        }
        JSONObject jsonObject = new JSONObject(json);
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            // Nested objects are kept as their JSON text; numbers, booleans and other values
            // become empty and are skipped below.
            String v = (value instanceof JSONObject) ? value.toString()
                    : (value instanceof String ? (String) value : "");
            if (ExifInterface.DEBUG) {
                Log.d(TAG, "" + key + " " + v);
            }
            if (!v.isEmpty()) {
                map.put(key, v);
            }
        }
    }

    public XiaomiInfo(ExifInterface exif) {
        update(exif);
    }

    private static Map tagNameToNum() {
        Map map = new HashMap();
        for (ExifInterface.ExifTag tag : ExifInterface.IFD_XIAOMI_TAGS) {
            map.put(tag.name, Integer.toHexString(tag.number));
        }
        return map;
    }

    public void update(ExifInterface exif) {
        if (ExifInterface.DEBUG) {
            Log.d(TAG, "XiaomiInfo create by ExifInterface");
        }
        String valueStr = String.valueOf(ExifInterface.IFD_XIAOMI_TAGS.length);
        // The version entry holds the count of known tags, so twelve tags store "12".
        map.put(VERSION, valueStr);
        for (int i = 0; i < ExifInterface.IFD_XIAOMI_TAGS.length; i++) {
            ExifInterface.ExifTag tag = ExifInterface.IFD_XIAOMI_TAGS[i];
            String number = Integer.toHexString(tag.number);
            valueStr = exif.getAttribute(tag.name);
            if (ExifInterface.DEBUG) {
                Log.d(TAG, "create XiaomiInfo Exif " + i + " " + tag.name + " " + number + " " + valueStr);
            }
            // Missing or empty attributes are skipped, but update never removes keys, so a tag
            // that is now empty keeps any value it had before.
            if (valueStr != null && !valueStr.isEmpty()) {
                map.put(number, valueStr);
            }
        }
    }

    public String toJson() {
        String json = new JSONObject(map).toString();
        if (ExifInterface.DEBUG) {
            Log.d(TAG, "" + json);
        }
        return json;
    }

    public String getAttribute(String tagName) {
        String number = (String) XIAOMI_TAG_NAME_NUM.get(tagName);
        // Both an unknown name and a known name with no stored value give null.
        if (number == null) {
            return null;
        }
        return (String) map.get(number);
    }

    @Override
    public String toString() {
        String s =
                ""
                        + map
                        + "}";
        return s;
    }
}

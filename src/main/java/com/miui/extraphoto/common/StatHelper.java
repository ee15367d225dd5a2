/*
 * Reports usage statistics by broadcasting intents to the gallery package with a fixed action.
 * Every send method starts from getBaseIntent, writes a stat_type code, adds the extras for that
 * kind of event and broadcasts through the given Context. There are four kinds: count events, page
 * start, page end and string properties. Page and property sends silently drop empty input, while
 * count sends never do. No state is kept between calls.
 */
package com.miui.extraphoto.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

public class StatHelper {
    public static final String MOTION_PHOTO_PLAY_PRESS = "motion_photo_play_press";
    public static final String MOTION_PHOTO_SAVE = "motion_photo_save";
    public static final String MOTION_PHOTO_SAVE_FAIL = "motion_photo_save_fail";
    public static final String MOTION_PHOTO_SELECT_FRAME = "motion_photo_select_frame";

    public static final String PHOTO_EXTRA = "photo_extra";

    public static final String PARAM_TYPE = "type";
    public static final String PARAM_MODE = "mode";
    // count
    public static final String DOC_PHOTO_CANCEL = "doc_photo_cancel";
    public static final String DOC_PHOTO_SAVE = "doc_photo_save";
    public static final String DOC_PHOTO_ADJUST = "doc_photo_adjust";
    public static final String PARAM_ADJUST = "adjust";
    public static final String PARAM_REPICK = "repick";
    public static final String DOC_PHOTO_CAMERA_DOC_CANCEL = "doc_photo_camera_doc_cancel";
    public static final String DOC_PHOTO_CAMERA_DOC_SAVE = "doc_photo_camera_doc_save";
    public static final String DOC_PHOTO_CAMERA_DOC_ADJUST_PREVIEW = "doc_photo_camera_doc_adjust_preview";
    public static final String DOC_PHOTO_CAMERA_IDCARD_CANCEL = "doc_photo_camera_idcard_cancel";
    public static final String DOC_PHOTO_CAMERA_IDCARD_SAVE = "doc_photo_camera_idcard_save";
    public static final String DOC_PHOTO_CAMERA_IDCARD_ADJUST = "doc_photo_camera_idcard_adjust";

    /**
     * Target package for every stat broadcast, set by getBaseIntent.
     */
    public static final String GALLERY_PACKAGE_NAME = "com.miui.gallery";
    public static final String GALLERY_EXTERNAL_PHOTOPAGE_ACTIVITY_PATH = "com.miui.gallery.activity.ExternalPhotoPageActivity";

    /**
     * Action set on every intent built by getBaseIntent.
     */
    private static final String ACTION_EXTRA_PHOTO_STAT = "com.miui.motionphoto.action.EXTRA_PHOTO_STAT";

    /**
     * Holds one STAT_TYPE_* code, which tells the kind of event and so which other extras are
     * present.
     */
    private static final String KEY_STAT_TYPE = "stat_type";

    private static final String KEY_STAT_EVENT = "stat_event"; // necessary
    private static final String KEY_SUB_EVENT = "sub_event"; // optional
    private static final String KEY_PARAM_KEYS = "param_keys"; // optional
    private static final String KEY_PARAM_VALUES = "param_values"; // optional

    private static final String KEY_PAGE = "page"; // necessary

    private static final String KEY_STRING_PROPERTY = "string_property";
    private static final String KEY_STRING_VALUE = "string_value";

    /**
     * Codes written under KEY_STAT_TYPE; each send method writes exactly one.
     */
    private static final int STAT_TYPE_COUNT = 0;
    private static final int STAT_TYPE_STRING_PROPERTY = 1;
    private static final int STAT_TYPE_PAGE_START = 2;
    private static final int STAT_TYPE_PAGE_END = 3;

    /**
     * Count event stat
     *
     * @param statEvent main event
     * @param subEvent  sub event
     * @param params    event parameters
     */
    public static void sendCountEvent(Context context, String statEvent, String subEvent, Map<String, String> params) {
        // No argument is checked here, so a null statEvent or subEvent is still put as an extra.
        Intent intent = getBaseIntent();
        intent.putExtra(KEY_STAT_TYPE, STAT_TYPE_COUNT);
        intent.putExtra(KEY_STAT_EVENT, statEvent);
        intent.putExtra(KEY_SUB_EVENT, subEvent);
        // The map is flattened into two parallel lists filled from the same entry walk, so index i
        // of keys pairs with index i of values; {mode=a} gives keys [mode] and values [a]. A null
        // or empty map adds neither list.
        if (params != null && params.size() > 0) {
            ArrayList<String> keys = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                keys.add(entry.getKey());
                values.add(entry.getValue());
            }
            intent.putStringArrayListExtra(KEY_PARAM_KEYS, keys);
            intent.putStringArrayListExtra(KEY_PARAM_VALUES, values);
        }
        // Because the intent names a package, only components in the gallery package can receive
        // it.
        context.sendBroadcast(intent);
    }

    /**
     * Page start stat
     *
     * @param pageName page name to start
     */
    public static void sendPageStartEvent(Context context, String pageName) {
        sendPageEvent(context, pageName, true);
    }

    /**
     * Page end stat
     *
     * @param pageName page name to end
     */
    public static void sendPageEndEvent(Context context, String pageName) {
        sendPageEvent(context, pageName, false);
    }

    /**
     * Send page stat
     *
     * @param pageName page name
     * @param start    true start/false end
     */
    private static void sendPageEvent(Context context, String pageName, boolean start) {
        // A null or empty page name sends nothing.
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        Intent intent = getBaseIntent();
        // A true start writes 2 (page start) and a false one writes 3 (page end).
        intent.putExtra(KEY_STAT_TYPE, start ? STAT_TYPE_PAGE_START : STAT_TYPE_PAGE_END);
        intent.putExtra(KEY_PAGE, pageName);
        context.sendBroadcast(intent);
    }

    /**
     * String property stat
     *
     * @param property name
     * @param value    string value
     */
    public static void sendStringPropertyEvent(Context context, String property, String value) {
        // Both property and value must be non-empty, or nothing is sent.
        if (TextUtils.isEmpty(property) || TextUtils.isEmpty(value)) {
            return;
        }
        Intent intent = getBaseIntent();
        intent.putExtra(KEY_STAT_TYPE, STAT_TYPE_STRING_PROPERTY);
        intent.putExtra(KEY_STRING_PROPERTY, property);
        intent.putExtra(KEY_STRING_VALUE, value);
        context.sendBroadcast(intent);
    }

    /**
     * Builds the common intent: the stat action and the gallery package, with no extras yet.
     */
    private static Intent getBaseIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_EXTRA_PHOTO_STAT);
        intent.setPackage(GALLERY_PACKAGE_NAME);
        return intent;
    }
}

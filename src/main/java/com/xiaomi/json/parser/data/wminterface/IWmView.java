package com.xiaomi.json.parser.data.wminterface;

import com.xiaomi.cam.watermark.WmTranslator;
import com.xiaomi.cam.watermark.WmUserConfig;
import com.xiaomi.json.parser.data.wmimp.WmRes;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of the watermark layout tree: a layout or a view parsed from the template JSON.
 */
public interface IWmView {
    String getId();

    String getSettingOptionalType();

    String getLayerGroup();

    boolean isOptional();

    boolean isEnable();

    void enable(boolean enabled);

    void parseConfig(JSONObject jsonObject, WmTranslator wmTranslator);

    void saveMiviLayout(JSONArray viewList, WmRes res, WmUserConfig userConfig);
}

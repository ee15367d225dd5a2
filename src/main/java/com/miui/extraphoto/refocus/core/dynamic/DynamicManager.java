/*
 * Supplies a DynamicEffect for each list position from the loaded configs, and releases them
 * together.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import java.util.List;

public interface DynamicManager {
    void setDynamicConfigs(List<DynamicConfig> configs);
    DynamicEffect getDynamicEffect(int position);

    void release();
}

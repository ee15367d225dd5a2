package com.miui.extraphoto.common;

/**
 * Implemented by components that report WCG support.
 */
public interface WcgSupportRecognizer {

    /**
     * 是否支持WCG
     * @return true：支持  false：不支持
     */
    boolean isSupportWcg();
}

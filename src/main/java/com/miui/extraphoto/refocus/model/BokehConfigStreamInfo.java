/*
 * Carries a stream configuration header (mask, version, length, crc32) fixed at construction, plus
 * a zoom focal and an active capability index that can change afterwards; toString prints them
 * all.
 */
package com.miui.extraphoto.refocus.model;

public class BokehConfigStreamInfo {
    private int mask;
    private int version;
    private int length;
    private int crc32;

    /**
     * Defaults to 0, so the first capability entry counts as active until
     * setActivateCapabilityIndex is called.
     */
    private int activateCapabilityIndex = 0;

    private float zoomFocal;

    public BokehConfigStreamInfo(int mask, int version, int length, int crc32) {
        this.mask = mask;
        this.version = version;
        this.length = length;
        this.crc32 = crc32;
    }

    public void setZoomFocal(float zoomFocal) {
        this.zoomFocal = zoomFocal;
    }

    public int getActivateCapabilityIndex() {
        return activateCapabilityIndex;
    }

    public void setActivateCapabilityIndex(int activateCapabilityIndex) {
        this.activateCapabilityIndex = activateCapabilityIndex;
    }

    @Override
    public String toString() {
        return "BokehConfigStreamInfo{" +
                "mask=" + mask +
                ", version=" + version +
                ", length=" + length +
                ", crc32=" + crc32 +
                ", zoomFocal=" + zoomFocal +
                ", activateCapabilityIndex=" + activateCapabilityIndex +
                '}';
    }
}

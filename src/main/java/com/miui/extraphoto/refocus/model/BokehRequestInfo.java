/*
 * Per-request bokeh settings: a header of mask, version, length and crc32 plus the zoom focal,
 * aperture and Madrid mode chosen for the request. Every field is set only in the constructor and
 * is read only through toString, for logging.
 */
package com.miui.extraphoto.refocus.model;

public class BokehRequestInfo {
    private int mask;
    private int version;
    private int length;
    private int crc32;

    private float zoomFocal;

    private float aperture;

    private int madridMode;

    public BokehRequestInfo(int mask, int version, int length, int crc32, float zoomFocal, float aperture, int madridMode) {
        this.mask = mask;
        this.version = version;
        this.length = length;
        this.crc32 = crc32;
        this.zoomFocal = zoomFocal;
        this.aperture = aperture;
        this.madridMode = madridMode;
    }

    @Override
    public String toString() {
        return "BokehRequestInfo{" +
                "mask=" + mask +
                ", version=" + version +
                ", length=" + length +
                ", crc32=" + crc32 +
                ", zoomFocal=" + zoomFocal +
                ", aperture=" + aperture +
                ", madridMode=" + madridMode +
                '}';
    }
}

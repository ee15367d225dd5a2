/*
 * Holds one parsed bokeh capability record. The constructor fixes a header of mask, version,
 * length, crc32, numMax, num and defaultZoom and starts an empty list of BokehInfo entries. Vendor
 * ID, fps range, HDR mask and three list sizes are filled in later through setters. toString
 * prints every field, including each BokehInfo's own toString, for logging.
 */
package com.miui.extraphoto.refocus.model;

import android.util.Range;

import java.util.ArrayList;

public class BokehCapInfo {
    private int mask;
    private int version;
    private int length;
    private int crc32;
    private int numMax;
    private int num;
    private float defaultZoom;

    private ArrayList<BokehInfo> bokehInfos;

    private int algoVendorID;

    private Range availableTargetFpsRanges;

    private int hdrSupportMask;

    /**
     * Starts at 92 unless setSizeofBokehConfigStreamInfoList replaces it; nothing in this class
     * derives the number.
     */
    private int sizeofBokehConfigStreamInfoList = 92;

    /**
     * Starts at 126 until setSizeofBokehConfigRequestInfoList is called.
     */
    private int sizeofBokehConfigRequestInfoList = 126;

    /**
     * Unlike the two sizes above it has no preset, so it stays 0 until its setter runs.
     */
    private int sizeofBokehResultInfoList;

    public BokehCapInfo(int mask, int version, int length, int crc32, int numMax, int num, float defaultZoom) {
        this.mask = mask;
        this.version = version;
        this.length = length;
        this.crc32 = crc32;
        this.numMax = numMax;
        this.num = num;
        this.defaultZoom = defaultZoom;
        // Created here so that getBokehInfos never returns null unless setBokehInfos is given
        // null.
        bokehInfos = new ArrayList();
    }

    /**
     * Returns the list itself, so entries a caller adds show up in toString without a setter call.
     */
    public ArrayList<BokehInfo> getBokehInfos() {
        return bokehInfos;
    }

    public void setBokehInfos(ArrayList<BokehInfo> bokehInfos) {
        this.bokehInfos = bokehInfos;
    }

    public void setAlgoVendorID(int algoVendorID) {
        this.algoVendorID = algoVendorID;
    }

    public void setAvailableTargetFpsRanges(Range availableTargetFpsRanges) {
        this.availableTargetFpsRanges = availableTargetFpsRanges;
    }

    public void setHdrSupportMask(int hdrSupportMask) {
        this.hdrSupportMask = hdrSupportMask;
    }

    public void setSizeofBokehConfigStreamInfoList(int sizeofBokehConfigStreamInfoList) {
        this.sizeofBokehConfigStreamInfoList = sizeofBokehConfigStreamInfoList;
    }

    public void setSizeofBokehConfigRequestInfoList(int sizeofBokehConfigRequestInfoList) {
        this.sizeofBokehConfigRequestInfoList = sizeofBokehConfigRequestInfoList;
    }

    public void setSizeofBokehResultInfoList(int sizeofBokehResultInfoList) {
        this.sizeofBokehResultInfoList = sizeofBokehResultInfoList;
    }

    @Override
    public String toString() {
        return "BokehCapInfo{" +
                "mask=" + mask +
                ", version=" + version +
                ", length=" + length +
                ", crc32=" + crc32 +
                ", numMax=" + numMax +
                ", num=" + num +
                ", defaultZoom=" + defaultZoom +
                ", bokehInfos=" + bokehInfos +
                ", algoVendorId=" + algoVendorID +
                ", availableTargetFpsRanges=" + availableTargetFpsRanges +
                ", hdrSupportMask=" + hdrSupportMask +
                ", sizeofBokehConfigStreamInfoList=" + sizeofBokehConfigStreamInfoList +
                ", sizeofBokehConfigRequestInfoList=" + sizeofBokehConfigRequestInfoList +
                ", sizeofBokehResultInfoList=" + sizeofBokehResultInfoList +
                '}';
    }
}

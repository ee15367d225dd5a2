/*
 * Describes one bokeh capability entry: a zoom focal range, an equivalent focal length, group and
 * zoom-support values, the allowed Madrid modes with a default, the aperture list, a map of
 * default apertures, preview sizes and a depth output size. Fields are filled one by one through
 * setters and read back only through the two list getters and toString. The collections start
 * empty rather than null, so the getters and toString work before any setter runs.
 */
package com.miui.extraphoto.refocus.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BokehInfo {
    private float zoomFocalStart;

    private float zoomFocalEnd;

    private float equivalentFocalLength135;

    private int zoomFocalGroup;

    private int isSupportZoom;

    /**
     * Handed out directly by getMadridModeList, so callers can fill it in place instead of calling
     * the setter.
     */
    private ArrayList<Integer> madridModeList = new ArrayList();

    // 默认MadridMode
    private int defaultMadridMode;

    private ArrayList<Float> apertures = new ArrayList();

    /**
     * Raw map; toString prints only its values, as an array, and drops the keys.
     */
    private HashMap defaultApertureMap = new HashMap();

    private Map previewSizes = new HashMap();

    private String depthOutSize;

    public void setZoomFocalStart(float zoomFocalStart) {
        this.zoomFocalStart = zoomFocalStart;
    }

    public void setZoomFocalEnd(float zoomFocalEnd) {
        this.zoomFocalEnd = zoomFocalEnd;
    }

    public ArrayList<Integer> getMadridModeList() {
        return madridModeList;
    }

    public void setMadridModeList(ArrayList<Integer> madridModeList) {
        this.madridModeList = madridModeList;
    }

    public void setDefaultMadridMode(int defaultMadridMode) {
        this.defaultMadridMode = defaultMadridMode;
    }

    public ArrayList<Float> getApertures() {
        return apertures;
    }

    public void setApertures(ArrayList<Float> apertures) {
        this.apertures = apertures;
    }

    @Override
    public String toString() {
        // Ends with a newline, so a list of entries printed inside BokehCapInfo shows each entry
        // on its own line.
        return "BokehInfo{" +
                "zoomFocalStart=" + zoomFocalStart +
                ", zoomFocalEnd=" + zoomFocalEnd +
                ", equivalentFocalLength135=" + equivalentFocalLength135 +
                ", zoomFocalGroup=" + zoomFocalGroup +
                ", isSupportZoom=" + isSupportZoom +
                ", madridModeList=" + madridModeList +
                ", defaultMadridMode=" + defaultMadridMode +
                ", apertures=" + apertures +
                ", defaultaperture=" + Arrays.toString(defaultApertureMap.values().toArray()) +
                ", previewSizes=" + previewSizes +
                ", depthOutSize=" + depthOutSize +
                "}\n";
    }

    public void setEquivalentFocalLength135(float equivalentFocalLength135) {
        this.equivalentFocalLength135 = equivalentFocalLength135;
    }

    public void setZoomFocalGroup(int zoomFocalGroup) {
        this.zoomFocalGroup = zoomFocalGroup;
    }

    public void setIsSupportZoom(int isSupportZoom) {
        this.isSupportZoom = isSupportZoom;
    }

    public void setPreviewSizes(Map previewSizes) {
        this.previewSizes = previewSizes;
    }

    /**
     * The size stays raw text and is never parsed here; toString shows it exactly as given.
     */
    public void setDepthOutSizes(String depthOutSize) {
        this.depthOutSize = depthOutSize;
    }


    public void setDefaultApertureMap(HashMap defaultApertureMap) {
        this.defaultApertureMap = defaultApertureMap;
    }
}

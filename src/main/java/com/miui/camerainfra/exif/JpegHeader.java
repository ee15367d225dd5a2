package com.miui.camerainfra.exif;

public class JpegHeader {
    /**
     * Start-of-frame markers: 0xFFC0 to 0xFFCF except DHT (C4), JPG (C8) and DAC (CC).
     */
    public static boolean isSofMarker(short marker) {
        return marker >= (short) 0xFFC0 && marker <= (short) 0xFFCF && marker != (short) 0xFFC4
                && marker != (short) 0xFFC8 && marker != (short) 0xFFCC;
    }
}

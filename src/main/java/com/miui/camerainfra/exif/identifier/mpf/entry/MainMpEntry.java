/*
 * Holds 0x00030000 (shift binds before |), the MP entry attribute that updateOffset leaves
 * unshifted.
 */
package com.miui.camerainfra.exif.identifier.mpf.entry;

public abstract class MainMpEntry {
    public static int attribute = 0x00 | 0x03 << 16;
}

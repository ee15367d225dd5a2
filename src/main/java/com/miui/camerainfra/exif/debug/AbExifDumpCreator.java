/*
 * Template for building an ExifDump: a subclass supplies plugins through insertDumpPlugins, and
 * create adds each one to a new dump before calling initDebug on it.
 */
package com.miui.camerainfra.exif.debug;

import java.util.ArrayList;

public abstract class AbExifDumpCreator {

    public final ExifDump create() {
        final ExifDump dump = new ExifDump();
        ArrayList plugins = insertDumpPlugins();
        if (plugins != null) {
            // The list is raw, so each element is cast here and must be an IDumpPlugin; a null
            // list just yields a dump with no plugins.
            plugins.forEach(plugin -> {
                dump.addPlugin((IDumpPlugin) plugin);
            });
        }
        dump.initDebug();
        return dump;
    }

    public abstract ArrayList insertDumpPlugins();

}

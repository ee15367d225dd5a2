/*
 * Contract for exporting: supply a target Storage, write into it, and react to a cancelled export.
 */
package com.miui.extraphoto.docphoto.manager;

import com.miui.extraphoto.common.storage.Storage;

public interface Exporter {
    Storage getExportStorage();

    boolean export(Storage storage);

    void onCancelExport();
}

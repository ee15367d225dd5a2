/*
 * Picks a strategy from the request's destination path: FILE inside this app's own specific
 * directory, MEDIA for media files in a subfolder, and SAF for everything else.
 */
package com.miui.mediaeditor.storage.process.suggest;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.utils.FilePathUtils;

public class AppendSuggester implements ISuggester {

    @Override
    public XRequest.Strategy suggest(XRequest request) {
        String path = request.getDstPath();
        if (FilePathUtils.isUnderSelfAppSpecificDirectory(path)) {
            return XRequest.Strategy.FILE;
        }
        // Media files sitting directly in the sdcard root are kept out of MEDIA and fall through
        // to SAF.
        if (FilePathUtils.isMedia(path) && !FilePathUtils.isUnderSdcardRootDirectly(path)) {
            return XRequest.Strategy.MEDIA;
        }
        return XRequest.Strategy.SAF;
    }
}

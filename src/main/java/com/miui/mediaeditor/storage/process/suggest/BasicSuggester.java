/*
 * Picks a strategy from the request's source path and type, checking in order. This app's specific
 * directory gives FILE. Media paths give MEDIA for queries, for inserts under the media
 * collections and for appends not directly in the sdcard root. FILE is returned next when the app
 * has all-files access and the path is directly in the sdcard root. SAF covers everything else.
 */
package com.miui.mediaeditor.storage.process.suggest;

import android.os.Environment;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.utils.FilePathUtils;

public class BasicSuggester implements ISuggester {

    @Override
    public XRequest.Strategy suggest(XRequest request) {
        String path = request.getPath();
        if (FilePathUtils.isUnderSelfAppSpecificDirectory(path)) {
            return XRequest.Strategy.FILE;
        }

        // Media paths whose type matches no case, or whose case condition fails, do not return
        // here and continue to the all-files check below.
        if (FilePathUtils.isMedia(path)) {
            XRequest.Type type = request.getType();
            switch (type) {
                case QUERY:
                    return XRequest.Strategy.MEDIA;
                case INSERT:
                    if (FilePathUtils.isUnderMediaCollections(path)) {
                        return XRequest.Strategy.MEDIA;
                    }
                    // A media insert outside the media collections breaks out and is judged by the
                    // sdcard-root rule instead of getting MEDIA.
                    break;
                case APPEND:
                    if (!FilePathUtils.isUnderSdcardRootDirectly(path)) {
                        return XRequest.Strategy.MEDIA;
                    }
                    break;
            }
        }

        // Environment.isExternalStorageManager reports all-files access. For example, an append of
        // a media file directly in the sdcard root skips MEDIA above, then gets FILE here when
        // that access is granted and SAF when it is not.
        if (Environment.isExternalStorageManager() && FilePathUtils.isUnderSdcardRootDirectly(path)) {
            return XRequest.Strategy.FILE;
        }

        return XRequest.Strategy.SAF;
    }
}

/*
 * Suggests FILE for every request, whatever its type or path.
 */
package com.miui.mediaeditor.storage.process.suggest;

import com.miui.mediaeditor.storage.entrance.XRequest;

public class SetLastModifiedSuggester implements ISuggester {

    @Override
    public XRequest.Strategy suggest(XRequest request) {
        return XRequest.Strategy.FILE;
    }
}

/*
 * Contract that maps an XRequest to an XRequest.Strategy. Implementations may return null.
 */
package com.miui.mediaeditor.storage.process.suggest;

import com.miui.mediaeditor.storage.entrance.XRequest;

public interface ISuggester {

    XRequest.Strategy suggest(XRequest request);
}

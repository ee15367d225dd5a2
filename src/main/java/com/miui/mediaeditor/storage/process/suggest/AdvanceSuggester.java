/*
 * Returns FOREACH for CHECK_PERMISSION requests and null for every other request type.
 */
package com.miui.mediaeditor.storage.process.suggest;

import com.miui.mediaeditor.storage.entrance.XRequest;

public class AdvanceSuggester implements ISuggester {

    @Override
    public XRequest.Strategy suggest(XRequest request) {
        XRequest.Type type = request.getType();
        switch (type) {
            case CHECK_PERMISSION:
                return XRequest.Strategy.FOREACH;
        }
        // A null result means this suggester offers no strategy for the request's type.
        return null;
    }
}

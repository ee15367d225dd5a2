/*
 * Validates a last-modified update by requiring a document file on the request; no path is checked
 * or normalized.
 */
package com.miui.mediaeditor.storage.check;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;

public class SetLastModifiedChecker extends ParamsChecker {
    @Override
    public XResult check(XRequest request) {
        if (request.getDocumentFile() == null) {
            return XResult.fail("empty document file");
        }
        return XResult.success();
    }
}

/*
 * Validates a request for fetching a document file. It needs a non-empty, normalizable path,
 * stored back in normalized form, and a permission. An Activity context is needed only when the
 * request asks for permission to be requested automatically.
 */
package com.miui.mediaeditor.storage.check;

import android.app.Activity;
import android.text.TextUtils;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;

public class GetDocumentFileChecker extends ParamsChecker {
    @Override
    public XResult check(XRequest request) {
        if (TextUtils.isEmpty(request.getPath())) {
            return XResult.fail("empty path");
        }
        if (!normalize(request.getPath(), request, XRequest::setPath)) {
            return XResult.fail("error: normalize error");
        }
        if (request.getPermission() == null) {
            return XResult.fail("empty permission");
        }
        // With requestPermission false, the context is never examined, so a null or non-Activity
        // context passes.
        if (request.isRequestPermission()) {
            if (request.getActivityContext() == null) {
                return XResult.fail("empty activity context with auto request permission");
            }
            if (!(request.getActivityContext() instanceof Activity)) {
                return XResult.fail("need activity context");
            }
        }
        return XResult.success();
    }
}

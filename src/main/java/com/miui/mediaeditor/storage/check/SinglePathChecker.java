/*
 * Validates single-path requests by requiring a non-empty path that normalizes successfully, and
 * stores the normalized form back in the request.
 */
package com.miui.mediaeditor.storage.check;

import android.text.TextUtils;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;

public class SinglePathChecker extends ParamsChecker {
    @Override
    public XResult check(XRequest request) {
        if (TextUtils.isEmpty(request.getPath())) {
            return XResult.fail("error:empty path");
        }
        if (!normalize(request.getPath(), request, XRequest::setPath)) {
            return XResult.fail("error: normalize error");
        }
        return XResult.success();
    }
}

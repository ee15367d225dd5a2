/*
 * Validates requests that name a source and a destination path. Each path must be non-empty and
 * normalizable, and each normalized form is written back into the request through its setter.
 */
package com.miui.mediaeditor.storage.check;

import android.text.TextUtils;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;

public class DualPathChecker extends ParamsChecker {
    @Override
    public XResult check(XRequest request) {
        if (TextUtils.isEmpty(request.getSrcPath())) {
            return XResult.fail("error:empty src");
        }
        // The source is normalized and stored before the destination is looked at, so a failure on
        // the destination leaves the source already rewritten.
        if (!normalize(request.getSrcPath(), request, XRequest::setSrcPath)) {
            return XResult.fail("error: normalize src error");
        }

        if (TextUtils.isEmpty(request.getDstPath())) {
            return XResult.fail("error:empty dst path");
        }
        if (!normalize(request.getDstPath(), request, XRequest::setDstPath)) {
            return XResult.fail("error: normalize dst error");
        }

        return XResult.success();
    }
}

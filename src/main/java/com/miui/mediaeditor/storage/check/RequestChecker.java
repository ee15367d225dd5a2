/*
 * Validates a request to ask for permission. In order, it checks for an Activity context, a
 * non-empty path, a successful normalization that rewrites the path in place, and a listener,
 * returning the first failure.
 */
package com.miui.mediaeditor.storage.check;

import android.app.Activity;
import android.text.TextUtils;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;

/**
 * listener：non-null
 * context：must be an activity
 * path(dirPath/filePath) non-empty
 */
public class RequestChecker extends ParamsChecker {

    @Override
    public XResult check(XRequest request) {
        if (!(request.getActivityContext() instanceof Activity)) {
            return XResult.fail("[ParamChecker][check][not an activityContext]");
        }
        if (TextUtils.isEmpty(request.getPath())) {
            return XResult.fail("error:empty path");
        }
        if (!normalize(request.getPath(), request, XRequest::setPath)) {
            return XResult.fail("error: normalize error");
        }
        // The listener is checked after normalization, so a request rejected here already holds
        // its normalized path.
        if (request.getRequestPermissionListener() == null) {
            return XResult.fail("error:empty listener");
        }
        return XResult.success();
    }
}

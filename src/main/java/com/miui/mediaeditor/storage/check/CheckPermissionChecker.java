/*
 * Validates a request before a permission check. It rejects an empty path, rewrites the path in
 * place with its normalized form, then rejects a null permission, returning the first failure or
 * success.
 */
package com.miui.mediaeditor.storage.check;

import android.text.TextUtils;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;

/**
 * path(dirPath/filePath)，permission non-null
 */
public class CheckPermissionChecker extends ParamsChecker {
    @Override
    public XResult check(XRequest request) {
        if (TextUtils.isEmpty(request.getPath())) {
            return XResult.fail("error:empty path");
        }
        // The path is rewritten before the permission test, so a request failing on a null
        // permission still carries its normalized path.
        if (!normalize(request.getPath(), request, XRequest::setPath)) {
            return XResult.fail("error: normalize error");
        }
        if (request.getPermission() == null) {
            return XResult.fail("error:empty permission");
        }
        return XResult.success();
    }
}

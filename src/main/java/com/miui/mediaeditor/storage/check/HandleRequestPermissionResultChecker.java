/*
 * Accepts a permission-result request only when its context is an Activity; instanceof is false
 * for null, so a missing context also fails.
 */
package com.miui.mediaeditor.storage.check;

import android.app.Activity;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;

public class HandleRequestPermissionResultChecker extends ParamsChecker {
    @Override
    public XResult check(XRequest request) {
        if (!(request.getActivityContext() instanceof Activity)) {
            return XResult.fail("[ParamChecker][check][not an activityContext]");
        }
        return XResult.success();
    }
}

/*
 * Fluent builder for XRequest. Each setter writes one field of a private Params holder and returns
 * the builder, so calls can be chained, and build() copies the collected values onto a fresh
 * XRequest. Fields left unset keep the defaults declared in Params.
 */
package com.miui.mediaeditor.storage.entrance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

public class Builder {

    /**
     * One Params instance lives for the builder's whole life and is reused by every build() call.
     */
    private Params params;

    public Builder() {
        params = new Params();
    }

    public Builder setPath(String path) {
        params.path = path;
        return this;
    }

    public Builder setType(XRequest.Type type) {
        params.type = type;
        return this;
    }

    public Builder setStrategy(XRequest.Strategy strategy) {
        params.strategy = strategy;
        return this;
    }

    public Builder setPermission(XStorage.Permission permission) {
        params.permission = permission;
        return this;
    }

    public Builder setRequestCode(int requestCode) {
        params.requestCode = requestCode;
        return this;
    }


    public Builder setRequestPermission(boolean requestPermission) {
        params.requestPermission = requestPermission;
        return this;
    }

    public Builder setRecursive(boolean recursive) {
        params.recursive = recursive;
        return this;
    }

    public Builder setBundle(Bundle bundle) {
        params.bundle = bundle;
        return this;
    }

    public Builder setActivityContext(Context activityContext) {
        params.activityContext = activityContext;
        return this;
    }

    public Builder setInvoker(String invoker) {
        params.invoker = invoker;
        return this;
    }

    public Builder setFolder(boolean folder) {
        params.folder = folder;
        return this;
    }

    public Builder setRequestPermissionListener(RequestPermissionListener listener) {
        params.requestPermissionListener = listener;
        return this;
    }

    /**
     * Every call returns a new request holding the values set so far. Setters called afterwards
     * affect only later builds, but object references such as the Bundle or context are shared by
     * all requests built.
     */
    public XRequest build() {
        XRequest request = new XRequest();
        request.apply(params);
        return request;
    }

    /**
     * Plain holder whose fields mirror XRequest one for one, so XRequest.apply can copy them
     * across.
     */
    static class Params {
        String path;
        String displayName;
        XRequest.Type type;
        XRequest.Strategy strategy;
        String srcPath;
        String dstPath;
        XStorage.Permission permission;
        int requestCode;
        int resultCode;
        Intent data;
        boolean requestPermission;
        /**
         * recursive, checkPermission and checkValid start true here, whereas a bare XRequest field
         * starts false, so requests from this builder default to true.
         */
        boolean recursive = true;
        boolean directory;
        boolean checkPermission = true;
        boolean checkValid = true;
        Bundle bundle;
        DocumentFile documentFile;
        long time;
        Context activityContext;
        /**
         * invoker defaults to an empty string rather than null.
         */
        String invoker = "";
        boolean folder;
        RequestPermissionListener requestPermissionListener;

        /**
         * The strategy starts as SUGGEST unless setStrategy replaces it; passing null is stored as
         * null.
         */
        public Params() {
            strategy = XRequest.Strategy.SUGGEST;
        }
    }
}

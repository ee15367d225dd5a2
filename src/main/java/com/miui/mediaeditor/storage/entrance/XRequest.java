/*
 * Request object carried through checking and processing. It is filled from Builder.Params through
 * the package-private apply method. Only path, strategy, srcPath and dstPath have public setters,
 * which checkers use to write normalized paths back in place. It also classifies COPY and MOVE as
 * advanced and supports shallow cloning.
 */
package com.miui.mediaeditor.storage.entrance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

/**
 * 请求对象
 */
public class XRequest implements Cloneable {
    private Type type;
    private String path;
    /**
     * Starts as SUGGEST, but apply overwrites it with whatever Params holds.
     */
    private Strategy strategy = Strategy.SUGGEST;
    private String srcPath;
    private String dstPath;
    private XStorage.Permission permission;
    private int requestCode;
    private int resultCode;
    private Intent data;
    private boolean requestPermission;
    /**
     * recursive, checkPermission and checkValid default to false on a bare instance; requests made
     * by Builder receive true unless changed.
     */
    private boolean recursive;
    private boolean checkPermission;
    private boolean checkValid;
    private Bundle bundle;
    private boolean directory;
    private DocumentFile documentFile;
    private long time;
    private Context activityContext;
    private String invoker;
    private String displayName;
    private boolean folder;
    private RequestPermissionListener requestPermissionListener;

    public String getPath() {
        return path;
    }

    /**
     * Checkers call this through a method reference to replace the path with its normalized form.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public Type getType() {
        return type;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
    }

    public String getSrcPath() {
        return srcPath;
    }

    /**
     * Written by the dual-path checker after normalizing the source path.
     */
    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDstPath() {
        return dstPath;
    }

    public void setDstPath(String dstPath) {
        this.dstPath = dstPath;
    }


    public XStorage.Permission getPermission() {
        return permission;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }

    public boolean isRequestPermission() {
        return requestPermission;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isCheckPermission() {
        return checkPermission;
    }

    public boolean isCheckValid() {
        return checkValid;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    public long getTime() {
        return time;
    }

    public Context getActivityContext() {
        return activityContext;
    }

    public String getInvoker() {
        return invoker;
    }

    public boolean isFolder() {
        return folder;
    }


    public RequestPermissionListener getRequestPermissionListener() {
        return requestPermissionListener;
    }

    /**
     * Copies every Params field across. References such as Bundle, Intent, DocumentFile, Context
     * and the listener are shared with the builder rather than copied.
     */
    void apply(Builder.Params params) {
        this.path = params.path;
        this.displayName = params.displayName;
        this.type = params.type;
        this.strategy = params.strategy;
        this.srcPath = params.srcPath;
        this.dstPath = params.dstPath;
        this.permission = params.permission;
        this.requestCode = params.requestCode;
        this.resultCode = params.resultCode;
        this.data = params.data;
        this.requestPermission = params.requestPermission;
        this.recursive = params.recursive;
        this.checkPermission = params.checkPermission;
        this.checkValid = params.checkValid;
        this.bundle = params.bundle;
        this.directory = params.directory;
        this.documentFile = params.documentFile;
        this.time = params.time;
        this.activityContext = params.activityContext;
        this.invoker = params.invoker;
        this.folder = params.folder;
        this.requestPermissionListener = params.requestPermissionListener;
    }

    /**
     * Decides which checker and suggester XFactory creates for a request.
     */
    public enum Type {
        QUERY, INSERT, UPDATE, DELETE, DELETE_DIR, INSERT_DIR, APPEND, CHECK_PERMISSION, REQUEST_PERMISSION, HANDLE_REQUEST_PERMISSION_RESULT, GET_DOCUMENT_FILE, SET_LAST_MODIFIED, COPY, MOVE
    }

    public enum Strategy {
        SUGGEST,
        FOREACH,
        FILE,
        MEDIA,
        SAF
    }

    /**
     * Only some fields are included; bundle, data, document file, context, invoker and listener
     * are left out.
     */
    @Override
    public String toString() {
        return "XRequest{" +
                "type=" + type +
                ", permission=" + permission +
                ", strategy=" + strategy +
                ", path='" + path + '\'' +
                ", srcPath='" + srcPath + '\'' +
                ", dstPath='" + dstPath + '\'' +
                ", requestPermission=" + requestPermission +
                ", recursive=" + recursive +
                ", checkPermission=" + checkPermission +
                ", checkValid=" + checkValid +
                '}';
    }

    /**
     * super.clone copies fields one for one, so the clone shares the Bundle, Intent, DocumentFile,
     * Context and listener with the original. Changing a path through a setter on one does not
     * affect the other.
     */
    @Override
    public XRequest clone() {
        try {
            return (XRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected to run, since the class implements Cloneable.
            throw new InternalError(e);
        }
    }

    /**
     * True only for COPY and MOVE. A null type throws NullPointerException in the switch.
     */
    public boolean isAdvanced() {
        switch (type) {
            case COPY:
            case MOVE:
                return true;
            default:
                return false;
        }
    }
}

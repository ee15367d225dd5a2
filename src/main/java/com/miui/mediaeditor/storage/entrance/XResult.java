/*
 * Outcome of a check or operation. Static factories build success results that may carry a Uri or
 * DocumentFile, and failure results that carry an error code, an optional message, and optionally
 * an applicable flag with an applyPath. Fields left unset by a factory keep their defaults: null,
 * false or 0.
 */
package com.miui.mediaeditor.storage.entrance;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public class XResult {
    private boolean success;
    private Uri uri;
    /**
     * Stays 0 in every success result, since no success factory sets it.
     */
    private int errorCode;
    private String errorMsg;
    /**
     * Set only by the four-argument fail factory; every other result leaves it false.
     */
    private boolean applicable;
    private String applyPath;
    private DocumentFile documentFile;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isApplicable() {
        return applicable;
    }

    public void setApplicable(boolean applicable) {
        this.applicable = applicable;
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    public void setDocumentFile(DocumentFile documentFile) {
        this.documentFile = documentFile;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getApplyPath() {
        return applyPath;
    }

    public void setApplyPath(String applyPath) {
        this.applyPath = applyPath;
    }
    /**
     * Leaves errorMsg null, so toString shows errorMsg='null'.
     */
    public static XResult fail(int errorCode) {
        XResult result = new XResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        return result;
    }

    /**
     * Every failure built from a message alone gets error code 101; the checkers use this form.
     */
    public static XResult fail(String errorMsg) {
        XResult result = new XResult();
        result.setSuccess(false);
        result.setErrorCode(101);
        result.setErrorMsg(errorMsg);
        return result;
    }

    /**
     * Unlike fail(String), the caller chooses the code, so the message and code can be paired
     * freely.
     */
    public static XResult fail(int errorCode, String errorMsg) {
        XResult result = new XResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setErrorMsg(errorMsg);
        return result;
    }

    /**
     * Failure that can also carry an applicable flag and an applyPath alongside the code and
     * message.
     */
    public static XResult fail(int errorCode, String errorMsg,
                               boolean applicable, String applyPath) {
        XResult result = new XResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setErrorMsg(errorMsg);
        result.setApplicable(applicable);
        result.setApplyPath(applyPath);
        return result;
    }

    /**
     * Same as fail(101): code 101 and no message.
     */
    public static XResult fail() {
        return fail(101);
    }

    /**
     * Leaves the document file null; success(DocumentFile) leaves the Uri null instead.
     */
    public static XResult success(Uri uri) {
        XResult result = new XResult();
        result.setSuccess(true);
        result.setUri(uri);
        return result;
    }

    public static XResult success(DocumentFile documentFile) {
        XResult result = new XResult();
        result.setSuccess(true);
        result.setDocumentFile(documentFile);
        return result;
    }

    /**
     * Carries no payload: uri and documentFile are both null.
     */
    public static XResult success() {
        XResult result = new XResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * Prints errorCode and errorMsg alongside the other fields but leaves out documentFile.
     */
    @Override
    public String toString() {
        return "Result{" +
                "success=" + success +
                ", uri=" + uri +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", applicable=" + applicable +
                ", applyPath='" + applyPath + '\'' +
                '}';
    }
}

/*
 * Shared base for storage executors. execute switches on the request type and sends each request
 * through a pipeline: check permission, check validity against the path's current state, then run
 * the operation. Subclasses supply checkPermission, getTag and the three-argument getDocumentFile
 * that resolves a path. The default insert, query, update, append and insertDir succeed whenever
 * the resolved file exists. The permission-prompting methods here only log an error, and
 * isDirectory, listFiles and setLastModified return negative defaults, so subclasses override them
 * where their storage supports it.
 */
package com.miui.mediaeditor.storage.execute;

import android.app.Activity;
import android.content.Intent;

import androidx.documentfile.provider.DocumentFile;

import com.miui.mediaeditor.storage.entrance.DefaultRequestPermissionListener;
import com.miui.mediaeditor.storage.entrance.RequestPermissionListener;
import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.miui.mediaeditor.storage.utils.XLog;

import java.util.function.Function;

public abstract class Executor implements IExecutor {
    /**
     * Success needs a non-null resolved file that exists, and the result then carries its Uri;
     * anything else becomes a failure tagged with getTag.
     */
    public XResult insert(XRequest request) {
        DocumentFile documentFile = getDocumentFile(request.getPath(), XStorage.Permission.INSERT);
        if (documentFile != null && documentFile.exists()) {
            return XResult.success(documentFile.getUri());
        }
        return XResult.fail(String.format("[%s][insert]fail", getTag()));
    }

    public XResult query(XRequest request) {
        DocumentFile documentFile = getDocumentFile(request.getPath(), XStorage.Permission.QUERY);
        if (documentFile != null && documentFile.exists()) {
            return XResult.success(documentFile.getUri());
        }
        return XResult.fail(String.format("[%s][query]fail", getTag()));
    }

    public XResult update(XRequest request) {
        DocumentFile documentFile = getDocumentFile(request.getPath(), XStorage.Permission.UPDATE);
        if (documentFile != null && documentFile.exists()) {
            return XResult.success(documentFile.getUri());
        }
        return XResult.fail(String.format("[%s][update]fail", getTag()));
    }

    /**
     * Success also needs DocumentFile.delete to return true; the result carries no Uri because the
     * file has been removed.
     */
    public XResult delete(XRequest request) {
        DocumentFile documentFile = getDocumentFile(request.getPath(), XStorage.Permission.DELETE);
        if (documentFile != null && documentFile.exists() && documentFile.delete()) {
            return XResult.success();
        }
        return XResult.fail(String.format("[%s][delete]fail", getTag()));
    }

    /**
     * Resolves the path with DELETE_DIRECTORY and removes the folder with one delete call.
     * Emptiness is enforced only in checkValid, which rejects a non-empty folder unless recursive
     * is set.
     */
    public XResult deleteDir(XRequest request) {
        DocumentFile documentFile = getDocumentFile(request.getPath(), XStorage.Permission.DELETE_DIRECTORY);
        if (documentFile != null && documentFile.exists() && documentFile.delete()) {
            return XResult.success();
        }
        return XResult.fail(String.format("[%s][deleteDir]fail", getTag()));
    }

    public XResult insertDir(XRequest request) {
        DocumentFile documentFile = getDocumentFile(request.getPath(), XStorage.Permission.INSERT_DIRECTORY);
        if (documentFile != null && documentFile.exists()) {
            return XResult.success(documentFile.getUri());
        }
        return XResult.fail(String.format("[%s][insertDir]fail", getTag()));
    }

    /**
     * Only append passes the request bundle on to resolution; the other default operations resolve
     * with a null bundle through the two-argument getDocumentFile.
     */
    public XResult append(XRequest request) {
        DocumentFile documentFile = getDocumentFile(request.getPath(), XStorage.Permission.APPEND, request.getBundle());
        if (documentFile != null && documentFile.exists()) {
            return XResult.success(documentFile.getUri());
        }
        return XResult.fail(String.format("[%s][append]fail", getTag()));
    }

    /**
     * Default for executors that cannot prompt: it only logs, so the listener is never called.
     */
    public void requestPermission(Activity activity, String applyPath, boolean folderToSelect, RequestPermissionListener requestPermissionListener) {
        XLog.e(getTag(), "you can only requestPermission in saf");
    }

    public void doRequestPermission(Activity activity, String applyPath, RequestPermissionListener requestPermissionListener) {
        XLog.e(getTag(), "you can only doRequestPermission in saf");
    }

    public void handleRequestPermissionResult(Activity activity, int requestCode, int resultCode, Intent data) {
        XLog.e(getTag(), "you can only handleRequestPermissionResult in saf");
    }

    /**
     * Delegates with a null bundle; exists and most default operations resolve paths through here.
     */
    public DocumentFile getDocumentFile(String filePath, XStorage.Permission permission) {
        return getDocumentFile(filePath, permission, null);
    }

    public abstract XResult checkPermission(String filePath, XStorage.Permission permission);

    public abstract String getTag();

    /**
     * INSERT needs the path to be absent, and QUERY, UPDATE and DELETE need it present. Any other
     * type, APPEND included, returns true. Example: a COPY from an existing file to a free path
     * passes both the source check as QUERY and the destination check as INSERT.
     */
    private boolean checkValidCRUDA(String tmpPath, XRequest.Type type) {
        switch (type) {
            case INSERT:
                if (exists(tmpPath)) {
                    XLog.e(getTag(), "[checkValid][%s] file already exists", type);
                    return false;
                }
                break;
            case QUERY:
            case UPDATE:
            case DELETE:
                if (!exists(tmpPath)) {
                    XLog.e(getTag(), "[checkValid][%s] file not exists", type);
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Compares the request with what exists on storage now; a false return makes the caller report
     * the request as invalid without running the operation.
     */
    public boolean checkValid(XRequest request) {
        XRequest.Type type = request.getType();
        switch (type) {
            // INSERT and APPEND both need the target to be absent. Unless recursive is set, the
            // folder returned by BaseFileUtils.getParentFolderPath must also exist.
            case INSERT:
            case APPEND:
                if (exists(request.getPath())) {
                    XLog.e(getTag(), "[checkValid][%s] file already exists", type);
                    return false;
                }
                if (!request.isRecursive() && !exists(BaseFileUtils.getParentFolderPath(request.getPath()))) {
                    XLog.e(getTag(), "[checkValid][%s] parent not exists", type);
                    return false;
                }
                break;
            case QUERY:
            case UPDATE:
            case DELETE:
                return checkValidCRUDA(request.getPath(), type);
            // The base isDirectory returns false, so DELETE_DIR is invalid here unless a subclass
            // overrides it. A non-recursive delete also needs listFiles to return an empty array.
            case DELETE_DIR:
                String folderPath = request.getPath();
                if (request.isRecursive()) {
                    if (!exists(folderPath) || !isDirectory(folderPath)) {
                        return false;
                    }
                } else {
                    if (!exists(folderPath) || !isDirectory(folderPath) || listFiles(folderPath).length != 0) {
                        return false;
                    }
                }
                break;
            // A copy reads the source and creates the destination. The source is therefore checked
            // as QUERY, meaning it must exist, and the destination as INSERT, meaning it must be
            // absent.
            case COPY:
                String srcPath = request.getSrcPath();
                String dstPath = request.getDstPath();
                boolean srcValid = checkValidCRUDA(srcPath, XRequest.Type.QUERY);
                XLog.v("Executor", "[checkValid]srcValid=%b", srcValid);
                if (!srcValid) {
                    return false;
                }
                boolean dstValid = checkValidCRUDA(dstPath, XRequest.Type.INSERT);
                XLog.v("Executor", "[checkValid]dstValid=%b", dstValid);
                if (!dstValid) {
                    return false;
                }
                break;
            // A move removes its source, so the source is checked as DELETE, which has the same
            // must-exist rule as QUERY; the destination must be absent.
            case MOVE:
                String srcPath1 = request.getSrcPath();
                String dstPath1 = request.getDstPath();
                boolean srcValid1 = checkValidCRUDA(srcPath1, XRequest.Type.DELETE);
                XLog.v("Executor", "[checkValid]srcValid=%b", srcValid1);
                if (!srcValid1) {
                    return false;
                }
                boolean dstValid1 = checkValidCRUDA(dstPath1, XRequest.Type.INSERT);
                XLog.v("Executor", "[checkValid]dstValid=%b", dstValid1);
                if (!dstValid1) {
                    return false;
                }
                break;
            // Applies the CRUDA rules that match the requested permission. APPEND falls into the
            // pass-through branch of checkValidCRUDA, and the directory permissions match no case
            // and reach the final return true.
            case GET_DOCUMENT_FILE:
                XStorage.Permission permission = request.getPermission();
                switch (permission) {
                    case INSERT:
                        return checkValidCRUDA(request.getPath(), XRequest.Type.INSERT);
                    case APPEND:
                        return checkValidCRUDA(request.getPath(), XRequest.Type.APPEND);
                    case UPDATE:
                        return checkValidCRUDA(request.getPath(), XRequest.Type.UPDATE);
                    case DELETE:
                        return checkValidCRUDA(request.getPath(), XRequest.Type.DELETE);
                    case QUERY:
                        return checkValidCRUDA(request.getPath(), XRequest.Type.QUERY);
                }
                break;
            // Prompting types are refused here; execute sends them directly to requestPermission
            // and handleRequestPermissionResult without calling checkValid.
            case REQUEST_PERMISSION:
            case HANDLE_REQUEST_PERMISSION_RESULT:
                XLog.e(getTag(), "[checkValid][%s] only support in saf", type);
                return false;
        }
        return true;
    }

    /**
     * Existence is decided by resolving the path with QUERY permission, so a path this executor
     * cannot resolve counts as missing.
     */
    public boolean exists(String filePath) {
        DocumentFile documentFile = getDocumentFile(filePath, XStorage.Permission.QUERY);
        return documentFile != null && documentFile.exists();
    }

    public boolean isDirectory(String basePath) {
        return false;
    }

    public DocumentFile[] listFiles(String basePath) {
        return new DocumentFile[0];
    }

    /**
     * Returning false makes execute report SET_LAST_MODIFIED as failed for any executor that keeps
     * this default.
     */
    public boolean setLastModified(DocumentFile documentFile, long timeMillis) {
        XLog.e("Executor", "[setLastModified]operation only allow in file");
        return false;
    }

    /**
     * Both checks are optional per request. On a permission failure this may start a prompt
     * through XStorage.requestPermission, which comes back in as a REQUEST_PERMISSION request, but
     * it still returns the failed result. The operation is not retried, so the caller must repeat
     * it once access is granted.
     */
    private XResult executeCRUDA(XRequest xRequest, XStorage.Permission permission, Function<XRequest, XResult> function) {
        String path = xRequest.getPath();
        if (xRequest.isCheckPermission()) {
            XResult permissionResult = checkPermission(path, permission);
            XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeCRUDA]permissonResult=%s", permissionResult);
            if (!permissionResult.isSuccess()) {
                // A prompt starts only when the failure is marked applicable and the request opted
                // in; the cast requires the stored context to be an Activity or null.
                if (permissionResult.isApplicable() && xRequest.isRequestPermission()) {
                    XStorage.requestPermission((Activity) xRequest.getActivityContext(), xRequest.getPath(), false, xRequest.getInvoker());
                }
                return permissionResult;
            }
        }
        if (xRequest.isCheckValid()) {
            boolean valid = checkValid(xRequest);
            XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeCRUDA]valid=%b", valid);
            if (!valid) {
                return XResult.fail(String.format("[%s][executeCRUDA]invalid", getTag()));
            }
        }
        XResult executeResult = function.apply(xRequest);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeCRUDA]executeResult=%s", executeResult);
        return executeResult;
    }

    /**
     * Unlike executeCRUDA, this runs the permission and validity checks every time, whatever
     * isCheckPermission and isCheckValid say. The source needs QUERY and the destination INSERT.
     * If either check fails, that side's result is returned, after this executor's own
     * requestPermission is called if the request opted in; isApplicable is not consulted.
     */
    private XResult executeCopy(XRequest xRequest) {
        String srcPath = xRequest.getSrcPath();
        String dstPath = xRequest.getDstPath();
        XResult srcPermission = checkPermission(srcPath, XStorage.Permission.QUERY);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeCopy]srcPermission=%s", srcPermission);
        if (!srcPermission.isSuccess()) {
            if (xRequest.isRequestPermission()) {
                requestPermission((Activity) xRequest.getActivityContext(), srcPath, false, new DefaultRequestPermissionListener());
            }
            return srcPermission;
        }
        XResult dstPermission = checkPermission(dstPath, XStorage.Permission.INSERT);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeCopy]dstPermission=%s", dstPermission);
        if (!dstPermission.isSuccess()) {
            if (xRequest.isRequestPermission()) {
                requestPermission((Activity) xRequest.getActivityContext(), dstPath, false, new DefaultRequestPermissionListener());
            }
            return dstPermission;
        }
        boolean valid = checkValid(xRequest);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeCopy]valid=%b", valid);
        if (!valid) {
            return XResult.fail(String.format("[%s][executeCopy]invalid", getTag()));
        }
        // copy runs only after both permission checks and the checkValid rules (source present,
        // destination absent) have passed.
        XResult executeResult = copy(srcPath, dstPath);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeCopy]executeResult=%s", executeResult);
        return executeResult;
    }

    /**
     * Same sequence as executeCopy, except that the source needs DELETE permission because a move
     * removes it.
     */
    private XResult executeMove(XRequest xRequest) {
        String srcPath = xRequest.getSrcPath();
        String dstPath = xRequest.getDstPath();
        XResult srcPermission = checkPermission(srcPath, XStorage.Permission.DELETE);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeMove]srcPermission=%s", srcPermission);
        if (!srcPermission.isSuccess()) {
            if (xRequest.isRequestPermission()) {
                requestPermission((Activity) xRequest.getActivityContext(), srcPath, false, new DefaultRequestPermissionListener());
            }
            return srcPermission;
        }
        XResult dstPermission = checkPermission(dstPath, XStorage.Permission.INSERT);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeMove]dstPermission=%s", dstPermission);
        if (!dstPermission.isSuccess()) {
            if (xRequest.isRequestPermission()) {
                requestPermission((Activity) xRequest.getActivityContext(), dstPath, false, new DefaultRequestPermissionListener());
            }
            return dstPermission;
        }
        boolean valid = checkValid(xRequest);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeMove]valid=%b", valid);
        if (!valid) {
            return XResult.fail(String.format("[%s][executeMove]invalid", getTag()));
        }
        XResult executeResult = move(srcPath, dstPath);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeMove]executeResult=%s", executeResult);
        return executeResult;
    }

    /**
     * A failed permission check ends the request unless the failure is applicable and the request
     * opted into prompting. In that case validity is still checked first. Then doRequestPermission
     * is called with the apply path from the permission result, and the file is resolved
     * afterwards whatever the prompt's outcome.
     */
    private XResult executeGetDocumentFile(XRequest xRequest) {
        String path = xRequest.getPath();
        XStorage.Permission permission = xRequest.getPermission();
        XResult permissionResult = checkPermission(path, permission);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeGetDocumentFile]permissonResult=%s", permissionResult);
        if (!permissionResult.isSuccess() && (!permissionResult.isApplicable() || !xRequest.isRequestPermission())) {
            return permissionResult;
        }
        boolean valid = checkValid(xRequest);
        XLog.v(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[executeGetDocumentFile]valid=%b", valid);
        if (!valid) {
            return XResult.fail(String.format("[%s][executeGetDocumentFile]invalid", getTag()));
        }
        // True only for the applicable, opted-in failure that got past the early return above.
        if (!permissionResult.isSuccess() && permissionResult.isApplicable() && xRequest.isRequestPermission()) {
            doRequestPermission((Activity) xRequest.getActivityContext(), permissionResult.getApplyPath(), xRequest.getRequestPermissionListener());
        }
        // Success wraps the DocumentFile itself rather than its Uri; that is the object
        // XStorage.getDocumentFile reads back.
        DocumentFile documentFile = getDocumentFile(path, permission, xRequest.getBundle());
        if (documentFile != null) {
            return XResult.success(documentFile);
        }
        return XResult.fail("");
    }

    @Override
    public XResult execute(XRequest xRequest) {
        XLog.d(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[execute][%s]%s", xRequest.getType(), xRequest.toString());
        // Starts as a failure, so REQUEST_PERMISSION, HANDLE_REQUEST_PERMISSION_RESULT and any
        // type without a case return this unchanged XResult.fail().
        XResult executeResult = XResult.fail();
        switch (xRequest.getType()) {
            case APPEND:
                executeResult = executeCRUDA(xRequest, XStorage.Permission.APPEND, this::append);
                break;
            case INSERT:
                executeResult = executeCRUDA(xRequest, XStorage.Permission.INSERT, this::insert);
                break;
            case QUERY:
                executeResult = executeCRUDA(xRequest, XStorage.Permission.QUERY, this::query);
                break;
            case UPDATE:
                executeResult = executeCRUDA(xRequest, XStorage.Permission.UPDATE, this::update);
                break;
            case DELETE:
                executeResult = executeCRUDA(xRequest, XStorage.Permission.DELETE, this::delete);
                break;
            case DELETE_DIR:
                executeResult = executeCRUDA(xRequest, XStorage.Permission.DELETE_DIRECTORY, this::deleteDir);
                break;
            // The outcome of a prompt arrives only through the listener or a later
            // HANDLE_REQUEST_PERMISSION_RESULT request, never through the returned XResult.
            case REQUEST_PERMISSION:
                requestPermission((Activity) xRequest.getActivityContext(), xRequest.getPath(), xRequest.isFolder(), xRequest.getRequestPermissionListener());
                break;
            case HANDLE_REQUEST_PERMISSION_RESULT:
                handleRequestPermissionResult((Activity) xRequest.getActivityContext(), xRequest.getRequestCode(), xRequest.getResultCode(), xRequest.getData());
                break;
            case GET_DOCUMENT_FILE:
                executeResult = executeGetDocumentFile(xRequest);
                break;
            case COPY:
                executeResult = executeCopy(xRequest);
                break;
            case MOVE:
                executeResult = executeMove(xRequest);
                break;
            case INSERT_DIR:
                executeResult = executeCRUDA(xRequest, XStorage.Permission.INSERT_DIRECTORY, this::insertDir);
                break;
            // Runs the permission check alone, with no validity check and no prompt.
            case CHECK_PERMISSION:
                executeResult = checkPermission(xRequest.getPath(), xRequest.getPermission());
                break;
            // Works on the DocumentFile carried in the request instead of resolving a path.
            case SET_LAST_MODIFIED:
                if (setLastModified(xRequest.getDocumentFile(), xRequest.getTime())) {
                    executeResult = XResult.success();
                } else {
                    executeResult = XResult.fail(String.format("[execute][%s]unknown error", xRequest.getType()));
                }
                break;
            default:
                break;
        }
        XLog.d(XLog.getInvokerTag(getTag(), xRequest.getInvoker()), "[execute][%s]%s", xRequest.getType(), executeResult.toString());
        return executeResult;
    }
}

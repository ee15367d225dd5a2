/*
 * Maps each request type to the parameter checker and the suggester used for it. Both methods
 * build a new object on every call and share no state. They group the types differently: COPY,
 * MOVE and APPEND share a dual-path checker, but only APPEND gets its own suggester.
 */
package com.miui.mediaeditor.storage.entrance;

import com.miui.mediaeditor.storage.check.CheckPermissionChecker;
import com.miui.mediaeditor.storage.check.DualPathChecker;
import com.miui.mediaeditor.storage.check.GetDocumentFileChecker;
import com.miui.mediaeditor.storage.check.HandleRequestPermissionResultChecker;
import com.miui.mediaeditor.storage.check.ParamsChecker;
import com.miui.mediaeditor.storage.check.RequestChecker;
import com.miui.mediaeditor.storage.check.SetLastModifiedChecker;
import com.miui.mediaeditor.storage.check.SinglePathChecker;
import com.miui.mediaeditor.storage.process.suggest.AdvanceSuggester;
import com.miui.mediaeditor.storage.process.suggest.AppendSuggester;
import com.miui.mediaeditor.storage.process.suggest.BasicSuggester;
import com.miui.mediaeditor.storage.process.suggest.ISuggester;
import com.miui.mediaeditor.storage.process.suggest.SetLastModifiedSuggester;

public abstract class XFactory {

    /**
     * Switching on a null type throws NullPointerException, so the request's type must be set
     * first.
     */
    public static ParamsChecker newParamsChecker(XRequest.Type type) {
        switch (type) {
            case SET_LAST_MODIFIED:
                return new SetLastModifiedChecker();
            case COPY:
            case MOVE:
            case APPEND:
                // These three types are the ones validated on srcPath and dstPath rather than
                // path.
                return new DualPathChecker();
            case CHECK_PERMISSION:
                return new CheckPermissionChecker();
            case REQUEST_PERMISSION:
                return new RequestChecker();
            case HANDLE_REQUEST_PERMISSION_RESULT:
                return new HandleRequestPermissionResultChecker();
            // Only GET_DOCUMENT_FILE requires an Activity context, and only when automatic
            // permission request is on.
            case GET_DOCUMENT_FILE:
                return new GetDocumentFileChecker();
            case QUERY:
            case UPDATE:
            case INSERT:
            case DELETE:
            case DELETE_DIR:
            case INSERT_DIR:
            // The listed cases and any type not named above fall through to the single-path
            // checker.
            default:
                return new SinglePathChecker();
        }

    }

    /**
     * Like the checker switch, a null type throws NullPointerException here.
     */
    public static ISuggester newSuggester(XRequest.Type type) {
        switch (type) {
            case APPEND:
                return new AppendSuggester();
            case QUERY:
            case UPDATE:
            case INSERT:
            case DELETE:
                return new BasicSuggester();
            case SET_LAST_MODIFIED:
                // SET_LAST_MODIFIED is paired with a checker that tests only the document file.
                return new SetLastModifiedSuggester();
            case CHECK_PERMISSION:
            case GET_DOCUMENT_FILE:
            case REQUEST_PERMISSION:
            case HANDLE_REQUEST_PERMISSION_RESULT:
            case COPY:
            case MOVE:
            case DELETE_DIR:
            case INSERT_DIR:
            // Permission, document-file, copy, move and directory types, plus any unnamed type,
            // all map to the advanced suggester.
            default:
                return new AdvanceSuggester();
        }
    }
}

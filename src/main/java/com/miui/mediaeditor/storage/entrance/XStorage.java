/*
 * Static entry point to the storage layer. Callers first hand it a Context through init, and after
 * that every helper reaches the ContentResolver through getApplicationContext. The stream and
 * descriptor helpers pass a Uri through BaseUriUtils.normalize when the external flag is set, and
 * otherwise call the resolver directly. The Safely variants turn exceptions into a null return.
 * The path operations each build an XRequest with a fixed type and strategy and pass it to
 * execute, which routes it through a lazily created singleton to its IProcessor.
 */
package com.miui.mediaeditor.storage.entrance;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.miui.mediaeditor.storage.execute.ISAFPermissionRequester;
import com.miui.mediaeditor.storage.execute.SAFPermissionRequester;
import com.miui.mediaeditor.storage.process.IProcessor;
import com.miui.mediaeditor.storage.process.Processor;
import com.miui.mediaeditor.storage.utils.BaseUriUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class XStorage {
    /**
     * Access kinds that callers name in checkPermission and getDocumentFile; the executor also
     * pairs each request type with one of these before checking.
     */
    public enum Permission {
        INSERT, QUERY, UPDATE, DELETE, APPEND,
        QUERY_DIRECTORY, INSERT_DIRECTORY, DELETE_DIRECTORY, UPDATE_DIRECTORY
    }

    /**
     * Private so that instances come only from getInstance; each instance gets its own Processor,
     * which process later delegates to.
     */
    private XStorage() {
        if (mProcessor == null) {
            mProcessor = new Processor();
        }
    }

    /**
     * volatile so that the double-checked locking in getInstance never hands a partly constructed
     * instance to another thread.
     */
    private volatile static XStorage sXStorage = null;
    /**
     * Set only by init and read by getApplicationContext, which throws while it is still null.
     */
    private static Context sAppContext;
    private ISAFPermissionRequester mSAFPermissionRequester;
    private static XRequest.Strategy DEFAULT_STRATEGY = XRequest.Strategy.SUGGEST;
    private IProcessor mProcessor;

    /**
     * Must run before any call that touches the ContentResolver. The context is stored as given,
     * so passing an Activity instead of the application context keeps that Activity referenced
     * statically.
     */
    public static void init(Context context) {
        sAppContext = context;
    }

    /**
     * Double-checked locking: the unsynchronized first check avoids taking the lock once the
     * instance exists, and the second check inside the lock stops two threads that both saw null
     * from creating two instances.
     */
    private static XStorage getInstance() {
        if (sXStorage == null) {
            synchronized (XStorage.class) {
                if (sXStorage == null) {
                    sXStorage = new XStorage();
                }
            }
        }
        return sXStorage;
    }

    /**
     * Creates the requester on first use and stores it on the singleton, so later calls return the
     * same object.
     */
    public static ISAFPermissionRequester getSAFPermissionRequester() {
        if (XStorage.getInstance().mSAFPermissionRequester == null) {
            XStorage.getInstance().mSAFPermissionRequester = new SAFPermissionRequester();
        }
        return XStorage.getInstance().mSAFPermissionRequester;
    }

    public static Context getApplicationContext() {
        if (sAppContext == null) {
            throw new RuntimeException("XStorage have not been init yet,call XStorage.init first");
        }
        return sAppContext;
    }

    public static ContentResolver getContentResolver() {
        return getApplicationContext().getContentResolver();
    }

    /**
     * When external is set the Uri is normalized first, and the null check comes after that step,
     * so a null from normalize also yields null. Any exception from opening is printed and turned
     * into a null return, so callers must check for null instead of catching.
     */
    public static InputStream openInputStreamSafely(Uri uri, boolean external) {
        if (external) {
            uri = BaseUriUtils.normalize(uri);
        }
        if (uri == null) {
            return null;
        }
        try {
            return getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static InputStream openInputStreamSafely(DocumentFile file, boolean external) {
        if (file == null) {
            return null;
        }
        return openInputStreamSafely(file.getUri(), external);
    }

    /**
     * Returns null without touching the resolver when the file is null or the mode is null or zero
     * length. The mode string goes unchanged to ContentResolver.openFileDescriptor, for example
     * "r" or "rw".
     */
    @Nullable
    public static ParcelFileDescriptor openFileDescriptor(DocumentFile documentFile, boolean external, String mode) {
        if (documentFile == null) {
            return null;
        }
        if (TextUtils.isEmpty(mode)) {
            return null;
        }
        Uri fileUri = documentFile.getUri();
        if (external) {
            fileUri = BaseUriUtils.normalize(fileUri);
        }
        try {
            return XStorage.getContentResolver().openFileDescriptor(fileUri, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps the throwing Uri overload below, turning any exception into a printed stack trace and
     * a null return.
     */
    @Nullable
    public static ParcelFileDescriptor openFileDescriptorSafely(Uri uri, boolean external, String mode) {
        try {
            return openFileDescriptor(uri, external, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the DocumentFile overload, this one lets FileNotFoundException from the resolver
     * reach the caller; an empty mode still returns null early.
     */
    @Nullable
    public static ParcelFileDescriptor openFileDescriptor(Uri uri, boolean external, String mode) throws FileNotFoundException {
        if (TextUtils.isEmpty(mode)) {
            return null;
        }
        if (external) {
            uri = BaseUriUtils.normalize(uri);
        }
        return getContentResolver().openFileDescriptor(uri, mode);
    }

    /**
     * Returns null for a null Uri, checked after optional normalization, but lets
     * FileNotFoundException from the resolver propagate. The Safely variants below convert that
     * exception to null.
     */
    public static OutputStream openOutputStream(Uri uri, boolean external) throws FileNotFoundException {
        if (external) {
            uri = BaseUriUtils.normalize(uri);
        }
        if (uri == null) {
            return null;
        }
        return getContentResolver().openOutputStream(uri);
    }

    public static OutputStream openOutputStream(DocumentFile file, boolean external) throws FileNotFoundException {
        if (file == null) {
            return null;
        }
        return openOutputStream(file.getUri(), external);
    }

    public static OutputStream openOutputStreamSafely(DocumentFile file, boolean external) {
        try {
            return openOutputStream(file, external);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static OutputStream openOutputStreamSafely(Uri uri, boolean external) {
        try {
            return openOutputStream(uri, external);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * insert, delete and checkPermission send the FOREACH strategy, while deleteDir sends FILE;
     * the strategy travels inside the request to the processor.
     */
    public static XResult insert(@NonNull String filePath, String invoker) {
        return execute(new Builder()
                .setPath(filePath)
                .setType(XRequest.Type.INSERT)
                .setStrategy(XRequest.Strategy.FOREACH)
                .setInvoker(invoker)
                .build());
    }

    public static XResult delete(@NonNull String filePath, String invoker) {
        return execute(new Builder()
                .setPath(filePath)
                .setInvoker(invoker)
                .setType(XRequest.Type.DELETE)
                .setStrategy(XRequest.Strategy.FOREACH)
                .build());
    }

    /**
     * recursive is carried in the request. In Executor.checkValid, a non-recursive directory
     * delete is valid only for an empty directory.
     */
    public static XResult deleteDir(@NonNull String folderPath, boolean recursive, String invoker) {
        return execute(new Builder()
                .setPath(folderPath)
                .setRecursive(recursive)
                .setInvoker(invoker)
                .setType(XRequest.Type.DELETE_DIR)
                .setStrategy(XRequest.Strategy.FILE)
                .build());
    }

    public static XResult execute(XRequest xRequest) {
        return XStorage.getInstance().process(xRequest);
    }

    public static XResult checkPermission(String filePath, Permission permission) {
        return checkPermission(filePath, permission, null);
    }

    public static XResult checkPermission(String filePath, Permission permission, String invoker) {
        return execute(new Builder()
                .setPath(filePath)
                .setPermission(permission)
                .setInvoker(invoker)
                .setType(XRequest.Type.CHECK_PERMISSION)
                .setStrategy(XRequest.Strategy.FOREACH)
                .build());
    }

    /**
     * Always uses the SAF strategy with request code 741 attached. The XResult from execute is
     * discarded, so the outcome reaches the caller only through the listener.
     */
    public static void requestPermission(@Nullable Activity activity, @NonNull String applyPath, boolean folderToSelect, String invoker, RequestPermissionListener requestPermissionListener) {
        execute(new Builder()
                .setType(XRequest.Type.REQUEST_PERMISSION)
                .setActivityContext(activity)
                .setPath(applyPath)
                .setFolder(folderToSelect)
                .setInvoker(invoker)
                .setRequestCode(741)
                .setStrategy(XRequest.Strategy.SAF)
                .setRequestPermissionListener(requestPermissionListener)
                .build());
    }

    /**
     * Builds the same request with a DefaultRequestPermissionListener in place of a caller's
     * listener.
     */
    public static void requestPermission(@Nullable Activity activity, @NonNull String applyPath, boolean folderToSelect, String invoker) {
        requestPermission(activity, applyPath, folderToSelect, invoker, new DefaultRequestPermissionListener());
    }

    /**
     * Without an activity no permission prompt is requested, and the bundle and invoker stay null.
     */
    public static DocumentFile getDocumentFile(@NonNull String filePath, Permission permission) {
        return getDocumentFile(null, filePath, permission, null, null);
    }

    /**
     * setRequestPermission follows whether an activity is given, because a prompt needs an
     * Activity. The DocumentFile is read back from the XResult; Executor.executeGetDocumentFile
     * puts the resolved file there on its success path.
     */
    public static DocumentFile getDocumentFile(@Nullable Activity activity, @NonNull String filePath, Permission permission, @Nullable Bundle bundle, String invoker) {
        XResult result = execute(new Builder()
                .setActivityContext(activity)
                .setRequestPermission(activity != null)
                .setPath(filePath)
                .setPermission(permission)
                .setInvoker(invoker)
                .setBundle(bundle)
                .setType(XRequest.Type.GET_DOCUMENT_FILE)
                .setStrategy(XRequest.Strategy.FOREACH)
                .build());
        return result.getDocumentFile();
    }

    /**
     * Reaches the processor through getInstance; execute only calls this on that same singleton.
     */
    private XResult process(XRequest xRequest) {
        return getInstance().mProcessor.process(xRequest);
    }
}

/*
 * Routes storage requests to executors and also supplies its own copy and move routines as a last
 * resort. process validates the request and runs it through parseStrategyAndExecute, which
 * resolves a SUGGEST strategy and then picks the file, media or SAF executor, or tries all three
 * in that order for FOREACH. Only when that fails on an advanced FOREACH request does it fall to
 * executeAdvanced. executeAdvanced handles COPY and MOVE through moveFile and copyFile, each of
 * which tries a stream or copy-then-delete path first and a FileChannel transfer second. The three
 * executors are built once in the constructor and shared by every call.
 */
package com.miui.mediaeditor.storage.process;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.miui.mediaeditor.storage.entrance.XFactory;
import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.execute.FileExecutor28;
import com.miui.mediaeditor.storage.execute.FileExecutor30;
import com.miui.mediaeditor.storage.execute.FileExecutor31;
import com.miui.mediaeditor.storage.execute.IExecutor;
import com.miui.mediaeditor.storage.execute.MediaExecutor;
import com.miui.mediaeditor.storage.execute.SAFExecutor30;
import com.miui.mediaeditor.storage.utils.BaseMediaUtils;
import com.miui.mediaeditor.storage.utils.MiscUtils;
import com.miui.mediaeditor.storage.utils.XLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class Processor implements IProcessor {
    private static final String TAG = "Processor";

    /**
     * File-path executor chosen by SDK level; it is the first one tried under FOREACH and the only
     * one used under FILE.
     */
    private IExecutor mFileExecutor;
    private IExecutor mMediaExecutor;
    private IExecutor mSAFExecutor;

    /**
     * Selects the file executor by platform level: API 31 and up gets FileExecutor31, exactly API
     * 30 gets FileExecutor30, and anything lower, including 29, gets FileExecutor28. The media and
     * SAF executors are the same on every level.
     */
    public Processor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mFileExecutor = new FileExecutor31();
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            mFileExecutor = new FileExecutor30();
        } else {
            mFileExecutor = new FileExecutor28();
        }
        mMediaExecutor = new MediaExecutor();
        mSAFExecutor = new SAFExecutor30();
    }

    /**
     * Returns the first failure among null request, null type, null strategy and the type's
     * parameter check, without touching any executor. After execution, a failed result goes to
     * executeAdvanced only when the request is marked advanced; otherwise the executor's failure
     * is returned as is.
     */
    @Override
    public XResult process(XRequest xRequest) {
        if (xRequest == null) {
            return XResult.fail("error empty xRequest");
        }

        XRequest.Type type = xRequest.getType();
        if (type == null) {
            return XResult.fail("error empty type");
        }

        XRequest.Strategy strategy = xRequest.getStrategy();
        if (strategy == null) {
            return XResult.fail("error empty strategy");
        }

        String tag = getTag(xRequest.getInvoker());
        // The checker is picked per request type, and its result is cast to XResult so its success
        // flag and message can be returned directly.
        XResult paramsCheckResult = (XResult) XFactory.newParamsChecker(type).check(xRequest);
        XLog.v(tag, "[paramsCheckResult] %s", paramsCheckResult);
        if (!paramsCheckResult.isSuccess()) {
            return paramsCheckResult;
        }

        XLog.i(tag, "[process] %s", xRequest.toString());
        XResult result = parseStrategyAndExecute(xRequest);
        XLog.i(tag, "[process] %s", result.toString());
        // An advanced request gets a second attempt through this class's own copy or move code
        // only after the executor path has failed.
        if (result.isSuccess() || !xRequest.isAdvanced()) {
            return result;
        }
        XResult resultAdvanced = executeAdvanced(xRequest);
        XLog.i(tag, "[process][executeAdvanced]%s", resultAdvanced.toString());
        return resultAdvanced;
    }

    /**
     * Reads the strategy after parseStrategyAndExecute has run, so a SUGGEST request is judged by
     * the strategy the suggester stored back into it. Any type other than COPY or MOVE, and any
     * failed copy or move, falls through to the same failure result.
     */
    private XResult executeAdvanced(XRequest xRequest) {
        if (xRequest.getStrategy() != XRequest.Strategy.FOREACH) {
            return XResult.fail("[executeAdvanced] invalid strategy");
        }

        switch (xRequest.getType()) {
            case COPY: {
                if (copyFile(xRequest.getSrcPath(), xRequest.getDstPath(), xRequest.getInvoker())) {
                    return XResult.success();
                }
                break;
            }
            case MOVE: {
                if (moveFile(xRequest.getSrcPath(), xRequest.getDstPath(), xRequest.getInvoker())) {
                    return XResult.success();
                }
                break;
            }
        }
        return XResult.fail("executeAdvanced failed");
    }

    private XResult parseStrategyAndExecute(XRequest xRequest) {
        String tag = getTag(xRequest.getInvoker());
        XRequest.Strategy strategy = xRequest.getStrategy();
        // The suggested strategy is written back into the request, so executeAdvanced and the
        // executors see the concrete strategy rather than SUGGEST.
        if (strategy == XRequest.Strategy.SUGGEST) {
            strategy = XFactory.newSuggester(xRequest.getType()).suggest(xRequest);
            xRequest.setStrategy(strategy);
        }

        // FOREACH tries file, then media, then SAF, and returns the first success; each executor
        // receives the same request object.
        if (strategy == XRequest.Strategy.FOREACH) {
            XResult result = mFileExecutor.execute(xRequest);
            if (result.isSuccess()) {
                return result;
            }

            if (mMediaExecutor != null) {
                result = mMediaExecutor.execute(xRequest);
                if (result.isSuccess()) {
                    return result;
                }
            }

            result = mSAFExecutor.execute(xRequest);
            if (result.isSuccess()) {
                return result;
            }

            XLog.e(tag, "[process] foreach all fail");
            // A permission check keeps the SAF executor's own failure so the caller gets its
            // details; other types get a generic failure message.
            if (xRequest.getType() == XRequest.Type.CHECK_PERMISSION) {
                return result;
            } else {
                return XResult.fail("[Processor][process] foreach all fail");
            }
        } else if (strategy == XRequest.Strategy.FILE) {
            return mFileExecutor.execute(xRequest);
        } else if (strategy == XRequest.Strategy.MEDIA) {
            return mMediaExecutor.execute(xRequest);
        } else if (strategy == XRequest.Strategy.SAF) {
            return mSAFExecutor.execute(xRequest);
        } else {
            // Any other strategy value, including SUGGEST if the suggester hands it back, ends
            // here and gets the generic failure below.
            XLog.e(tag, "[process] invalid strategy");
        }

        return XResult.fail("[Processor][process] error unknown");
    }

    public boolean moveFile(String srcFile, String dstFile, String invoker) {
        // Copy then delete first; fall back to a channel transfer
        boolean isMoveSuccess = moveFileByCopyDelete(srcFile, dstFile, invoker);
        XLog.v(getTag(invoker), "[moveFile] moveFileByCopyDelete result=%b", isMoveSuccess);
        if (isMoveSuccess) {
            return true;
        }
        // Because copyFile already falls back to a channel copy, this runs only after both copy
        // routines inside moveFileByCopyDelete have failed.
        isMoveSuccess = moveFileByChannel(srcFile, dstFile, invoker);
        XLog.v(getTag(invoker), "[moveFile] copyFileByChannel result=%b", isMoveSuccess);
        return isMoveSuccess;
    }

    /**
     * Success depends only on the copy. The source is deleted only when a delete handle is found,
     * and that delete's result is not checked. When the copy fails, a destination that did not exist
     * before this call is removed. The destination is rescanned on every exit.
     */
    private boolean moveFileByCopyDelete(String srcFile, String dstFile, String invoker) {
        try {
            // The existence snapshot is taken before copying so that a failed copy removes only a
            // destination this call created, never a file that was already there.
            DocumentFile dstBefore = XStorage.getDocumentFile(dstFile, XStorage.Permission.QUERY);
            boolean dstExisted = dstBefore != null && dstBefore.exists();
            boolean isSuccess = copyFile(srcFile, dstFile, invoker);
            if (isSuccess) {
                // Removing the source needs DELETE permission; when no handle is returned, the
                // source stays and the move still counts as a success.
                DocumentFile file = XStorage.getDocumentFile(srcFile, XStorage.Permission.DELETE);
                if (file != null) {
                    file.delete();
                    BaseMediaUtils.triggerScanFile(srcFile);
                }
                return true;
            } else if (!dstExisted) {
                DocumentFile file = XStorage.getDocumentFile(dstFile, XStorage.Permission.DELETE);
                if (file != null) {
                    file.delete();
                }
            }
        } finally {
            // Runs on success, on failure and on exceptions alike, so the media index sees either
            // the new file or its removal.
            BaseMediaUtils.triggerScanFile(dstFile);
        }
        return false;
    }

    /**
     * Moves the file with one FileChannel transfer and then deletes the source. An existing
     * destination is deleted first, and a refused delete aborts before anything is written. A
     * short transfer returns false and leaves both the source and the partly written destination
     * in place. A source that cannot be deleted after a full transfer is only logged, and the
     * method still returns true.
     */
    private boolean moveFileByChannel(String srcFile, String dstFile, String invoker) {
        ParcelFileDescriptor inFd = null;
        FileInputStream inputStream = null;
        FileChannel inChannel = null;

        ParcelFileDescriptor outFd = null;
        FileOutputStream outputStream = null;
        FileChannel outChannel = null;

        try {
            // Empty paths are rejected up front; the copy routines do not make this check
            // themselves.
            if (TextUtils.isEmpty(srcFile) || TextUtils.isEmpty(dstFile)) {
                return false;
            }
            DocumentFile srcDocFile = XStorage.getDocumentFile(srcFile, XStorage.Permission.QUERY);
            if (srcDocFile == null || !srcDocFile.exists()) {
                XLog.e(getTag(invoker), "[moveFileByChannel] srcDocFile is null");
                return false;
            }
            inFd = XStorage.openFileDescriptor(srcDocFile, false, "r");
            if (inFd == null) {
                XLog.e(getTag(invoker), "[moveFileByChannel] inPfd is null");
                return false;
            }
            inputStream = new FileInputStream(inFd.getFileDescriptor());
            inChannel = inputStream.getChannel();

            DocumentFile dstDocFile = XStorage.getDocumentFile(dstFile, XStorage.Permission.INSERT);
            if (dstDocFile != null && dstDocFile.exists()) {
                boolean delete = dstDocFile.delete();
                if (!delete) {
                    XLog.e(getTag(invoker), "[moveFileByChannel] inPfd is null");
                    return false;
                }
            }
            // Opened in "w" mode on the INSERT handle, after any old destination has been removed.
            outFd = XStorage.openFileDescriptor(dstDocFile, false, "w");
            if (outFd == null) {
                XLog.e(getTag(invoker), "[moveFileByChannel] outPfd is null");
                return false;
            }
            outputStream = new FileOutputStream(outFd.getFileDescriptor());
            outChannel = outputStream.getChannel();
            // transferTo is called once for the whole size, so a 10,000-byte source that transfers
            // only 8,192 bytes counts as a failure rather than being retried for the rest.
            long expectTransfer = inChannel.size();
            long realTransfer = inChannel.transferTo(0, expectTransfer, outChannel);
            if (expectTransfer != realTransfer) {
                XLog.e(getTag(invoker), "[moveFileByChannel] transfer error, expect count %s, actual count %s",
                        expectTransfer, realTransfer);
                return false;
            }

            boolean delete = srcDocFile.delete();
            if (!delete) {
                XLog.w(getTag(invoker), "transfer success but delete src file error.");
            }
            // The source folder is rescanned because the source file is gone, and the destination
            // file itself is scanned.
            BaseMediaUtils.triggerScanFolder(srcFile);
            BaseMediaUtils.triggerScanFile(dstFile);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Each channel, stream and descriptor is closed on every exit, including early returns
            // that happen before some of them were opened.
            MiscUtils.closeSilently(inChannel);
            MiscUtils.closeSilently(outChannel);
            MiscUtils.closeSilently(inputStream);
            MiscUtils.closeSilently(outputStream);
            MiscUtils.closeSilently(inFd);
            MiscUtils.closeSilently(outFd);
        }
    }

    /**
     * Also called by executeAdvanced and moveFileByCopyDelete; returns true if either routine
     * completed.
     */
    public boolean copyFile(String srcFile, String dstFile, String invoker) {
        // Stream copy first; fall back to a channel transfer
        boolean isCopySuccess = copyFileByDefault(srcFile, dstFile, invoker);
        XLog.v(getTag(invoker), "[copyFile] copyFileByDefault result=%b", isCopySuccess);
        if (isCopySuccess) {
            return true;
        }

        isCopySuccess = copyFileByChannel(srcFile, dstFile, invoker);
        XLog.v(getTag(invoker), "[copyFile] copyFileByChannel result=%b", isCopySuccess);
        return isCopySuccess;
    }

    /**
     * Copies with plain streams opened through XStorage. Returns false without writing when the
     * source is missing or unreadable, or when the destination handle or stream cannot be
     * obtained. A destination partly written before an exception is not removed here. Exceptions
     * are printed and reported as false, so copyFile can still try the channel path.
     */
    private boolean copyFileByDefault(String srcFile, String dstFile, String invoker) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            DocumentFile srcDocFile = XStorage.getDocumentFile(srcFile, XStorage.Permission.QUERY);
            if (srcDocFile == null || !srcDocFile.exists()) {
                XLog.e(getTag(invoker), "srcDocFile is null");
                return false;
            }
            inputStream = XStorage.openInputStreamSafely(srcDocFile, false);
            if (inputStream == null) {
                XLog.e(getTag(invoker), "inputStream is null");
                return false;
            }

            DocumentFile dstDocFile = XStorage.getDocumentFile(dstFile, XStorage.Permission.INSERT);
            if (dstDocFile == null) {
                XLog.e(getTag(invoker), "dstDocFile is null");
                return false;
            }
            outputStream = XStorage.openOutputStreamSafely(dstDocFile, false);
            if (outputStream == null) {
                XLog.e(getTag(invoker), "outputStream is null");
                return false;
            }

            int len;
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, so a 10,000-byte source read in full buffers takes
            // three passes of 4096, 4096 and 1808 bytes. A zero-length read writes nothing and
            // loops again.
            while ((len = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, len);
            }
            // Flushed before the scan so every buffered byte is handed to the destination before
            // it is indexed.
            outputStream.flush();
            // The folder containing the destination is scanned; a failed scan only logs a warning,
            // and the copy still counts as a success.
            boolean applied = BaseMediaUtils.triggerScanFolder(dstFile);
            if (!applied) {
                XLog.w(getTag(invoker), "copy success but apply error.");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            MiscUtils.closeSilently(inputStream);
            MiscUtils.closeSilently(outputStream);
        }
    }

    /**
     * Copies with a single FileChannel transfer. Unlike copyFileByDefault, it removes the
     * destination when the transferred count falls short of the source size. It also logs
     * exceptions with both paths instead of printing the stack trace.
     */
    private boolean copyFileByChannel(String srcFile, String dstFile, String invoker) {
        ParcelFileDescriptor inFd = null;
        FileInputStream inputStream = null;
        FileChannel inChannel = null;

        ParcelFileDescriptor outFd = null;
        FileOutputStream outputStream = null;
        FileChannel outChannel = null;
        try {
            DocumentFile srcDocFile = XStorage.getDocumentFile(srcFile, XStorage.Permission.QUERY);
            if (srcDocFile == null || !srcDocFile.exists()) {
                XLog.e(getTag(invoker), "[copyFileByChannel] srcDocFile is null");
                return false;
            }
            inFd = XStorage.openFileDescriptor(srcDocFile, false, "r");
            if (inFd == null) {
                XLog.e(getTag(invoker), "[copyFileByChannel] inPfd is null");
                return false;
            }
            inputStream = new FileInputStream(inFd.getFileDescriptor());
            inChannel = inputStream.getChannel();

            DocumentFile dstDocFile = XStorage.getDocumentFile(dstFile, XStorage.Permission.INSERT);
            if (dstDocFile == null) {
                XLog.e(getTag(invoker), "[copyFileByChannel] dstDocFile is null");
                return false;
            }
            outFd = XStorage.openFileDescriptor(dstDocFile, false, "w");
            if (outFd == null) {
                XLog.e(getTag(invoker), "[copyFileByChannel] outPfd is null");
                return false;
            }
            outputStream = new FileOutputStream(outFd.getFileDescriptor());
            outChannel = outputStream.getChannel();

            // The source size is read once and serves as both the requested count and the expected
            // result.
            long expectTransfer = inChannel.size();
            long realTransfer = inChannel.transferTo(0, expectTransfer, outChannel);
            if (expectTransfer != realTransfer) {
                dstDocFile.delete();
                XLog.e(getTag(invoker), "[copyFileByChannel]transfer error, expect count %s, actual count %s",
                        expectTransfer, realTransfer);
                return false;
            }
            // Scans the destination file itself; a failed scan only logs a warning.
            boolean applied = BaseMediaUtils.triggerScanFile(dstFile);
            if (!applied) {
                XLog.w(getTag(invoker), "transfer success but apply error.");
            }
            return true;
        } catch (Exception e) {
            XLog.e(getTag(invoker), "failed to copy file [%s] to [%s], error: %s", srcFile, dstFile, e);
            return false;
        } finally {
            MiscUtils.closeSilently(inChannel);
            MiscUtils.closeSilently(outChannel);
            MiscUtils.closeSilently(inputStream);
            MiscUtils.closeSilently(outputStream);
            MiscUtils.closeSilently(inFd);
            MiscUtils.closeSilently(outFd);
        }
    }

    /**
     * Builds a log tag from TAG and the invoker name through XLog.getInvokerTag; every log call in
     * this class uses it.
     */
    public String getTag(String param) {
        return XLog.getInvokerTag(TAG, param);
    }
}

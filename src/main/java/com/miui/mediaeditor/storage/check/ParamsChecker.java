/*
 * Base for the request checkers. It supplies path normalization backed by commons-io FilenameUtils
 * and a helper that stores the normalized path back into the request through a caller-chosen
 * setter, reporting false when normalization yields nothing.
 */
package com.miui.mediaeditor.storage.check;

import android.text.TextUtils;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.utils.XLog;

import java.util.function.BiConsumer;

import org.apache.commons.io.FilenameUtils;

public abstract class ParamsChecker implements IChecker<XRequest, XResult> {

    private static final String TAG = "ParamsChecker";

    /**
     * 正规化文件路径，去掉路径中多余的斜杠和“..”，不包括URL编码，结果也不一定是绝对路径
     *
     * @param pathBefore 待规范化的路径
     * @return 规范化之后的路径
     */
    protected String normalize(String pathBefore) {
        // Collapses double separators and resolves "." and ".." segments, for example "/a//b/../c"
        // becomes "/a/c". FilenameUtils returns null when ".." would climb above the start of the
        // path.
        String pathAfter = FilenameUtils.normalize(pathBefore);
        if (!TextUtils.equals(pathBefore, pathAfter)) {
            XLog.d(TAG, "normalize oldPath=%s,newPath=%s", pathBefore, pathAfter);
        }
        return pathAfter;
    }

    /**
     * 根据参数 consumer 就地修改 request 成员
     */
    protected boolean normalize(String oldPath, XRequest request, BiConsumer<XRequest, String> consumer) {
        String newPath = normalize(oldPath);
        // A null or empty result leaves the request untouched and makes the caller fail, so a bad
        // path never overwrites the stored one.
        if (TextUtils.isEmpty(newPath)) {
            XLog.e(TAG, "normalize newPath is empty");
            return false;
        }
        // The consumer picks the field to overwrite, such as XRequest::setPath or
        // XRequest::setSrcPath.
        consumer.accept(request, newPath);
        return true;
    }
}

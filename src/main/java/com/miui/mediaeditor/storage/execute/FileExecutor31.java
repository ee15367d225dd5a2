/*
 * Adds two rules on top of FileExecutor30. Deleting or updating a media file outside the app's own
 * directory is refused. Creating a directory anywhere except directly under the sdcard root is
 * granted at once. All remaining cases go to the parent's checks.
 */
package com.miui.mediaeditor.storage.execute;

import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.FilePathUtils;

public class FileExecutor31 extends FileExecutor30 {

    @Override
    public String getTag() {
        return "FileExecutor31";
    }

    @Override
    public XResult checkPermission(String filePath, XStorage.Permission permission) {
        switch (permission) {
            case DELETE:
            case UPDATE:
                if (FilePathUtils.isMedia(filePath) && !FilePathUtils.isUnderSelfAppSpecificDirectory(filePath)) {
                    return XResult.fail("only can delete media file which insert by self");
                }

            // DELETE and UPDATE fall through into this test too, so a non-media or own-directory
            // file not directly under the sdcard root is granted without the parent's checks.
            case INSERT_DIRECTORY:
                if (!FilePathUtils.isUnderSdcardRootDirectly(filePath)) {
                    return XResult.success();
                }
                break;
        }
        return super.checkPermission(filePath, permission);
    }

}

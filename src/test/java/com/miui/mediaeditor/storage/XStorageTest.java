/*
 * Checks XStorage against a MediaStoreProvider registered under the media authority. Before each
 * test, setUp writes DCIM/Camera/IMG_source.jpg on the emulated external storage and records its
 * path in the images table. The first test names a new file beside the source, inserts it, writes
 * and reads it through the returned URI, then deletes it. The other tests delete an app folder
 * tree and try inserts that must fail.
 */
package com.miui.mediaeditor.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.miui.extraphoto.host.MediaStoreProvider;
import com.miui.mediaeditor.bizlibs.storage.utils.EditorFileUtils;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XStorageTest {
    private File mCamera;
    private File mSource;

    @Before
    public void setUp() throws Exception {
        // The provider is registered first so that the resolver insert below has a provider for
        // MediaStore.AUTHORITY.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        mCamera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        mCamera.mkdirs();
        mSource = new File(mCamera, "IMG_source.jpg");
        Files.write(mSource.toPath(), new byte[] {1});
        ContentValues values = new ContentValues();
        // Only the _data column is set, and it holds the absolute file path.
        values.put("_data", mSource.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void editorSaveLandsBesideTheSourceAndReadsBack() throws Exception {
        String path = EditorFileUtils.safeGenerateImagePath(BaseStorageUtils.getRelativeFolder(mSource.getPath()), "jpg", false);
        assertEquals(mCamera.getPath(), new File(path).getParent());
        // The name must be IMG_, eight digits, an underscore, six digits and .jpg. The name itself
        // serves as the failure message.
        assertTrue(new File(path).getName(), new File(path).getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(XStorage.checkPermission(path, XStorage.Permission.INSERT).isSuccess());

        XResult inserted = XStorage.insert(path, "test");
        assertTrue(inserted.isSuccess());
        Uri uri = inserted.getUri();
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 42};
        // try-with-resources closes the stream before the file is read, so the written bytes have
        // reached the file.
        try (OutputStream out = XStorage.openOutputStreamSafely(uri, true)) {
            out.write(bytes);
        }
        // The bytes appear at path, so the URI stands for that file.
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        try (InputStream in = XStorage.openInputStreamSafely(uri, true)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        assertTrue(XStorage.delete(path, "test").isSuccess());
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteDirRemovesAnAppFolderWithItsFiles() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "models/a");
        folder.mkdirs();
        Files.write(new File(folder, "b.bin").toPath(), new byte[] {1});
        File parent = folder.getParentFile();
        // models holds a subfolder with a file, so the call must remove a non-empty tree, models
        // itself included.
        assertTrue(XStorage.deleteDir(parent.getPath(), true, "test").isSuccess());
        assertFalse(parent.exists());
    }

    @Test
    public void insertFailsOverAnExistingFileAndForAnInvalidPath() {
        // This insert fails because setUp already created this file and its media row.
        assertFalse(XStorage.insert(mSource.getPath(), "test").isSuccess());
        assertFalse(XStorage.insert("/../IMG_x.jpg", "test").isSuccess());
        assertFalse(XStorage.insert("", "test").isSuccess());
    }
}

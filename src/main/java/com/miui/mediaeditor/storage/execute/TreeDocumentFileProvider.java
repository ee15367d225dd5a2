/*
 * Maps absolute folder paths to the DocumentFile trees the app holds grants for, and resolves any
 * path beneath one of them. The cache is filled at construction from the persisted grants and
 * later through add. get walks up a path to the nearest cached folder, then down with findFile,
 * and caches what it finds. generate builds a document URI directly from the path without querying
 * storage.
 */
package com.miui.mediaeditor.storage.execute;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;
import com.miui.mediaeditor.storage.utils.MiscUtils;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Provide documentFile for dir base saf
 */
public class TreeDocumentFileProvider implements IDocumentFileProvider{
    /**
     * Absolute path to DocumentFile. Holds tree roots from add, plus deeper folders and files
     * cached by get; as a Hashtable it rejects null keys and values.
     */
    protected Map mCache;
    protected Context mContext;
    public TreeDocumentFileProvider(Context context){
        mContext = context;
        init();
    }

    protected void init(){
        mCache = new Hashtable();
        try
        {
            // A failing grant lookup is only printed and leaves the cache empty.
            Collection<UriPermission> uriPermissions = mContext.getContentResolver().getPersistedUriPermissions();
            if (MiscUtils.isValid(uriPermissions)){
                List<Uri> uriList = uriPermissions.stream().map(UriPermission::getUri).collect(Collectors.toList());
                for (Uri permission : uriList) {
                    add(permission);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void add(Uri uri){
        String authority = uri.getAuthority();
        // Only trees from the external storage provider are cached. Other authorities are ignored,
        // as are URIs that DocumentFile cannot read as a tree.
        if (TextUtils.equals(authority, "com.android.externalstorage.documents")){
            DocumentFile documentFile = null;
            try{
                documentFile = DocumentFile.fromTreeUri(mContext, uri);
            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            if (documentFile != null){
                // The document id, such as primary:DCIM, is split at its first colon and the
                // relative part is mapped to an absolute path on the named volume. For other
                // volumes, the name derived back from that path must match the id's volume
                // ignoring case, or the tree is skipped.
                String encodedPath = uri.getLastPathSegment();
                String volume = encodedPath.substring(0, encodedPath.indexOf(':'));
                String volumePath = encodedPath.substring(encodedPath.indexOf(':') + 1);
                if (TextUtils.equals(volume, "primary")) {
                    volumePath = BaseStorageUtils.getPathInPrimaryStorage(volumePath);
                }else {
                    volumePath = BaseStorageUtils.getPathInSecondaryStorage(volumePath);
                    String volumeNameFromPath = BaseStorageUtils.getVolumeName(volumePath, true);
                    if (!volume.equalsIgnoreCase(volumeNameFromPath)) {
                        return;
                    }
                }

                mCache.put(volumePath, documentFile);
            }
        }
    }

    @Override
    public DocumentFile get(String fullPath){
        if (TextUtils.isEmpty(fullPath)){
            return null;
        }
        // Walks up from fullPath until it finds a cached ancestor or fullPath itself, then
        // descends with findFile, one remaining segment at a time. With .../DCIM cached,
        // .../DCIM/Camera/a.jpg leaves /Camera/a.jpg, which is looked up as Camera and then a.jpg.
        // A missing segment yields null; a hit is cached under the full path.
        String oriPath = fullPath;
        String tmpPath = oriPath;
        DocumentFile documentFile = null;
        while (!TextUtils.isEmpty(tmpPath))
        {
            documentFile = (DocumentFile) mCache.get(tmpPath);
            if (documentFile == null){
                tmpPath = BaseFileUtils.getParentFolderPath(tmpPath);
            }
            else{
                break;
            }
        }

        if (TextUtils.isEmpty(tmpPath) || documentFile == null){
            return null;
        }

        fullPath = fullPath.replace(tmpPath, "");
        if (TextUtils.isEmpty(fullPath)){
            return documentFile;
        }

        String[] realFileNames = fullPath.split(File.separator);
        for (String fileName : realFileNames){
            if (!TextUtils.isEmpty(fileName))
            {
                documentFile = documentFile.findFile(fileName);
                if (documentFile == null){
                    break;
                }
            }
        }
        if (documentFile != null){
            mCache.put(oriPath, documentFile);
        }
        return documentFile;
    }

    @Override
    public DocumentFile generate(String fullPath)
    {
        if (TextUtils.isEmpty(fullPath)){
            return null;
        }
        // Grows a key one leading segment at a time, trying it without and then with a trailing
        // separator, until a cached tree root matches; the later segments are appended to that
        // tree's document id. A root .../DCIM with id primary:DCIM and the path
        // .../DCIM/Camera/a.jpg give primary:DCIM/Camera/a.jpg. Nothing is queried, so the result
        // may point at a document that does not exist.
        DocumentFile ret = null;
        StringBuilder keyBuilder = new StringBuilder(File.separator);
        StringBuilder documentIDAfterTreeIDBuilder = new StringBuilder(File.separator);
        String[] realFileNames = fullPath.split(File.separator);
        for (String fileName : realFileNames){
            if (TextUtils.isEmpty(fileName)){
                continue;
            }
            if (ret == null) {
                keyBuilder.append(fileName);
                ret = (DocumentFile) mCache.get(keyBuilder.toString());
                if (ret == null) {
                    keyBuilder.append(File.separator);
                    ret = (DocumentFile) mCache.get(keyBuilder.toString());
                }
            } else {
                documentIDAfterTreeIDBuilder.append(fileName).append(File.separator);
            }
        }

        if (ret == null){
            return null;
        }
        else
        {
            // Drops the trailing separator. When the path is the tree root itself, the builder
            // holds only one separator and becomes empty, which gives the tree's own id.
            documentIDAfterTreeIDBuilder.deleteCharAt(documentIDAfterTreeIDBuilder.length() - 1);
            String treeDocumentID = DocumentsContract.getTreeDocumentId(ret.getUri());
            String documentID = treeDocumentID + documentIDAfterTreeIDBuilder.toString();
            Uri itemUri = DocumentsContract.buildDocumentUriUsingTree(ret.getUri(), documentID);
            ret = DocumentFile.fromTreeUri(mContext, itemUri);
        }
        return ret;
    }
}

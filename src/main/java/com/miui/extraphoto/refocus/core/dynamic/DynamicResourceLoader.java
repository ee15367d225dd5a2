/*
 * Reads the dynamic-effect configurations from the app's assets on an AsyncTask. The background
 * step lists every entry under the dynamic folder, reads that entry's config.json, parses it with
 * Gson into a DynamicConfig and records the entry's folder path on it. The collected list is then
 * handed to the listener on the main thread. If no listener is set by the time the task finishes,
 * the results are dropped.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.extraphoto.common.utils.AssetsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class DynamicResourceLoader {
    private static final String TAG = "DynamicResourceLoader";
    private static final String FILE_NAME_CONFIG = "config.json";
    private static final String PATH_ROOT = "refocus";
    private static final String PATH_DYNAMIC = PATH_ROOT + File.separator + "dynamic";
    private OnResourceLoadListener mResourceLoadListener;

    interface OnResourceLoadListener {
        void onResourceLoad(List<DynamicConfig> configs);
    }

    void loadDynamicResource(AssetManager manager) {
        new LoadResourceTask().execute(manager);
    }

    public void setResourceLoadListener(OnResourceLoadListener listener) {
        mResourceLoadListener = listener;
    }

    private class LoadResourceTask extends AsyncTask<AssetManager, Void, Void> {
        private List<DynamicConfig> mDynamicConfigs = new ArrayList<>();

        @Override
        protected Void doInBackground(AssetManager... managers) {
            AssetManager manager = managers[0];
            // A JSON or I/O error ends the whole scan, but configs parsed before the error stay in
            // the list and are still delivered.
            try {
                Gson gson = new Gson();
                String[] assertPaths = manager.list(PATH_DYNAMIC);
                // When there is no listing, the listener still gets the list, which is empty.
                if (assertPaths == null) {
                    return null;
                }
                for (String assetPath : assertPaths) {
                    String configPath = getConfigPath(assetPath);
                    String configStr = AssetsUtils.loadResourceFileString(manager, configPath);
                    // Entries whose config file yields no text are skipped rather than parsed.
                    if (!TextUtils.isEmpty(configStr)) {
                        DynamicConfig config = gson.fromJson(configStr, DynamicConfig.class);
                        config.relativePath = getRelativePath(assetPath);
                        mDynamicConfigs.add(config);
                    }
                }
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "load res error", e);
            } catch (IOException e) {
                Log.e(TAG, "load res error", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The listener is read when the task finishes, not when loading starts.
            if (mResourceLoadListener != null) {
                mResourceLoadListener.onResourceLoad(mDynamicConfigs);
            }
        }
    }

    private static String getRelativePath(String name) {
        // For an entry "a" this gives "refocus/dynamic/a/", assuming "/" as the separator. The
        // trailing separator lets getConfigPath append the file name directly.
        return PATH_DYNAMIC + File.separator + name + File.separator;
    }

    private static String getConfigPath(String name) {
        return getRelativePath(name) + FILE_NAME_CONFIG;
    }
}

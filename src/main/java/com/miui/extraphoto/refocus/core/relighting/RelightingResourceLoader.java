/*
 * Finds the relighting styles bundled in assets. It lists the subdirectories of
 * refocus/relighting, or refocus/movie_relighting for the movie variant, parses each one's
 * config.json with Gson on a background AsyncTask, and records the style's folder path. The
 * collected list is handed to the listener in onPostExecute. The listener is read only at that
 * point, so it must be set before loading finishes.
 */
package com.miui.extraphoto.refocus.core.relighting;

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

class RelightingResourceLoader {
    private static final String TAG = "RelightingResourceLoader";

    public static final String MOVIE_RELIGHTING = "movie_relighting";
    public static final String RELIGHTING = "relighting";

    private static final String PATH_ROOT = "refocus";
    private static final String FILE_NAME_CONFIG = "config.json";

    private String mRelightingPath;
    private OnResourceLoadListener mResourceLoadListener;

    public RelightingResourceLoader(boolean isMovie) {
        // For example, isMovie true gives "refocus/movie_relighting".
        mRelightingPath = PATH_ROOT + File.separator + (isMovie ? MOVIE_RELIGHTING : RELIGHTING);
    }

    void loadDynamicResource(AssetManager assetManager) {
        // Returns at once; the results arrive later through the listener.
        new LoadResourceTask().execute(assetManager);
    }

    public void setResourceLoadListener(OnResourceLoadListener resourceLoadListener) {
        mResourceLoadListener = resourceLoadListener;
    }

    private String getRelativePath(String name) {
        // The trailing separator lets asset file names be appended directly to this path.
        return mRelightingPath + File.separator + name + File.separator;
    }

    private String getConfigPath(String name) {
        return mRelightingPath + File.separator + name + File.separator + FILE_NAME_CONFIG;
    }

    interface OnResourceLoadListener {
        void onResourceLoad(List<RelightingConfig> configs);
    }

    private class LoadResourceTask extends AsyncTask<AssetManager, Void, Void> {
        /**
         * Filled in the background and delivered in onPostExecute; it starts empty, so the
         * listener can receive an empty list.
         */
        private List<RelightingConfig> mDynamicConfigs = new ArrayList<>();

        @Override
        protected Void doInBackground(AssetManager... params) {
            AssetManager assetManager = params[0];
            String styleId, styleConfig;
            try {
                Gson gson = new Gson();
                // Each entry is treated as a style folder whose name is used as the style id.
                String[] list = assetManager.list(mRelightingPath);
                // Returning null here still triggers onPostExecute, which delivers the empty list.
                if (list == null) {
                    return null;
                }
                for (String name : list) {
                    styleId = name;
                    styleConfig = getConfigPath(styleId);
                    String resFile = AssetsUtils.loadResourceFileString(assetManager, styleConfig);
                    // Folders with a missing or empty config.json are skipped.
                    if (!TextUtils.isEmpty(resFile)) {
                        RelightingConfig relightingConfig = gson.fromJson(resFile, RelightingConfig.class);
                        relightingConfig.relativePath = getRelativePath(styleId);
                        mDynamicConfigs.add(relightingConfig);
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
            // Without a listener, the loaded configs are discarded.
            if (mResourceLoadListener != null) {
                mResourceLoadListener.onResourceLoad(mDynamicConfigs);
            }
        }
    }
}

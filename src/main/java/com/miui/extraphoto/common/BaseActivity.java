/*
 * Supplies shared behaviour for the app's activities: orientation and wide-colour setup,
 * storage-permission checks, timing for exit transitions, and a hidden volume-key sequence that
 * toggles process log dumping. A copy of the configuration is kept so that screen-size changes can
 * be detected and passed to subclasses through onScreenSizeChanged. Permission checking is
 * delegated to a PermissionCheckHelper that calls back into this class for the permission list and
 * the result. Permission results from the system are routed back to that same helper.
 */
package com.miui.extraphoto.common;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.google.common.collect.EvictingQueue;
import com.miui.extraphoto.common.permission.PermissionCheckHelper;
import com.miui.extraphoto.common.utils.DebugUtils;
import com.miui.extraphoto.common.utils.OrientationCheckHelper;
import com.miui.extraphoto.common.utils.ThreadUtils;
import com.miui.extraphoto.common.utils.ToastUtils;
import com.miui.extraphoto.common.utils.UriUtils;
import com.miui.mediaeditor.wcg.WcgUtils;

import java.util.Queue;

import miuix.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity implements PermissionCheckHelper.PermissionCheckCallback {
    private final static String TAG = "BaseActivity";

    /**
     * Updated in place by onConfigurationChanged, so it holds the last configuration this activity
     * has seen.
     */
    protected Configuration mConfiguration;

    private final DebugRecorder mDebugRecorder = new DebugRecorder();
    private PermissionCheckHelper mPermissionCheckHelper;
    /**
     * Zero until recordEnterTransitionEndTime runs; delayExitTransitionTime measures from it.
     */
    private long mEnterTransitionEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration copy is taken here, so onConfigurationChanged always has it; the
        // orientation setup runs on a background thread.
        mConfiguration = new Configuration(getResources().getConfiguration());
        ThreadUtils.executeBackground(()->{
            OrientationCheckHelper.configOrientation(BaseActivity.this);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        WcgUtils.changeWCG(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // updateFrom copies the new values in and returns a bit mask of the changed fields, so
        // orientation setup and the hook run only when the screen size changed, not on every
        // configuration change.
        if ((mConfiguration.updateFrom(newConfig) & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
            OrientationCheckHelper.configOrientation(this);
            onScreenSizeChanged();
        }
    }

    /**
     * Hook for subclasses, called after orientation has been set up again for the new size; empty
     * by default.
     */
    protected void onScreenSizeChanged() {

    }

    protected void checkPermission() {
        // A new helper is made on each call; this activity is both its context and the callback
        // that supplies getRuntimePermissions and receives the result.
        mPermissionCheckHelper = new PermissionCheckHelper(this, false, this);
        mPermissionCheckHelper.checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Relies on checkPermission having run first, since the helper is only created there.
        mPermissionCheckHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * True when the launching intent carries no data URI, or carries one this activity cannot
     * read; in those cases the media permissions are needed.
     */
    protected boolean needRequestStoragePermissionSinceU() {
        Uri uri = this.getIntent().getData();
        return uri == null || !UriUtils.checkReadPermission(this,uri);
    }

    @Override
    public String[] getRuntimePermissions() {
        // Above API 33 the media permissions are requested only when needed, and null is returned
        // otherwise; API 33 always asks for them; older releases ask for READ_EXTERNAL_STORAGE
        // instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return needRequestStoragePermissionSinceU()
                    ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.ACCESS_MEDIA_LOCATION} : null;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            return new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.ACCESS_MEDIA_LOCATION };
        }else {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION};
        }
    }

    @Override
    public void onCheckPermissionSucceed(boolean status) {
        Log.w(TAG, String.format("result status = %b", status));
    }

    protected void recordEnterTransitionEndTime(){
        mEnterTransitionEndTime = System.currentTimeMillis();
    }

    /**
     * Returns 200 ms when the exit comes within 2 seconds of the recorded enter-transition end,
     * else 0. An exit 1500 ms later gives 200; with no recorded time the gap is huge and gives 0.
     */
    protected long delayExitTransitionTime(){
        if (System.currentTimeMillis() - mEnterTransitionEndTime < 2000) {
            return 200;
        }
        return 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each volume key press is fed to the recorder, and when the last eight presses match its
        // pattern the dump flag is flipped. The toast and log give the new state: if dumping was
        // allowed, it is now closed. The key is always passed on to super, so normal volume
        // handling still happens.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && mDebugRecorder.onKeyDown(keyCode)) {
            boolean isAllowed = DebugUtils.getAllowedCurrentProcessDump();
            DebugUtils.setAllowedCurrentProcessDump(!isAllowed);
            ToastUtils.makeText(this, getResources().getString(isAllowed ? R.string.close : R.string.open) + " log");
            Log.w(TAG, "current status : " + (isAllowed ? "close" : "open"));
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Watches the most recent volume presses for four ups followed by four downs.
     */
    private static class DebugRecorder {
        /**
         * Expected sequence, oldest press first: true stands for volume up, false for volume down.
         */
        private Boolean[] code = new Boolean[]{true, true, true, true, false, false, false, false};
        private Queue mQueue;

        DebugRecorder() {
            // An evicting queue the length of the pattern drops its oldest entry when full, so it
            // holds at most the latest eight presses.
            mQueue = EvictingQueue.create(code.length);
        }

        boolean onKeyDown(int keyCode) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mQueue.offer(true);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mQueue.offer(false);
            }
            return check();
        }

        /**
         * Compares queued presses oldest first against the pattern and stops at the first
         * mismatch; it is true only when the queue is full and every entry matches. Up four times
         * then down four times gives true; one more down shifts the queue to three ups and five
         * downs, which fails at the fourth entry. An empty queue gives false.
         */
        private boolean check() {
            int i = 0;
            boolean r = false;
            for (Object o : mQueue) {
                r = o.equals(code[i++]);
                if (!r) {
                    return false;
                }
            }
            return r && i == code.length;
        }
    }
}

/*
 * Host part: starts the program under Robolectric as Android would, from the command line
 * (see README). Not a test: surefire runs it only when named with -Dtest=Launcher.
 *
 * launch.device      Build.DEVICE/PRODUCT to play (default rothko)
 * launch.call        call the AccessProvider with this method; launch.caller the calling package
 * launch.broadcast   send a broadcast with this action to the app
 * launch.activity    activity class to start; launch.input the photo (copied to DCIM/Camera and
 *                    registered in the MediaStore)
 * launch.inputs      several photos, comma-separated: sent as Intent.EXTRA_STREAM Uris
 * launch.file=true   data is a file:// Uri instead of the served content:// one
 * launch.extras      k=v,... (v: true/false -> boolean, number -> int/float, a,b;... kept string)
 * launch.press       view ids to press in turn, comma-separated; "dialog:positive|negative",
 *                    "item:N" (list dialog item), "tap:id:fraction" (touch at that fraction of
 *                    the view's width), "hold:id:ms", "back" and "wait" are steps too
 * launch.seconds     how long to wait for work after each step (default 20)
 * launch.png         where to save a PNG of the window (default target/launch.png)
 * launch.make        path[:plain],...: first write motion photos there (see MotionPhotoMaker)
 */
package com.miui.extraphoto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static String arg(String name, String def) {
        String v = System.getProperty("launch." + name);
        return v == null || v.isEmpty() ? def : v;
    }

    public static void playDevice(String device) {
        ShadowBuild.setDevice(device);
        ShadowBuild.setProduct(device);
        ShadowSystemProperties.override("ro.camera.livephoto.support", "true");
    }

    @Test
    public void launch() throws Exception {
        playDevice(arg("device", "rothko"));
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InputFileProvider.class, InputFileProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (String spec : arg("make", "").split(",")) {
            if (!spec.isEmpty()) {
                MotionPhotoMaker.make(spec);
            }
        }
        if (arg("call", null) != null) {
            call(app);
        }
        if (arg("broadcast", null) != null) {
            Intent intent = new Intent(arg("broadcast", null)).setPackage(app.getPackageName());
            intent.putExtras(extras());
            app.sendBroadcast(intent);
            idle(seconds());
            System.out.println("broadcast sent: " + intent);
        }
        if (arg("activity", null) != null) {
            runActivity(app);
        }
        idle(1);
        for (Pair<String, Bundle> event : FirebaseAnalytics.loggedEvents()) {
            System.out.println("tracked: " + event.first + " " + describe(event.second));
        }
    }

    private void call(Application app) throws Exception {
        String authority = "com.miui.extraphoto.AccessProvider";
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(authority);
        shadowOf(client.getLocalContentProvider()).setCallingPackage(arg("caller", app.getPackageName()));
        Bundle result = app.getContentResolver().call(authority, arg("call", null), null, null);
        System.out.println("call " + arg("call", null) + " -> " + (result == null ? "null" : describe(result)));
    }

    private void runActivity(Application app) throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClassName(app, arg("activity", null));
        ArrayList<Uri> streams = new ArrayList<>();
        for (String input : arg("inputs", "").split(",")) {
            if (!input.isEmpty()) {
                streams.add(InputFileProvider.uriOf(copyIn(new File(input), camera)));
            }
        }
        if (!streams.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        }
        if (arg("input", null) != null) {
            File photo = copyIn(new File(arg("input", null)), camera);
            boolean file = Boolean.parseBoolean(arg("file", "false"));
            intent.setDataAndType(file ? Uri.fromFile(photo) : InputFileProvider.uriOf(photo), "image/*");
            intent.putExtra("extra_path", photo.getAbsolutePath());
        }
        intent.putExtras(extras());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Map<String, Long> before = snapshot(Environment.getExternalStorageDirectory());
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(arg("activity", null));
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent);
        Activity activity = controller.setup().get();
        watch(activity);
        idle(seconds());
        for (String step : arg("press", "").split(",")) {
            if (step.isEmpty() || activity.isFinishing()) {
                continue;
            }
            press(activity, step.trim());
            idle(seconds());
        }
        report(activity, before);
        savePng(activity, new File(arg("png", "target/launch.png")));
    }

    public static File copyIn(File input, File folder) throws Exception {
        File photo = new File(folder, input.getName());
        Files.copy(input.toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ContentValues values = new ContentValues();
        values.put("_data", photo.getAbsolutePath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return photo;
    }

    public static void press(Activity activity, String step) {
        System.out.println("step: " + step);
        if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.startsWith("dialog:")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                int which = step.endsWith("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
                ((AlertDialog) dialog).getButton(which).performClick();
            } else {
                System.out.println("  no dialog is showing");
            }
        } else if (step.startsWith("item:")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(step.substring(5)));
            } else {
                System.out.println("  no dialog is showing");
            }
        } else if (!step.equals("wait")) {
            String[] parts = step.split(":");
            String name = parts.length > 1 ? parts[1] : step;
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View view = id == 0 ? null : find(activity.getWindow().getDecorView(), id);
            if (view == null) {
                System.out.println("  no view " + name);
            } else if (parts.length > 2) {
                touch(activity, view, parts[0].equals("tap") ? Float.parseFloat(parts[2]) : 0.5f,
                        parts[0].equals("hold") ? Long.parseLong(parts[2]) : 0);
            } else {
                view.performClick();
            }
        }
    }

    /** The innermost view with that id (a fragment's view before its container's). */
    private static View find(View root, int id) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return root.getId() == id ? root : null;
    }

    /** Touches the view at that fraction of its width, holds for ms of app time, and lifts. */
    private static void touch(Activity activity, View view, float fraction, long ms) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fraction;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int seconds() {
        return Integer.parseInt(arg("seconds", "20"));
    }

    private static View sWindow;
    private static Canvas sScreen;

    /** The window that idle() draws. */
    public static void watch(Activity activity) {
        sWindow = activity.getWindow().getDecorView();
        sScreen = null;
    }

    /** Draws the window when it asks for it, as the display would (views animate in onDraw). */
    private static void drawFrame() {
        if (sWindow != null && sWindow.isDirty() && sWindow.getWidth() > 0 && sWindow.getHeight() > 0) {
            if (sScreen == null) {
                sScreen = new Canvas(Bitmap.createBitmap(sWindow.getWidth(), sWindow.getHeight(), Bitmap.Config.ARGB_8888));
            }
            sWindow.draw(sScreen);
        }
    }

    /** Runs the main looper until the app's background work is done or the time is up. */
    public static void idle(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            // The app's clock moves with the wall clock, so delayed work runs when it is due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawFrame();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    private static Bundle extras() {
        Bundle bundle = new Bundle();
        for (String pair : arg("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                bundle.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                bundle.putInt(key, Integer.parseInt(value));
            } else if (value.matches("-?\\d*\\.\\d+")) {
                bundle.putFloat(key, Float.parseFloat(value));
            } else {
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

    private static String describe(Bundle bundle) {
        Map<String, Object> map = new TreeMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map.toString();
    }

    private static Map<String, Long> snapshot(File root) {
        Map<String, Long> files = new TreeMap<>();
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.putAll(snapshot(child));
                } else {
                    files.put(child.getAbsolutePath(), child.lastModified() * 31 + child.length());
                }
            }
        }
        return files;
    }

    private static void report(Activity activity, Map<String, Long> before) {
        System.out.println("finishing: " + activity.isFinishing());
        System.out.println("result code: " + shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        if (result != null) {
            System.out.println("result data: " + result.getData() + " type: " + result.getType());
            if (result.getExtras() != null) {
                System.out.println("result extras: " + describe(result.getExtras()));
            }
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
        }
        for (Map.Entry<String, Long> file : snapshot(Environment.getExternalStorageDirectory()).entrySet()) {
            if (!file.getValue().equals(before.get(file.getKey()))) {
                System.out.println("file written: " + file.getKey() + " (" + new File(file.getKey()).length() + " bytes)");
            }
        }
    }

    private static void savePng(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved: " + png.getAbsolutePath());
    }
}

/*
 * Host part: starts the program under Robolectric as Android would, from the command line
 * (see README). Not a test: surefire runs it only when named with -Dtest=Launcher.
 *
 * launch.device      Build.DEVICE/PRODUCT to play (default rothko)
 * launch.qualifiers Robolectric qualifiers of the screen (e.g. w400dp-h860dp-xhdpi)
 * launch.call        call the AccessProvider with this method; launch.caller the calling package
 * launch.broadcast   send a broadcast with this action to the app
 * launch.activity    activity class to start; launch.input the photo (copied to DCIM/Camera and
 *                    registered in the MediaStore)
 * launch.inputs      several photos, comma-separated: sent as Intent.EXTRA_STREAM Uris
 * launch.file=true   data is a file:// Uri instead of the served content:// one
 * launch.uri         photo: a photo:PATH Uri as the camera sends; media: the inputs' MediaStore Uris
 * launch.extras      k=v,... (v: true/false -> boolean, number -> int/float, a,b;... kept string)
 * launch.press       view ids to press in turn, comma-separated; "dialog:positive|negative",
 *                    "item:N" (list dialog item), "tap:id:fraction" (touch at that fraction of
 *                    the view's width), "hold:id:ms" (ms -1: not let go), "back" and "wait" are
 *                    steps too; "swipe:id:fraction" drags across the view from 1-fraction to
 *                    fraction of its width; "drag:id:x0;y0;x1;y1" (fractions of the view);
 *                    "row:id:N" clicks item N of a shown list; "show:id" prints the view's text
 *                    and state; "id#N" is the Nth shown view with that id
 * launch.seconds     how long to wait for work after each step (default 20)
 * launch.png         where to save a PNG of the window (default target/launch.png)
 * launch.out         a folder to copy the files written into
 * launch.make        path[:plain],...: first write motion photos there (see MotionPhotoMaker)
 * launch.makecrop    path[:plain][:watermark][:rotated],...: auto-crop photos (AutoCropPhotoMaker)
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
import android.widget.Checkable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
        if (arg("qualifiers", null) != null) {
            RuntimeEnvironment.setQualifiers(arg("qualifiers", null));
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InputFileProvider.class, InputFileProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (String spec : arg("make", "").split(",")) {
            if (!spec.isEmpty()) {
                MotionPhotoMaker.make(spec);
            }
        }
        for (String spec : arg("makecrop", "").split(",")) {
            if (!spec.isEmpty()) {
                AutoCropPhotoMaker.make(spec);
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
                Uri served = InputFileProvider.uriOf(copyIn(new File(input), camera));
                streams.add(arg("uri", "").equals("media") ? sLastMedia : served);
            }
        }
        if (!streams.isEmpty()) {
            // Without data there is no readable Uri: the user grants media access when asked.
            shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                    "android.permission.ACCESS_MEDIA_LOCATION");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        }
        if (arg("input", null) != null) {
            File photo = copyIn(new File(arg("input", null)), camera);
            boolean file = Boolean.parseBoolean(arg("file", "false"));
            Uri data = file ? Uri.fromFile(photo) : InputFileProvider.uriOf(photo);
            if (arg("uri", "").equals("photo")) {
                data = new Uri.Builder().scheme("photo").path(photo.getAbsolutePath()).build();
            } else if (arg("uri", "").equals("media")) {
                data = sLastMedia;
            }
            intent.setDataAndType(data, "image/*");
            intent.putExtra("extra_path", photo.getAbsolutePath());
        }
        intent.putExtras(extras());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Map<String, Long> before = snapshot(Environment.getExternalStorageDirectory());
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(arg("activity", null));
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent);
        Activity activity = controller.setup().get();
        sActivity = activity;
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

    private static Uri sLastMedia;
    /** The activity the last launch started, for tests. */
    public static Activity sActivity;

    public static File copyIn(File input, File folder) throws Exception {
        File photo = new File(folder, input.getName());
        Files.copy(input.toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ContentValues values = new ContentValues();
        values.put("_data", photo.getAbsolutePath());
        sLastMedia = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return photo;
    }

    public static void press(Activity activity, String step) {
        System.out.println("step: " + step);
        View window = activity.getWindow().getDecorView();
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            // A frame is drawn before the user acts on it, as on a device.
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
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
            String[] name = (parts.length > 1 ? parts[1] : step).split("#");
            int id = activity.getResources().getIdentifier(name[0], "id", activity.getPackageName());
            ArrayList<View> views = new ArrayList<>();
            find(activity.getWindow().getDecorView(), id, views);
            int index = name.length > 1 ? Integer.parseInt(name[1]) : 0;
            View view = id == 0 || index >= views.size() ? null : views.get(index);
            if (view == null) {
                System.out.println("  no view " + String.join("#", name));
            } else if (parts[0].equals("show")) {
                System.out.println("  " + parts[1] + ": " + (view instanceof TextView ? "\"" + ((TextView) view).getText() + "\" " : "")
                        + (view instanceof Checkable ? "checked=" + ((Checkable) view).isChecked() + " " : "")
                        + "enabled=" + view.isEnabled() + " shown=" + view.isShown());
            } else if (parts[0].equals("row")) {
                RecyclerView list = (RecyclerView) view;
                list.scrollToPosition(Integer.parseInt(parts[2]));
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                list.findViewHolderForAdapterPosition(Integer.parseInt(parts[2])).itemView.performClick();
            } else if (parts[0].equals("drag")) {
                String[] f = parts[2].split(";");
                drag(activity, view, Float.parseFloat(f[0]), Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]));
            } else if (parts.length > 2) {
                float at = parts[0].equals("hold") ? 0.5f : Float.parseFloat(parts[2]);
                touch(activity, view, parts[0].equals("swipe") ? 1 - at : at, at,
                        parts[0].equals("hold") ? Long.parseLong(parts[2]) : parts[0].equals("swipe") ? 200 : 0);
            } else {
                view.performClick();
            }
        }
    }

    /** The shown views with that id, innermost first (a fragment's view before its container's). */
    private static void find(View root, int id, ArrayList<View> found) {
        if (root instanceof ViewGroup && root.isShown()) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), id, found);
            }
        }
        if (root.getId() == id && root.isShown()) {
            found.add(root);
        }
    }

    /** Drags across the view from (x0, y0) to (x1, y1), fractions of its size, in ten moves. */
    private static void drag(Activity activity, View view, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            float t = Math.min(i, 10) / 10f;
            float x = at[0] + view.getWidth() * (x0 + (x1 - x0) * t);
            float y = at[1] + view.getHeight() * (y0 + (y1 - y0) * t);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        }
    }

    /**
     * Touches the view at a fraction of its width, moves to another over ms of app time (holds
     * there when they are the same), and lifts.
     */
    private static void touch(Activity activity, View view, float from, float to, long ms) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        float x = at[0] + view.getWidth() * from;
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (ms < 0) {
            return;
        }
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 10));
            x = at[0] + view.getWidth() * (from + (to - from) * i / 10);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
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

    /** Runs the main looper until the app's background work (and AsyncTasks) is done or the time is up. */
    /** Whether a thread other than this one is running the app's code (a decode, a render...). */
    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.miui.") || frame.getClassName().startsWith("com.xiaomi.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void idle(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || appThreadRunning();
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
            Object value = bundle.get(key);
            map.put(key, value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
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

    private static void report(Activity activity, Map<String, Long> before) throws Exception {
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
                if (arg("out", null) != null) {
                    File copy = new File(arg("out", null), new File(file.getKey()).getName());
                    copy.getParentFile().mkdirs();
                    Files.copy(new File(file.getKey()).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("  copied to " + copy);
                }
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

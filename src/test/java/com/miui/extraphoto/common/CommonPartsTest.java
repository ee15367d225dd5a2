/*
 * Exercises the shared UI helpers under Robolectric: the runtime-permission flow, the alert dialog
 * fragment, the delayed loading dialog, toasts and the pinch-zoomable bitmap view. Each test
 * builds its own activity with Robolectric.buildActivity(...).setup(). Fragment transactions and
 * posted or delayed work run only when a test idles the main looper, so each idle call marks a
 * point where queued work must have finished before the next assertion. The gesture test does not
 * use a window or real input: it feeds synthetic MotionEvents from the touch helper straight into
 * onTouchEvent.
 */
package com.miui.extraphoto.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.miui.extraphoto.common.permission.PermissionCheckHelper;
import com.miui.extraphoto.common.utils.ToastUtils;
import com.miui.extraphoto.common.view.ScaleGestureDetector;
import com.miui.extraphoto.common.widget.BitmapGestureView;
import com.miui.extraphoto.common.widget.AlertDialogFragment;
import com.miui.extraphoto.common.widget.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AppCompatActivity;

@RunWith(RobolectricTestRunner.class)
public class CommonPartsTest {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES};

    /**
     * Minimal host activity for PermissionCheckHelper, which starts the check from onCreate, so
     * the request, or the callback when the permission is already held, happens inside setup().
     * mSucceed stays null until the helper reports, which lets a test tell "not called" apart from
     * a reported result.
     */
    public static class PermissionActivity extends AppCompatActivity implements PermissionCheckHelper.PermissionCheckCallback {
        PermissionCheckHelper mHelper;
        Boolean mSucceed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
            mHelper = new PermissionCheckHelper(this, false, this);
            mHelper.checkPermission();
        }

        @Override
        public String[] getRuntimePermissions() {
            return PERMISSIONS;
        }

        @Override
        public void onCheckPermissionSucceed(boolean status) {
            mSucceed = status;
        }
    }

    /**
     * Builds, creates, starts and resumes a fresh PermissionActivity. Within one test every
     * instance shares the same application, so a permission granted on it carries over to later
     * start() calls.
     */
    private PermissionActivity start() {
        return Robolectric.buildActivity(PermissionActivity.class).setup().get();
    }

    @Test
    public void permissionsAreAskedForAndTheAnswerDecides() {
        PermissionActivity granted = start();
        assertArrayEquals(PERMISSIONS, shadowOf(granted).getLastRequestedPermission().requestedPermissions);
        assertNull(granted.mSucceed);
        // The request code is taken from the first activity and reused for the second one, which
        // assumes both helpers ask with the same code.
        int code = shadowOf(granted).getLastRequestedPermission().requestCode;
        granted.mHelper.onRequestPermissionsResult(code, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, granted.mSucceed);

        // A denial never reaches the callback, so mSucceed stays null, and the activity is
        // finished instead.
        PermissionActivity denied = start();
        denied.mHelper.onRequestPermissionsResult(code, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(denied.mSucceed);
        assertTrue(denied.isFinishing());

        // Granting on the shared application before the third start makes the helper skip the
        // request entirely and report success during onCreate.
        shadowOf(granted.getApplication()).grantPermissions(PERMISSIONS);
        PermissionActivity already = start();
        assertNull(shadowOf(already).getLastRequestedPermission());
        assertEquals(Boolean.TRUE, already.mSucceed);
    }

    @Test
    public void alertDialogButtonsAndCheckBoxReachTheCallbacks() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        AlertDialogFragment.Callbacks callbacks = new AlertDialogFragment.Callbacks() {
            @Override
            public void onClick(AlertDialogFragment fragment, int which) {
                events.add("click " + which + " " + fragment.isChecked());
            }

            @Override
            public void onDismiss(AlertDialogFragment fragment) {
                events.add("dismiss");
            }

            @Override
            public void onCancel(AlertDialogFragment fragment) {
                events.add("cancel");
            }
        };
        // BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2, which is where the numbers in the
        // expected event list come from. Each pass builds a fresh fragment, so the check box
        // starts unchecked every time.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            AlertDialogFragment fragment = new AlertDialogFragment.Builder().setTitle(android.R.string.dialog_alert_title)
                    .setMessage(android.R.string.untitled).setCheckBox(android.R.string.selectAll)
                    .setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel)
                    .setCancellable(true).build();
            fragment.setCallbacks(callbacks);
            fragment.showAllowingStateLoss(activity.getSupportFragmentManager(), "alert");
            // Idling commits the fragment transaction and creates the dialog, so getDialog returns
            // a showing dialog.
            shadowOf(Looper.getMainLooper()).idle();
            miuix.appcompat.app.AlertDialog dialog = (miuix.appcompat.app.AlertDialog) fragment.getDialog();
            assertTrue(dialog.isShowing());
            // Only the positive pass ticks the box, so the expected list reads "true" for -1 and
            // "false" for -2. A button press dismisses rather than cancels, so no "cancel" event
            // is expected.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                clickCheckBox(dialog);
            }
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of("click -1 true", "dismiss", "click -2 false", "dismiss"), events);
    }

    /**
     * Finds the check box by its label text in the dialog's decor view and clicks the first match.
     * If no view carries that text, get(0) throws IndexOutOfBoundsException.
     */
    private static void clickCheckBox(Dialog dialog) {
        View content = dialog.getWindow().getDecorView();
        ArrayList<View> boxes = new ArrayList<>();
        content.findViewsWithText(boxes, dialog.getContext().getText(android.R.string.selectAll), View.FIND_VIEWS_WITH_TEXT);
        boxes.get(0).performClick();
    }

    @Test
    public void loadingDialogShowsAfterItsDelayAndDismissCancelsIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View anchor = new View(activity);
        // The anchor becomes the content view and the looper is idled, so the anchor is attached
        // and laid out before the dialog is scheduled against it.
        activity.setContentView(anchor);
        shadowOf(Looper.getMainLooper()).idle();
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.showDelayed(anchor, 600);
        // At 500 of the 600 ms delay the dialog must still be hidden; the next 100 ms reaches the
        // delay exactly and it appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertFalse(dialog.isShowing());

        // Dismissing before the default delay has passed must drop the pending show, so nothing
        // appears even after idling a full second.
        dialog.showDelayed(anchor);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toastShowsTheText() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // ShadowToast records toasts made during the test, so the text can be read back without a
        // window.
        ToastUtils.makeText(activity, "log open");
        assertEquals("log open", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a MotionEvent with one pointer per x value, ids 0, 1 and so on. All pointers sit at y
     * 50, the vertical middle of the 100 px tall view, with zero times and no meta, button, source
     * or flag bits.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void gestureViewFitsTheBitmapZoomsOnPinchAndMapsTouchesToTheBitmap() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        float[] point = new float[2];
        // The anonymous subclass installs its listener in an instance initializer so it can reach
        // the protected mBitmapGestureParamsHolder. Only onSingleTapUp does work: it writes the
        // tapped point, in bitmap coordinates, into point.
        BitmapGestureView view = new BitmapGestureView(activity, null) {
            {
                setFeatureGestureListener(new FeatureGesListener() {
                    public boolean onDown(MotionEvent event) { return true; }
                    public boolean onScaleBegin(ScaleGestureDetector detector) { return false; }
                    public boolean onScale(ScaleGestureDetector detector) { return false; }
                    public void onScaleEnd(ScaleGestureDetector detector) { }
                    public void onScroll(MotionEvent down, MotionEvent move, float dx, float dy) { }
                    public void onActionUp(float x, float y) { }
                    public void onSingleTapUp(MotionEvent event) {
                        mBitmapGestureParamsHolder.convertPointToBitmapCoordinate(event, point);
                    }
                });
            }
        };
        // A 100x100 bitmap in a 200x100 view fits at scale 1, leaving 50 px blank on each side.
        view.layout(0, 0, 200, 100);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20));
        // OR-ing index 1 into the action marks the second pointer going down. The fingers start
        // 160 px apart around x 100 and spread to 200 px about the same centre, a 1.25 zoom.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 180));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0));

        // Worked example: a 1.25 zoom about (100, 50) moves the bitmap's left edge from 50 to 100
        // - 50*1.25 = 37.5 and its top from 0 to -12.5. A tap at (150, 50) therefore maps to
        // ((150-37.5)/1.25, (50+12.5)/1.25) = (90, 50).
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 150));
        assertEquals(90f, point[0], 0.01f);
        assertEquals(50f, point[1], 0.01f);
    }
}

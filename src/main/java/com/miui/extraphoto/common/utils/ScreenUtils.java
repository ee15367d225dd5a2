package com.miui.extraphoto.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

public abstract class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Width of the window the context shows in; the display's for a context without a window.
     */
    public static int getScreenHorizontal(Context context) {
        return context instanceof Activity ? getWindowBounds(context).width() : getScreenWidth(context);
    }

    public static int getScreenVertical(Context context) {
        return context instanceof Activity ? getWindowBounds(context).height() : getScreenHeight(context);
    }

    public static int getPhysicalScreenSmallWidthPx(Context context) {
        Rect bounds = context.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        return Math.min(bounds.width(), bounds.height());
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static int getNavBarResHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    /**
     * The navigation bar the window shows now; 0 when it shows none.
     */
    public static int getNavBarHeight(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? 0 : insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
    }

    /**
     * The part of the window's top that the display cutout takes.
     */
    public static int getRootWindowInsetTop(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    /**
     * A waterfall screen bends over its sides; the display cutout reports that bend.
     */
    public static boolean isWaterFallScreen() {
        Display display = StaticContext.sGetAndroidContext().getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
        DisplayCutout cutout = display == null ? null : display.getCutout();
        return cutout != null && !Insets.NONE.equals(cutout.getWaterfallInsets());
    }

    /** A large screen keeps its status bar in multi-window mode. */
    public static boolean isStatusBarSpecialDevice() {
        return StaticContext.sGetAndroidContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private static Rect getWindowBounds(Context context) {
        return context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
    }

    private static int getSystemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}

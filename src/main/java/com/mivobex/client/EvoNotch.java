package com.mivobex.client;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Works out how much padding the game keeps clear of a display cutout.
 *
 * When the system reports a cutout, the larger of its safe inset and the
 * status bar height is used, unless the user has hidden the notch in the
 * system settings. Without a reported cutout, tall screens (aspect ratio
 * above 1.8) reserve the status bar height.
 */
public final class EvoNotch {

    /**
     * -1 means not measured yet; the first measured height is cached for every later call.
     */
    private static int statusBar = -1;

    private EvoNotch() {
    }

    private static boolean hidden(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String maker = Build.MANUFACTURER;

        // A missing setting reads as 0, so the notch counts as shown unless the value is exactly
        // 1.
        if (maker != null && maker.contains("HUAWEI"))
            return Settings.Secure.getInt(resolver, "display_notch_status", 0) == 1;

        return Settings.Global.getInt(resolver, "force_black", 0) == 1;
    }

    /* Padding to reserve, in pixels. */
    public static int[] insets(Activity activity, WindowInsets windowInsets) {
        Point real = new Point();

        activity.getWindowManager().getDefaultDisplay().getRealSize(real);

        int safe = 0;
        boolean reported = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets != null) {
            DisplayCutout cutout = windowInsets.getDisplayCutout();

            if (cutout != null && cutout.getBoundingRects() != null) {
                // Only the left, top and right insets are compared; the bottom inset never affects
                // the padding.
                safe = Math.max(cutout.getSafeInsetLeft(),
                                Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetRight()));
                reported = true;
            }
        }

        int status = statusBarHeight(activity.getApplicationContext());
        int reserve;

        // The float cast keeps the fraction: 2340x1080 gives 2.17 and reserves the status bar,
        // while 1920x1080 gives 1.78 and reserves nothing.
        if (!reported)
            reserve = (float) Math.max(real.x, real.y) / Math.min(real.x, real.y) > 1.8 ? status : 0;
        else if (hidden(activity.getApplicationContext()))
            reserve = 0;
        else
            reserve = Math.max(safe, status);

        // Only the first and third entries carry padding; the second and fourth are always 0.
        return new int[] { reserve, 0, reserve, 0 };
    }

    private static int statusBarHeight(Context context) {
        if (statusBar >= 0) return statusBar;

        int pixels = -1;
        int resource = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resource > 0)
            pixels = context.getResources().getDimensionPixelSize(resource);

        // Fallback of 25 dp, rounded: density 2.625 gives 65.625 + 0.5, so 66 pixels.
        if (pixels < 0)
            pixels = (int) (25 * context.getResources().getDisplayMetrics().density + 0.5f);

        return statusBar = pixels;
    }
}

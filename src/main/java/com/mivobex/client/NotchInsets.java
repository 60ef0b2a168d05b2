/*
 * Computes left and right padding that keeps content clear of a display cutout or the status bar.
 * safeInsets combines the real screen size, a cached status-bar height and, from API 28, the
 * window's cutout safe insets. It returns zero padding when the system setting hides the notch, or
 * when there is no cutout and the screen is not elongated.
 */
package com.mivobex.client;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public final class NotchInsets {
    /**
     * Cached for the process lifetime; -1 marks not yet computed.
     */
    private static int cachedStatusBarHeight = -1;

    private static int statusBarHeight(Context ctx) {
        if (cachedStatusBarHeight >= 0)
            return cachedStatusBarHeight;

        int height = -1;
        // The framework's status_bar_height dimension looked up by name; 0 means it is not
        // present.
        final int idx = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (idx > 0)
            height = ctx.getResources().getDimensionPixelSize(idx);
        // fall back to 25dp
        if (height < 0)
            height = (int)(25.0f * ctx.getResources().getDisplayMetrics().density + 0.5f);

        cachedStatusBarHeight = height;
        return height;
    }

    // Whether the notch is hidden by the system setting: Huawei's secure
    // display_notch_status, elsewhere the global force_black.
    private static boolean hasNotchOverride(Context ctx) {
        final ContentResolver cr = ctx.getContentResolver();
        final String make = Build.MANUFACTURER;
        // On devices whose manufacturer string contains the checked marker, only the secure
        // setting is read.
        if (make != null && make.contains("HUAWEI"))
            return Settings.Secure.getInt(cr, "display_notch_status", 0) == 1;
        return Settings.Global.getInt(cr, "force_black", 0) == 1;
    }

    // Insets {L,T,R,B}: left and right get the larger of the cutout's safe
    // inset and the status-bar height, none when the notch is hidden; without
    // a cutout only screens taller than 1.8:1 get the status-bar height.
    public static int[] safeInsets(Activity activity, WindowInsets insets) {
        final Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(display);

        // Starting value, zeroed or raised below.
        int inset = statusBarHeight(activity.getApplicationContext());
        int cutoutInset = 0;
        boolean hasCutout = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null) {
            final DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null && cutout.getBoundingRects() != null) {
                // The largest of the left, top and right safe insets, bottom ignored, later
                // applied to both sides.
                cutoutInset = Math.max(cutout.getSafeInsetLeft(),
                        Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetRight()));
                hasCutout = true;
            }
        }

        if (!hasCutout) {
            // Example: 2400×1080 gives 2.22 and keeps the status-bar height; 1920×1080 gives 1.78
            // and drops to 0.
            if (!((float)Math.max(display.x, display.y) / (float)Math.min(display.x, display.y) > 1.8))
                inset = 0;
        } else if (!hasNotchOverride(activity.getApplicationContext())) {
            inset = Math.max(cutoutInset, inset);
        } else {
            inset = 0;
        }
        // Top and bottom are always 0.
        return new int[]{inset, 0, inset, 0};
    }

}

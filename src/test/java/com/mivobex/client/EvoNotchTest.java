/*
 * Checks EvoNotch.insets on a Robolectric activity. Each call passes through insets(), which also
 * asserts that NotchInsets.safeInsets returns the same array. A cutout with a top inset of 500
 * becomes 500 in the first and third slots, and the global setting "force_black" set to 1 zeroes
 * it.
 */
package com.mivobex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.provider.Settings;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvoNotchTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** EvoNotch.insets, after checking that the other version's copy agrees. */
    private int[] insets(WindowInsets windowInsets) {
        int[] result = EvoNotch.insets(activity, windowInsets);
        assertArrayEquals(result, NotchInsets.safeInsets(activity, windowInsets));
        return result;
    }

    private void screen(int width, int height) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRealWidth(width);
        shadowOf(display).setRealHeight(height);
    }

    @Test
    public void cutoutInsetUnlessTheNotchIsHidden() {
        WindowInsets cutout = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 500, 0, 0), null, null, null, null)).build();
        assertArrayEquals(new int[] {500, 0, 500, 0}, insets(cutout));

        Settings.Global.putInt(activity.getContentResolver(), "force_black", 1);
        assertArrayEquals(new int[] {0, 0, 0, 0}, insets(cutout));
    }

    @Test
    public void withoutCutoutOnlyTallScreensKeepTheStatusBar() {
        // At 2400x1080 (ratio about 2.22) the status bar height is kept on both sides, while
        // 1920x1080 (about 1.78) gets all zeros.
        screen(2400, 1080);
        int status = insets(null)[0];
        assertTrue(status > 0);
        // A second call must return the same status value in the first and third slots.
        assertArrayEquals(new int[] {status, 0, status, 0}, insets(null));

        screen(1920, 1080);
        assertArrayEquals(new int[] {0, 0, 0, 0}, insets(null));
    }
}

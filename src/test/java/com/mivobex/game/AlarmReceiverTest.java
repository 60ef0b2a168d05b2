/*
 * Checks that a broadcast to AlarmReceiver starts OBBDownloaderService, carrying the broadcast's
 * from extra, only while the main expansion file for the installed version code is missing.
 */
package com.mivobex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper lets the receiver run; the result is the next started service, or
     * null when none was started.
     */
    private Intent alarm() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("from", "alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startsTheDownloadOnlyWhenTheExpansionFileIsMissing() throws Exception {
        Intent started = alarm();
        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());
        assertEquals("alarm", started.getStringExtra("from"));

        // Android makes the OBB folder; Robolectric hands it out only once it exists.
        new File(ShadowEnvironment.addExternalDir("sdcard"), "Android/obb/" + app.getPackageName()).mkdirs();
        long code = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        // Named main.<version code>.<package>.obb, the name the download check looks for.
        new File(app.getObbDir(), "main." + code + "." + app.getPackageName() + ".obb").createNewFile();
        assertNull(alarm());
    }
}

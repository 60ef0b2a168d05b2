/*
 * Runs the client library through one simulated game launch under Robolectric and prints each
 * result instead of asserting. First a crash from an earlier run is planted in the crash folder
 * and the test waits for a report to reach a local CrashCollector. Then it exercises push setup,
 * notch padding, network state, the Env JSON queries and attestation, and the alarm receiver.
 * Order matters: the crash files must exist before EvoCrash.start, and the main looper is idled
 * after the push and alarm calls so their posted work has run. The keystore provider is added
 * before attestation.
 */
package com.mivobex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mivobex.client.EvoCrash;
import com.mivobex.client.EvoLib;
import com.mivobex.client.EvoNet;
import com.mivobex.client.EvoNotch;
import com.mivobex.client.EvoPush;
import com.mivobex.client.Env;
import com.mivobex.game.AlarmReceiver;
import com.mivobex.stubs.AndroidKeyStoreProvider;
import com.mivobex.stubs.CrashCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

/** Plays the game's part at launch: its activity and, for the JSON calls, its native code. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private static void print(String what, Object result) {
        System.out.println("example: " + what + " = " + result);
    }

    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A crashed previous run left its java note and the "last" stamp in the crash folder.
        File crash = new File(activity.getFilesDir(), "crash");
        crash.mkdirs();
        // Without a "last" stamp the run counts as the first, and EvoCrashTest shows that a first
        // run files nothing, so this stamp is what makes java.txt be reported.
        Files.writeString(new File(crash, "last").toPath(), "1");
        Files.writeString(new File(crash, "java.txt").toPath(), "java.lang.IllegalStateException: lost the map\n");
        CrashCollector collector = new CrashCollector(18766, new File("target/example-reports"));
        // Counting the reports already stored means only a report from this run ends the wait
        // below.
        int before = collector.reports().length;
        EvoCrash.start(activity);
        // Polls at most 200 times, 100 ms apart (about 20 seconds), and stops as soon as the
        // report count rises, so start may deliver in the background.
        for (int i = 0; i < 200 && collector.reports().length == before; i++) Thread.sleep(100);
        File[] stored = collector.reports();
        // Prints the last entry of the stored array when the count grew, otherwise "none".
        print("crash report stored by the collector",
                stored.length > before ? Files.readString(stored[stored.length - 1].toPath()) : "none");
        collector.stop();

        EvoPush.channel(activity);
        EvoPush.permission(activity);
        EvoPush.token(activity);
        // Runs whatever the push calls posted to the main thread before the channel, permission
        // and token are read.
        shadowOf(Looper.getMainLooper()).idle();
        print("push channel", activity.getSystemService(android.app.NotificationManager.class).getNotificationChannel("gsdk_push"));
        print("permission asked", String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        print("push token", Files.readString(new File(activity.getExternalFilesDir(null), "Res/Config/push_token.txt").toPath()));

        int[] pad = EvoNotch.insets(activity, activity.getWindow().getDecorView().getRootWindowInsets());
        // The returned four ints go straight into setPadding as left, top, right, bottom.
        activity.getWindow().getDecorView().setPadding(pad[0], pad[1], pad[2], pad[3]);
        print("notch padding", pad[0] + " " + pad[1] + " " + pad[2] + " " + pad[3]);

        Security.addProvider(new AndroidKeyStoreProvider());
        print("EvoNet.state", EvoNet.state(activity, false));
        // Each Env call names its JSON keys through the string array; the first entry acts as a
        // salt, as EnvTest shows "aid" is SHA-256 of salt, NUL, Android ID.
        print("Env.deviceInfoJson", Env.deviceInfoJson(activity, new String[] {"salt", "aid", "drm", "level", "hw", "fp",
                "sig", "input", "all", "virtual", "a11y", "sensors"}));
        print("Env.displayJson", Env.displayJson(activity, new String[] {"w", "h", "pw", "ph"}));
        print("Env.inputDevicesJson", Env.inputDevicesJson(activity, new String[] {"id", "name", "vp", "ext", "desc"}));
        print("Env.securityStateJson", Env.securityStateJson(activity, new String[] {"salt", "rec", "shots", "a11y"}));
        // Leaving out the fourth entry makes attestationChain return an empty string, as EnvTest
        // shows; without the provider added above it returns "failed:KeyStoreException".
        print("Env.attestationChain", Env.attestationChain("example-challenge", new String[] {"attest", "ok:", "failed:", "empty"}));
        print("EvoLib.describeLibrary", EvoLib.describeLibrary());

        activity.sendBroadcast(new Intent(activity, AlarmReceiver.class));
        // The receiver's work is delivered on the main looper, so idling it lets the started
        // service be recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        print("alarm started", shadowOf(activity.getApplication()).getNextStartedService());
    }
}

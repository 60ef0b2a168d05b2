/*
 * Runs three Robolectric checks against both EvoPush and PushNotifications by passing each one's
 * call into a shared helper: the push channel, the notification permission request and the token
 * file. Both calls run inside one test on the same application, so each helper deletes the
 * channel, denies the permission again or deletes the token file first, leaving the second call a
 * fresh start.
 */
package com.mivobex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** EvoPush and its other version, PushNotifications, side by side. */
@RunWith(RobolectricTestRunner.class)
public class EvoPushTest {
    private static final String POST = "android.permission.POST_NOTIFICATIONS";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    /**
     * Passes only if create makes gsdk_push on its first run and leaves an existing channel alone
     * on the second: the channel made as Renamed in between must keep that name and stay the only
     * channel.
     */
    private void channelOnce(Runnable create) {
        create.run();
        NotificationChannel channel = manager.getNotificationChannel("gsdk_push");
        assertEquals("Game news", channel.getName().toString());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());

        manager.createNotificationChannel(new NotificationChannel("gsdk_push", "Renamed", NotificationManager.IMPORTANCE_HIGH));
        create.run();
        assertEquals(1, manager.getNotificationChannels().size());
        assertEquals("Renamed", manager.getNotificationChannel("gsdk_push").getName().toString());
        // Removed so the helper's second call sees no channel and its first checks test a fresh
        // creation, not Renamed.
        manager.deleteNotificationChannel("gsdk_push");
    }

    @Test
    public void channelIsCreatedOnceWithTheStringResource() {
        channelOnce(() -> EvoPush.channel(context));
        channelOnce(() -> PushNotifications.createChannel(context));
    }

    private void asksOnlyWhenNotGranted(java.util.function.Consumer<Activity> ask) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ask.accept(activity);
        assertEquals(POST, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST);
        ask.accept(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
        // Revoked so the helper's second call, in the same test, starts with the permission not
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(POST);
    }

    @Test
    public void permissionIsAskedOnlyWhenNotGranted() {
        asksOnlyWhenNotGranted(EvoPush::permission);
        asksOnlyWhenNotGranted(PushNotifications::requestNotificationPermission);
    }

    private void writesTheToken(Runnable fetch) throws Exception {
        File file = new File(context.getExternalFilesDir(null), "Res/Config/push_token.txt");
        // Deleted first so a file left by the first call cannot satisfy the second.
        file.delete();
        fetch.run();
        // Runs what the call queued on the main looper before the file is read; the file must then
        // hold exactly the token's bytes, with no trailing newline.
        shadowOf(Looper.getMainLooper()).idle();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void tokenIsWrittenToTheConfigFolder() throws Exception {
        writesTheToken(() -> EvoPush.token(context));
        writesTheToken(() -> PushNotifications.fetchToken(context));
    }
}

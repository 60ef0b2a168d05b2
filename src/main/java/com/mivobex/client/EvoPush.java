/*
 * Sets up three independent pieces of push support, each called on its own: a silent notification
 * channel created once, a runtime request for the notification permission, and an asynchronous
 * fetch of the Firebase token. When the token arrives, it is written to a temporary file that is
 * then renamed to push_token.txt. The methods share no state beyond constants. Every failure is
 * logged and swallowed, so none of them throws to its caller.
 */
package com.mivobex.client;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Push notification setup: the notification channel, the notification
 * permission and the Firebase token, which is written to
 * Res/Config/push_token.txt in the app's external files folder.
 */
public final class EvoPush {

    private static final String TAG = "EvoPush";
    private static final String CHANNEL = "gsdk_push";
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Request code passed with the permission request, which identifies this request when the
     * activity gets its result.
     */
    private static final int REQUEST = 7061519;

    private EvoPush() {
    }

    /* Android 8 and up only shows notifications through a channel. */
    public static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager == null) return;
        // Returns early when the channel already exists, so repeated calls create nothing new.
        if (manager.getNotificationChannel(CHANNEL) != null) return;

        // getIdentifier returns 0 when the app defines no such string, which selects the fixed
        // fallback label.
        int named = context.getResources().getIdentifier("evo_push_channel_name", "string",
                                                         context.getPackageName());

        String label = named != 0 ? context.getString(named) : "Push Notification";

        NotificationChannel channel = new NotificationChannel(CHANNEL, label,
                                                              NotificationManager.IMPORTANCE_DEFAULT);

        channel.setShowBadge(true);
        channel.enableVibration(false);
        channel.enableLights(false);
        // A null sound with vibration and lights off makes the channel's notifications silent.
        channel.setSound(null, null);

        manager.createNotificationChannel(channel);
    }

    /* Android 13 and up needs the notification permission at runtime. */
    public static void permission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (activity.checkSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;

        // Throwable is caught so that a failing request only logs and setup carries on.
        try {
            activity.requestPermissions(new String[] { POST_NOTIFICATIONS }, REQUEST);
        } catch (Throwable throwable) {
            Log.w(TAG, "no permission request: " + throwable);
        }
    }

    /* Fetch the Firebase token and write it to the config folder. */
    public static void token(final Context ctx) {
        try {
            // The listener runs later, after this method has returned; the catch only covers
            // errors raised while getting the instance or registering the listener.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

                @Override
                public void onComplete(Task<String> task) {
                    // A failed task or a null token logs the exception, which may be null, and
                    // writes nothing.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Log.w(TAG, "no token: " + task.getException());
                        return;
                    }

                    write(ctx, task.getResult());
                }
            });
        } catch (Throwable throwable) {
            Log.w(TAG, "no token: " + throwable);
        }
    }

    private static void write(Context context, String token) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and then the token
        // is dropped.
        if (dir == null) return;

        File config = new File(dir, "Res/Config");
        // The token is written here first and renamed afterwards, so push_token.txt never holds
        // half-written content.
        File scratch = new File(config, "push_token.txt.tmp");

        try {
            // The folder is only created when it is missing, and a failed mkdirs becomes an
            // IOException logged below.
            if (!config.isDirectory() && !config.mkdirs())
                throw new IOException("no " + config);

            FileOutputStream out = new FileOutputStream(scratch);

            try {
                out.write(token.getBytes(StandardCharsets.UTF_8));
            } finally {
                // Closing in finally releases the stream even when the write throws.
                out.close();
            }

            File real = new File(config, "push_token.txt");

            if (!scratch.renameTo(real))
                throw new IOException("rename");
        } catch (Exception exception) {
            Log.w(TAG, "token not written: " + exception);
        }
    }
}

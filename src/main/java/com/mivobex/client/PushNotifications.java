/*
 * Sets up push notifications on Android. createChannel registers a silent notification channel
 * once, and requestNotificationPermission asks for the notification permission on API 33 and
 * later. fetchToken asks Firebase Messaging for the device token and hands it asynchronously to
 * saveToken, which writes it under the app's external files directory. No method reports an error
 * to its caller; every failure is logged under the EvoPush tag and otherwise ignored.
 */
package com.mivobex.client;

import android.Manifest;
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

public final class PushNotifications {

  public static void createChannel(Context context) {
    // Notification channels exist only from API 26, so older versions skip this entirely.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // An existing gsdk_push channel is left as it is, so repeated calls register the channel only
    // once.
    if (manager == null || manager.getNotificationChannel("gsdk_push") != null) return;
    // getIdentifier returns 0 when no such string resource exists, and the literal fallback name
    // is used then.
    int name = context.getResources().getIdentifier(
        "evo_push_channel_name", "string", context.getPackageName());
    NotificationChannel channel = new NotificationChannel("gsdk_push",
        name != 0 ? context.getString(name) : "Push Notification",
        NotificationManager.IMPORTANCE_DEFAULT);
    channel.setShowBadge(true);
    channel.enableVibration(false);
    channel.enableLights(false);
    channel.setSound(null, null);
    manager.createNotificationChannel(channel);
  }

  public static void requestNotificationPermission(Activity activity) {
    // POST_NOTIFICATIONS is requested only from API 33, and not again once it is granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return;
    try {
      // The answer arrives later in the activity's permission result callback with this request
      // code; this method does not wait for it.
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, 7061519);
    } catch (Throwable t) {
      Log.w("EvoPush", "no permission request: " + t);
    }
  }

  public static void fetchToken(Context context) {
    try {
      FirebaseMessaging.getInstance().getToken()
          .addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
              // Runs when the request completes; a failed or null token leaves any earlier saved
              // token in place.
              if (task.isSuccessful() && task.getResult() != null) {
                saveToken(context, task.getResult());
              } else {
                Log.w("EvoPush", "no token: " + task.getException());
              }
            }
          });
    } catch (Throwable t) {
      Log.w("EvoPush", "no token: " + t);
    }
  }

  private static void saveToken(Context context, String token) {
    File base = context.getExternalFilesDir(null);
    // Null when external storage is unavailable, and the token is then dropped without a log
    // entry.
    if (base == null) return;
    File dir = new File(base, "Res/Config");
    // The token goes to a .tmp file first and is then renamed onto push_token.txt, so a reader
    // never sees a half-written token.
    File tmp = new File(dir, "push_token.txt.tmp");
    try {
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no " + dir);
      FileOutputStream out = new FileOutputStream(tmp);
      try {
        out.write(token.getBytes(StandardCharsets.UTF_8));
      } finally {
        out.close();
      }
      if (!tmp.renameTo(new File(dir, "push_token.txt"))) throw new IOException("rename");
    } catch (Exception e) {
      Log.w("EvoPush", "token not written: " + e);
    }
  }
}

/*
 * Forwards each broadcast to the downloader library, which alone decides whether
 * OBBDownloaderService gets started; the receiver keeps no state.
 */
package com.mivobex.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Hands each received broadcast to DownloaderClientMarshaller.startDownloadServiceIfRequired with
 * OBBDownloaderService; a NameNotFoundException is only printed.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, OBBDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is printed and onReceive returns normally.
            e.printStackTrace();
        }
    }
}

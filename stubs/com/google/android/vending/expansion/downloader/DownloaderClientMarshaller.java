/*
 * Stand-in for the expansion-file downloader library's DownloaderClientMarshaller, which no
 * registry serves. startDownloadServiceIfRequired checks whether the main expansion file of the
 * installed version is already in the app's OBB folder and, when it isn't, starts the given
 * download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;

public final class DownloaderClientMarshaller {
    /** The file is there: no download is needed. */
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** The download service was started. */
    public static final int DOWNLOAD_REQUIRED = 2;

    private DownloaderClientMarshaller() {}

    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> service)
            throws PackageManager.NameNotFoundException {
        String pack = context.getPackageName();
        long version = context.getPackageManager().getPackageInfo(pack, 0).getLongVersionCode();
        File obb = new File(context.getObbDir(), "main." + version + "." + pack + ".obb");
        if (obb.isFile()) return NO_DOWNLOAD_REQUIRED;
        Intent start = new Intent(context, service);
        if (intent.getExtras() != null) start.putExtras(intent.getExtras());
        context.startService(start);
        return DOWNLOAD_REQUIRED;
    }
}

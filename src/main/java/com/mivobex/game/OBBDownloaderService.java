package com.mivobex.game;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The game's expansion-file download service, started by AlarmReceiver through
 * DownloaderClientMarshaller.startDownloadServiceIfRequired.
 */
public class OBBDownloaderService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.brirator.nissaisyahINS;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name. Started with startForegroundService, it runs in the foreground on the "audio_cache"
 * channel. Reports SAVED or ERROR, with FILENAME, through a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_PREFIX = "com.brirator.nissaisyahINS.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.brirator.nissaisyahINS.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces whatever the file held before.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(fileName, MODE_PRIVATE))) {
            map.write(out);
        }
    }

    /**
     * The foreground notification of the saver and the updater. It shares the download
     * notification's id, so the cache's work shows as one notification.
     */
    static Notification notification(Context context) {
        // Uses the channel id "audio_cache". From Android 8 the channel has to exist for the
        // notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon, or the
        // system stops it. Doing it in onCreate covers every intent.
        startForeground(R.id.audio_download_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            String result = "ERROR";
            // With no map registered under the name, the file is left as it was and ERROR is
            // reported.
            if (map != null) {
                try {
                    write(this, fileName, map);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcast = new Intent(BROADCAST_PREFIX + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}

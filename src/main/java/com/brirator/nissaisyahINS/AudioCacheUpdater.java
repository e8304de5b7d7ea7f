package com.brirator.nissaisyahINS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one. SET_DOWNLOADED marks
 * KEY complete and DOWNLOADED in the map registered under AUDIO_CACHE_FILENAME, or else in the
 * map read from that file, and saves it. Started with startForegroundService, it runs in the
 * foreground on the "audio_cache" channel. Reports SAVED or ERROR through a local broadcast that
 * carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.brirator.nissaisyahINS.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_PREFIX = "com.brirator.nissaisyahINS.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.brirator.nissaisyahINS.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if ((intent != null) && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
            String result = "SAVED";
            try {
                // A registered map is changed in place, so the live cache and the file agree.
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        // A map read here is saved but not registered.
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // Not saved yet: the file starts with this item
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Two separate locked calls. A reader between them can see complete with the old
                // state.
                map.setComplete(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // Writes the whole map, so any other items it holds are saved too.
                AudioCacheSaver.write(this, fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
            Intent broadcast = new Intent(BROADCAST_PREFIX + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies all of the request's extras, AUDIO_CACHE_FILENAME included.
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}

package com.brirator.nissaisyahINS;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file from the app's private files into a new map and registers it with
 * AudioCacheService under the file's name. Reports LOADED, FILE_NOT_FOUND or ERROR through a
 * local broadcast, with FILENAME and MERGE_AND_DELETE as the request gave them.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_PREFIX = "com.brirator.nissaisyahINS.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.brirator.nissaisyahINS.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brirator.nissaisyahINS.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Reads the private file into a new map; FileNotFoundException when there is none
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The null delete listener means an item evicted during read has its file deleted with no
        // one told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = new BufferedInputStream(context.openFileInput(fileName))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            String result = "LOADED";
            try {
                // Registered under the file name itself. Only a map read in full is registered.
                AudioCacheService.registerCache(fileName, read(this, fileName));
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
            Intent broadcast = new Intent(BROADCAST_PREFIX + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            // Passed back unchanged so the receiver can act on it. It is false when the request
            // left it out.
            broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}

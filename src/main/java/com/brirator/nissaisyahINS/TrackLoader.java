package com.brirator.nissaisyahINS;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Loads a track for playing: prepares a MediaPlayer from the track's cached file when the audio
 * cache has it downloaded, else from its URL, and reports through a Listeners.ResultListener.
 */
final class TrackLoader {
    // Error codes passed to onError
    static final int ERROR_NO_SOURCE = -1;
    static final int ERROR_NOT_PREPARED = -3;

    // The bound audio cache, or null while it isn't bound
    private final AudioCacheService audioCache;
    private final Listeners.ResultListener listener;

    TrackLoader(AudioCacheService audioCache, Listeners.ResultListener listener) {
        this.audioCache = audioCache;
        this.listener = listener;
    }

    // Prepares the track synchronously, then reports the player or the error
    void load(String fileName) {
        String source = fileName;
        // Otherwise fileName itself is the data source, as when the cache is unbound or the file
        // is not downloaded.
        if (audioCache != null && audioCache.isDownloaded(fileName)) {
            source = audioCache.getCachedPath(fileName);
        }
        // An empty name, or a cached path that is null or empty, gives ERROR_NO_SOURCE.
        if (source == null || source.length() == 0) {
            listener.onError(fileName, ERROR_NO_SOURCE);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(source);
            // Blocks until ready, which for a URL includes reading from the network.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // Released here because the player never reaches the listener.
            player.release();
            listener.onError(fileName, ERROR_NOT_PREPARED);
            return;
        }
        listener.onResult(new LoadResult(player));
    }
}

package com.brirator.nissaisyahINS;

import android.media.MediaPlayer;

/**
 * What a TrackLoader hands back when a track is ready: the MediaPlayer prepared with it.
 */
final class LoadResult {
    /**
     * Already prepared. TrackLoader does not release it once it has been handed over.
     */
    final MediaPlayer player;

    LoadResult(MediaPlayer player) {
        this.player = player;
    }
}

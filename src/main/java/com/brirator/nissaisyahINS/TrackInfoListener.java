package com.brirator.nissaisyahINS;

/**
 * Receives a track's tags, or null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

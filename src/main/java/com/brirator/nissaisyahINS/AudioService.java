package com.brirator.nissaisyahINS;

import android.media.MediaPlayer;

/**
 * Plays the app's audio: it holds the playlist that the playlist managers hand it and the one
 * MediaPlayer that is playing.
 */
public class AudioService {
    /**
     * volatile, so a read on any thread sees the playlist last set.
     */
    private static volatile Playlist playlist;
    private static MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    // Plays a prepared player, releasing the one that played before
    static void play(MediaPlayer mediaPlayer) {
        // Passing the player that is already playing starts it again and does not release it.
        if (player != null && player != mediaPlayer) {
            player.release();
        }
        player = mediaPlayer;
        // mediaPlayer must not be null.
        player.start();
    }

    static MediaPlayer getPlayer() {
        return player;
    }
}

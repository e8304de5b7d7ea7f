package com.brirator.nissaisyahINS;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written for real
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public String genre;
    public String year;
    public long fileSize;
    public long fileCheckSumValue;
    public long apkFileSize;
    public long apkCheckSumValue;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class PlaylistLoader {
        public enum State { PENDING, READING, WRITING, DONE, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void open(Context context, String fileName) throws IOException { }
        public Playlist readPlaylist(Context context) throws IOException { return null; }
        public void save(Context context, String fileName) throws IOException { }
        public boolean isCancelled() { return state == State.CANCELLED; }
        public boolean hasFailed() { return state == State.FAILED; }
        public boolean isReading() { return state == State.READING; }
        public boolean isWriting() { return state == State.WRITING; }
    }

    public static class PlaylistExpander {
        public final String id;
        public final String title;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String genre;
        public String year;
        public long fileSize;
        public long fileCheckSumValue;
        public long apkFileSize;
        public long apkCheckSumValue;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        public Playlist build() { return null; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
        public boolean isCancelled() { return false; }
        public void cancel() { }
    }
}

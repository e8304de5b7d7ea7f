package com.brirator.nissaisyahINS;

/**
 * One track of a playlist: its audio file (a URL), title, description and track type.
 */
public class AudioItem {
    /**
     * The URL, also used as the audio cache key and by findTrack.
     */
    public final String fileName;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String fileName, String title, String description, String trackType) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}

package com.brirator.nissaisyahINS;

import android.app.Activity;

// SKELETON: to be written for real
public class Audioplayer_Activity extends Activity {
    String errorFileName;
    String trackFileName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackDescription;
    boolean trackInfoLoaded;

    void recordAsPlayed(AudioItem item, LoadResult loadResult) { }
    void resetAudioPlayerUI() { }
    void setTrackTypeAndSuffix() { }
    void enablePreview() { }
}

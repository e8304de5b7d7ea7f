/*
 * Runnable that fills an Audioplayer_Activity's track fields from an AudioItem alone: it copies
 * the title and description and sets artist, album and genre to empty strings. It then marks the
 * track info as loaded and replaces dialog 3 with dialog 2. Unlike the track info listener, it
 * calls enablePreview before setting the fields.
 */
package com.brirator.nissaisyahINS;

final class Audioplayer_1586367600_df9c18c471_EmptyTrackInfoDialog implements Runnable
{
    final Audioplayer_Activity activity;
    final AudioItem item;
    
    Audioplayer_1586367600_df9c18c471_EmptyTrackInfoDialog(final Audioplayer_Activity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetAudioPlayerUI();
        this.activity.enablePreview();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackDescription = this.item.description;
        this.activity.setTrackTypeAndSuffix();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}

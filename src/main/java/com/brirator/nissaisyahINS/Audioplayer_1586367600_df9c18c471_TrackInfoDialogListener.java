/*
 * Receives the TrackInfo looked up for one AudioItem, copies its artist, album and genre into
 * Audioplayer_Activity's track fields, and replaces dialog 3 with dialog 2. The title and
 * description always come from the item itself. A null trackInfo is accepted and treated as having
 * no artist, album or genre.
 */
package com.brirator.nissaisyahINS;

final class Audioplayer_1586367600_df9c18c471_TrackInfoDialogListener implements TrackInfoListener
{
    final Audioplayer_Activity activity;
    final AudioItem item;
    
    Audioplayer_1586367600_df9c18c471_TrackInfoDialogListener(final Audioplayer_Activity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetAudioPlayerUI();
        this.activity.trackTitle = this.item.title;
        // Null means no metadata was found, so empty strings are used instead of dereferencing
        // trackInfo.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // Title and description come from the item, not from trackInfo.
        this.activity.trackDescription = this.item.description;
        this.activity.setTrackTypeAndSuffix();
        // trackInfoLoaded is set only after every field has been filled, just before preview is
        // enabled and the dialog is shown.
        this.activity.trackInfoLoaded = true;
        this.activity.enablePreview();
        this.activity.showDialog(2);
    }
}

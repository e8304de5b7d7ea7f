package com.brirator.nissaisyahINS;

final class Audioplayer_1586367600_df9c18c471$17 implements TrackInfoListener
{
    final Audioplayer_1586367600_df9c18c471 activity;
    final AudioItem item;
    
    Audioplayer_1586367600_df9c18c471$17(final Audioplayer_1586367600_df9c18c471 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 is opened with the fetched details.
        this.activity.removeDialog(3);
        Audioplayer_1586367600_df9c18c471.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre blanked so values
        // from an earlier track do not show.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // Comment is always cleared; title and description come from the item, not from trackInfo.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1586367600_df9c18c471.access$5100(this.activity);
        this.activity.showTrackInfo = true;
        Audioplayer_1586367600_df9c18c471.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}

package com.brirator.nissaisyahINS;

final class Audioplayer_1586367600_df9c18c471$18 implements Runnable
{
    final Audioplayer_1586367600_df9c18c471 activity;
    final AudioItem item;
    
    Audioplayer_1586367600_df9c18c471$18(final Audioplayer_1586367600_df9c18c471 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Opens dialog 2 with blank artist, album and genre, using only the item's title and
        // description.
        this.activity.removeDialog(3);
        Audioplayer_1586367600_df9c18c471.access$5300(this.activity);
        Audioplayer_1586367600_df9c18c471.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1586367600_df9c18c471.access$5100(this.activity);
        this.activity.showTrackInfo = true;
        this.activity.showDialog(2);
    }
}

package com.brirator.nissaisyahINS;

final class Audioplayer_1586367600_df9c18c471$16 implements TrackLoader.ResultListener
{
    final Audioplayer_1586367600_df9c18c471 activity;
    final AudioItem item;
    
    Audioplayer_1586367600_df9c18c471$16(final Audioplayer_1586367600_df9c18c471 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message; the activity keeps it as lastStatusMessage.
        if (code == -3 || code == -1) {
            this.activity.lastStatusMessage = message;
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        Audioplayer_1586367600_df9c18c471.access$3300(this.activity, this.item, loadResult);
    }
}

package com.brirator.nissaisyahINS;

final class Audioplayer_1586367600_df9c18c471$16 implements Listeners.ResultListener
{
    final Audioplayer_Activity activity;
    final AudioItem item;
    
    Audioplayer_1586367600_df9c18c471$16(final Audioplayer_Activity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message; the activity keeps it as errorFileName.
        if (code == -3 || code == -1) {
            this.activity.errorFileName = message;
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        this.activity.recordAsPlayed(this.item, loadResult);
    }
}

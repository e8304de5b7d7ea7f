/*
 * Passes play outcomes for one AudioItem back to its Audioplayer_Activity, where recordAsPlayed
 * receives each LoadResult together with the item. onError never records a play and shows nothing
 * to the user, and error codes other than the two checked are dropped without any effect.
 */
package com.brirator.nissaisyahINS;

final class Audioplayer_1586367600_df9c18c471_PlayResultListener implements Listeners.ResultListener
{
    final Audioplayer_Activity activity;
    final AudioItem item;
    
    Audioplayer_1586367600_df9c18c471_PlayResultListener(final Audioplayer_Activity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only ERROR_NOT_PREPARED and ERROR_NO_SOURCE store the message; the activity keeps it as
        // errorFileName.
        if (code == TrackLoader.ERROR_NOT_PREPARED || code == TrackLoader.ERROR_NO_SOURCE) {
            this.activity.errorFileName = message;
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        this.activity.recordAsPlayed(this.item, loadResult);
    }
}

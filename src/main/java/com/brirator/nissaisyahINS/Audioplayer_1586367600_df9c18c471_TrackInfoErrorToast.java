/*
 * Runnable that dismisses dialog 3 and shows a long toast with the unable_to_get_track_info
 * message, leaving the activity's track fields and trackInfoLoaded untouched.
 */
package com.brirator.nissaisyahINS;

import android.widget.Toast;

final class Audioplayer_1586367600_df9c18c471_TrackInfoErrorToast implements Runnable
{
    final Audioplayer_Activity activity;
    
    Audioplayer_1586367600_df9c18c471_TrackInfoErrorToast(final Audioplayer_Activity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

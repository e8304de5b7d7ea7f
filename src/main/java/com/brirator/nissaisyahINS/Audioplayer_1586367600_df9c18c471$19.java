package com.brirator.nissaisyahINS;

import android.widget.Toast;

final class Audioplayer_1586367600_df9c18c471$19 implements Runnable
{
    final Audioplayer_Activity activity;
    
    Audioplayer_1586367600_df9c18c471$19(final Audioplayer_Activity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 before telling the user the info could not be fetched.
        this.activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

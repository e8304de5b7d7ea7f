package com.brirator.nissaisyahINS;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be obtained.
 */
final class Audioplayer_Activity$18 implements Runnable {
	final Audioplayer_Activity audioplayer;

	Audioplayer_Activity$18(Audioplayer_Activity audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog( 3 );
		Toast.makeText( audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}

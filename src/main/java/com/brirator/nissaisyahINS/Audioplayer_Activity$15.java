package com.brirator.nissaisyahINS;

/**
 * Callback for loading a single item: remembers the file name on certain errors and records the
 * item as played on success.
 */
final class Audioplayer_Activity$15 implements Listeners.ResultListener {
	final Audioplayer_Activity audioplayer;
	final AudioItem item;

	Audioplayer_Activity$15(Audioplayer_Activity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onError(String fileName, int errno) {

		// For these error codes
		if ( errno == -3 ||
		     errno == -1 ) {

			// Keep the file name
			audioplayer.errorFileName = fileName;

		}

	}
								
	@Override
	public final void onResult( LoadResult loadResult ) {

		audioplayer.recordAsPlayed( item, loadResult );
		
	}

}

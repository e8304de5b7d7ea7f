package com.brirator.nissaisyahINS;

/**
 * Fallback used when no track info is available. It shows the same dialog as the listener, but
 * with empty track fields.
 */
final class Audioplayer_Activity$17 implements Runnable {
	final Audioplayer_Activity audioplayer;
	final AudioItem item;

	Audioplayer_Activity$17(Audioplayer_Activity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the track information dialog
		audioplayer.removeDialog( 3 );
		audioplayer.resetAudioPlayerUI();

		audioplayer.enablePreview();
	
		// Save the filename
		audioplayer.trackFileName = item.fileName;
	
		// Clear track info
		audioplayer.trackTitle = "";
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackGenre = "";
		
		audioplayer.trackDescription = item.description;

		// Called only after the file name and description are set, because it may use them.
		audioplayer.setTrackTypeAndSuffix();

		// Mark the track information as handled
		audioplayer.trackInfoLoaded = true;

		audioplayer.showDialog( 2 );
	}

}

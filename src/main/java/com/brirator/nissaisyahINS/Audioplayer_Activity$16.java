package com.brirator.nissaisyahINS;

/**
 * Fills the activity's track fields from the loaded info, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_Activity$16 implements TrackInfoListener {
	final Audioplayer_Activity audioplayer;
	final AudioItem item;

	Audioplayer_Activity$16(Audioplayer_Activity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	// Receives the track information for the item
	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		// Dismiss the track information dialog
		audioplayer.removeDialog( 3 );
		audioplayer.resetAudioPlayerUI();
	
		// Save the filename
		audioplayer.trackFileName = item.fileName;
	
		// If we received track information
		if ( trackInfo != null ) {

			// Record the track information
			audioplayer.trackTitle = trackInfo.title;
			audioplayer.trackArtist = trackInfo.artist;
			audioplayer.trackAlbum = trackInfo.album;
			audioplayer.trackGenre = trackInfo.genre;

		}

		else {

			// Use empty track information
			audioplayer.trackTitle = "";
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
			
		}

		audioplayer.trackDescription = item.description;

		// Runs after the fields are set because it may read them.
		audioplayer.setTrackTypeAndSuffix();

		// Mark the track information as handled
		audioplayer.trackInfoLoaded = true;
		
		audioplayer.enablePreview();

		audioplayer.showDialog( 2 );

	}

}

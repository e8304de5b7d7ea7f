package com.brirator.nissaisyahINS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brirator.nissaisyahINS.Playlist.PlaylistExpander;
import com.brirator.nissaisyahINS.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService running LOAD, EXPAND and SAVE requests one at a time on a worker thread. Progress
 * is published both as local broadcasts and as a status string in shared preferences, so other
 * components can poll it through the static is* helpers.
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {
	public static final String EXTRA_FILENAME = "com.brirator.nissaisyahINS.PlaylistManager.extra.FILENAME";
	private static final String ACTION_LOAD = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirator.nissaisyahINS.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_PREFIX = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.";
	private static final String PREFS_NAME = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String EXTRA_PLAYLIST_ID = "com.brirator.nissaisyahINS.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.brirator.nissaisyahINS.PlaylistManager.extra.STATUS";
	private static final String ACTION_CANCEL = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.action.CANCEL";
	private static final String KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance. EXPAND and SAVE read it, and LOAD and
	 * EXPAND replace it.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000). It is used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final int LOAD_MAX_AGE_MILLISECS = 86400000;
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirator.nissaisyahINS.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_EXPAND = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.action.EXPAND";
	public static final String EXTRA_TITLES_RES_ID = "com.brirator.nissaisyahINS.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.brirator.nissaisyahINS.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirator.nissaisyahINS.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirator.nissaisyahINS.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_SAVE = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ERROR = "com.brirator.nissaisyahINS.Audioplayer_1586367600_df9c18c471.PlaylistManager.broadcast.ERROR";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Intent newLoadIntent( Context context, String fileName ) {

		// Build an Intent from the parameters and return it
		Intent intent = new Intent( ACTION_LOAD,
		                            null,
		                            context,
		                            Audioplayer_Service_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, fileName );
		// A max age of 0 disables the staleness check in loadPlaylist, so a playlist of any age is
		// accepted.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;

	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a stale file, and the
	 * status records which case applied. A maxAgeMilliSecs of 0 or less accepts any age. A
	 * positive value also rejects a negative age, meaning a save time in the future.
	 */
	private Playlist loadPlaylist( String fileName,
	                               long maxAgeMilliSecs ) {

		// Instantiate the Playlist Loader Task
		loader = new PlaylistLoader();

		Playlist playlist = null;

		if ( loader != null ) {

			try{

				// Get the current time
				long now = System.currentTimeMillis();

				// Load the Playlist from the file
				loader.open(this, fileName);

				// Was the loader cancelled or did it fail?
				if ( loader.isCancelled() || loader.hasFailed() )
					setStatus( loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING ); // Return null (no Playlist)

				else {

					// Calculate the age of the Playlist (elapsed time since write to disk)
					long ageMilliSecs = now - loader.timestamp;

					// Reject the Playlist if it's too old
					if ( maxAgeMilliSecs > 0 &&
                    		   	   ( ageMilliSecs < 0 ||
							   	     ageMilliSecs > maxAgeMilliSecs ) ) {

						// Return null (no Playlist)
						setStatus( PlaylistStatus.STALE );

					}

					// Otherwise...
					else {

						// Build the Playlist from the loaded data
						playlist = loader.readPlaylist( this );

						// Set the status accordingly
						setStatus( PlaylistStatus.FRESH );

					}

				}

			}

			// If the Playlist file doesn't exist yet
            catch ( FileNotFoundException e ) {

				// Return null Playlist
                setStatus( PlaylistStatus.NOT_FOUND );

			}
			catch ( IOException e ) {

				// Return null Playlist
				e.printStackTrace();
				// The exception is printed and swallowed, so callers see only a null return and
				// the ERROR_LOADING status.
				setStatus( PlaylistStatus.ERROR_LOADING );

			}

		}

		return playlist;

	}

	public static String getActionPrefix() {

		return ACTION_PREFIX;

	}

	static void setCurrentPlaylist( Playlist playlist ) {

		currentPlaylist = playlist;

	}	
												
	// Saves a Playlist to the named file
	private void savePlaylist( Playlist playlist, String fileName) {

		// Reject a null Playlist or invalid file name
		if ( playlist == null ||
		     fileName == null ||
		     "".equals( fileName ) ) {

			// This path broadcasts an error and leaves currentPlaylist untouched.
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
			return;

		}
		
		// Set the status to indicate that we're saving the Playlist
		setStatus( PlaylistStatus.SAVING );

		// Instantiate a Playlist Loader Task for saving the Playlist
		loader = new PlaylistLoader( playlist );

		// Save the Playlist
		if ( loader != null ) {

			try {

				// The SAVED status and broadcast are sent only if save returns without an
				// IOException.
				loader.save( this, fileName );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( fileName );

			}
			catch ( IOException e ) {

				// Report the error
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( fileName, null );

			}

		}
		
	}	
															
	/**
	 * Writes the status to both the field and shared preferences. The preference copy is what the
	 * static is* helpers read, since they have no service instance.
	 */
	private void setStatus( PlaylistStatus status ) {

		// Save the status as an instance variable
		this.status = status;
		
		// Also save the status as a Shared Preferences entry so that it persists after the
		// Intent has been handled
		saveStatus( KEY_STATUS, status );
		
	}

	private void broadcastPlaylistSaved( String fileName ) {

		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, fileName );
		broadcastManager.sendBroadcast( intent );
		
	}
	
	private void saveStatus( String key, PlaylistStatus status ) {

		SharedPreferences preferences = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		
		if ( preferences != null ) {
			
			Editor editor = preferences.edit();
			
			if ( editor != null ) {
				
				editor.putString( key, status.name() );
				// commit() writes synchronously, so a readStatus call that runs right after sees
				// the new value.
				editor.commit();
				
			}
			
		}
		
	}

	private void broadcastError( String fileName, String playlistId ) {

		// Report the error to interested listeners
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Uses the status field, so setStatus must be called before this to report the right
		// cause.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( fileName != null )
			intent.putExtra( EXTRA_FILENAME, fileName );
		if ( playlistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( intent );

	}
	
	static boolean isExpanding( ContextWrapper context ) {
		
		// Only indicate that the Playlist is expanding if it's expanding (strictly) and not merely saving 
		return readStatus( context ) == PlaylistStatus.EXPANDING;

	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading( ContextWrapper context ) {
		
		// Only indicate that the Playlist is loading if it's loading or expanding (not merely saving) 
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}

	static boolean isSaving( ContextWrapper context ) {
		
		// Only indicate that the Playlist is saving if it's saving or expanding (not merely loading) 
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}

	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws if the stored string
	 * matches no PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus( ContextWrapper context ) {

		// By default, return UNKNOWN status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the Playlist Manager's Shared Preferences
		SharedPreferences preferences = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		
		// If the Preferences exist
		if ( preferences != null ) {
			
			// If a Status entry already exists
			if ( preferences.contains( KEY_STATUS ) ) {

				// Return the Playlist status value
				status = PlaylistStatus.valueOf( preferences.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );

			}

		}
		
		// Return the status
		return status;
		
	}

	public Audioplayer_Service_PlaylistManager() {
		super( "Audioplayer_1586367600_df9c18c471_PlaylistManager" );
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Get a Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance( this );
		
	}
	
	/**
	 * A save in progress is left to finish when the service stops. Only loading and expanding work
	 * is cancelled here.
	 */
	@Override
	public void onDestroy() {

		// Were we not saving?
		if ( status != PlaylistStatus.SAVING ) {

			// If the Loader exists
			if ( loader != null ) {

				// If the Loader is still loading or saving
				if ( loader.isReading() ||
				     loader.isWriting() ) {

					// Cancel the Loader or saver
					loader.state = PlaylistLoader.State.CANCELLED;

				}

			}

		}

		if ( expander != null ) {

			// Was it still expanding?
			if ( expander.isPending() ||
				 expander.isRunning() ) {

				// Cancel the Expander
				expander.cancel();

			}

		}
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {

		if ( intent != null ) {
			
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals( action ) ) {

				// Update the status to indicate that the Playlist is loading now
                setStatus( PlaylistStatus.LOADING );

                // Get the file name that the Playlist should load/overwrite
                String fileName = intent.getStringExtra( EXTRA_FILENAME );

                // Get the maximum allowed age of an acceptable Playlist
                long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_MILLISECS );
				
				// An empty or missing file name fails fast with an error broadcast, and
				// loadPlaylist is not called.
				if ( fileName == null ||
					 "".equals( fileName ) ) {

					// Set the status and return
					setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );

				}

				// Load the Playlist
				else {

					// Load the Playlist from the file
					Playlist playlist = loadPlaylist( fileName, maxAgeMilliSecs );

					// If the Manager, the Loader or the Expander has been cancelled
					if ( cancelled ||
							( loader != null && loader.isCancelled() ) ||
							( expander != null && expander.isCancelled() ) ) {

						// Return
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
						return;

					}

					// Did we load a Playlist from the file?
					if ( playlist != null ) {

						// Broadcast an Intent to signal the end of the Load operation
                        if ( playlist != null ) {

                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The current playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							// Load the Playlist into the Audio Service
							AudioService.onPlaylistLoaded( playlist );
                            loadedIntent.putExtra( EXTRA_FILENAME, fileName );
							loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcastManager.sendBroadcast( loadedIntent );

                        }

					}

					// No Playlist was loaded, so broadcast that
					else {

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
                        // tells receivers why nothing was loaded.
                        notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
                        notLoadedIntent.putExtra( EXTRA_FILENAME, fileName );
                        broadcastManager.sendBroadcast( notLoadedIntent );

					}

				}	

			}

			// If we're asked to expand an existing Playlist
			else if ( ACTION_EXPAND.equals( action ) ) {

				// Update the status to indicate that the current Playlist is expanding now
				setStatus( PlaylistStatus.EXPANDING );

				// Take the Playlist that will be expanded
				Playlist current = currentPlaylist;

				if ( current != null ) {

					// Get the ID of the Playlist that will be expanded
					String playlistId = current.id;
					
					// Get resource IDs for audio file names, titles and track types
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					
					// Get the name of the Playlist to save the expanded Playlist to, if we need to
					String fileName = intent.getStringExtra( EXTRA_FILENAME );
					// A null file name passes this test. In that case savePlaylist rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = ( !"".equals( fileName ) &&
					                               intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

	                // playlist stays null when resources were unavailable, which leads to the
	                // ERROR_EXPANDING branch below.
	                Playlist playlist = null;

					// If the Manager has been cancelled
					if ( cancelled ) {

						// Report the cancellation
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, current.id );
						return;

					}

					else {

						Resources resources = getResources();

						// If resources are accessible
						if ( resources != null ) {

							// Instantiate a Playlist Expander Task for expanding the Playlist
							expander = new PlaylistExpander( current.id, current.title );

							if ( expander != null ) {

								// Load the full audio file names and titles from the resources
								String[] fullFileNames = resources.getStringArray( filesResId );
								// A resource ID left at its default of 0 is not a valid array
								// resource, so getStringArray would throw here.
								String[] fullTitles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );

								// Set expansion metadata
								expander.description = current.description;
								expander.artist = current.artist;
								expander.genre = current.genre;
								expander.year = current.year;

								// Expand the Playlist with the Expander Task and save the result
								playlist = expander.expand( fullFileNames, fullTitles, descriptions, trackTypes ).build();

							}

						}

					}

					// If the Expander has been cancelled
					if ( expander != null && expander.isCancelled() ) {

						// Broadcast an error
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );

					}

					// If we have an expanded Playlist
					else if ( playlist != null ) {

						// Set the status and broadcast an Intent to signal completion of the expansion
						setStatus( PlaylistStatus.EXPANDED );

						// Pass the Playlist to the Audio Service
						AudioService.onPlaylistExpanded( playlist );

						// Broadcast an Intent to signal the end of the expansion operation
	                    if ( playlist != null ) {

	                        Intent expandedIntent = new Intent();
	                        expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
	                        expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							expandedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
	                        broadcastManager.sendBroadcast( expandedIntent );

	                    }

						// If we need to save the expanded Playlist
						if ( saveAfterExpanding ) {

							// Save the Playlist to the named file
							savePlaylist( playlist, fileName );

						}
						
					}
					
					else {

						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
						
					}

				}

				// There is no Playlist to expand
				else {

					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );

				}

			}
			
			// If we're asked to save the current Playlist
			else if ( ACTION_SAVE.equals( action ) ) {

				// Set the status to indicate that we're saving the current Playlist
				setStatus( PlaylistStatus.SAVING );

				// Save the Playlist to the named file
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
				
			}

		}
				
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		// If we received a Cancellation request
		if ( intent != null &&
		     ACTION_CANCEL.equals( intent.getAction() ) ) {

			// Cancel the Loader and the Expander
			cancelled = true;

			if ( loader != null ) {

				loader.state = PlaylistLoader.State.CANCELLED;

			}

			if ( expander != null ) {

				expander.cancel();

			}

			// The cancel intent itself still reaches the queue, but onHandleIntent ignores its
			// action.
			stopSelf();

		}

		return super.onStartCommand( intent, flags, startId );

	}

}

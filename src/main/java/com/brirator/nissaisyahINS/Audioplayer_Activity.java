/*
 * Registers for the playlist manager's local broadcasts, asks it to load the saved playlist, and
 * binds the audio cache service so that audioCache can be used once connected. When no playlist
 * was loaded, it makes a new one and asks the manager to expand it from resource arrays and save
 * it. A tap loads and plays a track through TrackLoader, with PlayResultListener writing back to
 * this activity. A long press either sends a DOWNLOAD or DELETE request to the cache service or
 * reads the downloaded file's tags on a worker thread. The tag results come back on the UI thread
 * into the track fields, which onCreateDialog(2) reads, so those fields must be set before
 * showDialog(2).
 */
package com.brirator.nissaisyahINS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's launcher: lists the playlist's tracks in a grid, plays a tapped
 * track, and offers a long-pressed track's info, download and delete download.
 */
public class Audioplayer_Activity extends Activity {
    // The playlist's file, id and title
    static final String PLAYLIST_FILE_NAME = "playlist";
    /**
     * Given only to the new Playlist that expandPlaylist makes when no saved playlist was loaded.
     */
    static final String PLAYLIST_ID = "playlist";
    static final String PLAYLIST_TITLE = "Playlist";
    // The audio cache's file for this screen
    static final String CACHE_FILE_NAME = "audioplayer_cache";
    // Columns the track grid asks for
    static final int COLUMNS = 2;

    /**
     * PlayResultListener.onError writes this during a load, and play reads it right after load
     * returns, so only an error reported within that call reaches the status line.
     */
    String errorFileName;
    /**
     * These fields hold dialog 2's content and are filled by TrackInfoDialogListener or
     * EmptyTrackInfoDialog; the Play button also looks up trackFileName when it is clicked.
     */
    String trackFileName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackDescription;
    String trackType;
    String trackSuffix;
    /**
     * Set when dialog 2's fields have been filled, and cleared by resetAudioPlayerUI.
     */
    boolean trackInfoLoaded;
    // Whether dialog 2's Play button is enabled
    boolean previewEnabled;

    /**
     * Replaced on each loaded or expanded broadcast and read by the adapter and findTrack; it
     * stays empty until the first such broadcast.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView statusView;
    /**
     * Null until the cache service connects and again after it disconnects; showTrackInfo checks
     * for this, while play passes it to TrackLoader as it is.
     */
    private AudioCacheService audioCache;

    // Shows the tracks once the playlist is loaded or expanded; expands it when there is no file
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action this receiver is registered for, LOADED or EXPANDED, takes the
            // tracks of the current playlist.
            if (Audioplayer_1586372358_0345577813_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Clearing before adding makes the list a copy of the current playlist rather than
                // growing with each broadcast; notifyDataSetChanged then rebinds every row.
                tracks.clear();
                tracks.addAll(Audioplayer_1586372358_0345577813_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    // Selects this screen's cache file once the audio cache is bound, so that downloads persist
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast is unchecked, so a binder that is not a ServiceBinder would throw
            // ClassCastException here.
            audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
            audioCache.selectCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, showTrackInfo treats a track as not downloaded.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_activity);
        statusView = findViewById(R.id.status);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        trackList.setAdapter(adapter);

        // A filter that lacks a category rejects any intent carrying it, so CATEGORY_DEFAULT is
        // listed for broadcasts that include it.
        IntentFilter filter = new IntentFilter(Audioplayer_1586372358_0345577813_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1586372358_0345577813_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1586372358_0345577813_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the manager's result is not broadcast before a
        // receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1586372358_0345577813_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));

        // Bound with its START action, which asks nothing of it
        bindService(new Intent("com.brirator.nissaisyahINS.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both steps taken in onCreate, which always registers and binds.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // Makes a new playlist current and has the manager fill it from the arrays and save it
    private void expandPlaylist() {
        // Made current before the expand request is sent, because the receiver reads the current
        // playlist's tracks when EXPANDED arrives.
        Audioplayer_1586372358_0345577813_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, PLAYLIST_TITLE));
        Intent intent = new Intent(Audioplayer_1586372358_0345577813_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1586372358_0345577813_PlaylistManager.class);
        // Each array is passed as a resource id, one for each of AudioItem's fields.
        intent.putExtra(Audioplayer_1586372358_0345577813_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1586372358_0345577813_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1586372358_0345577813_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1586372358_0345577813_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // This is the same name that onCreate asks the manager to load.
        intent.putExtra(Audioplayer_1586372358_0345577813_PlaylistManager.EXTRA_FILENAME_TO_SAVE, PLAYLIST_FILE_NAME);
        intent.putExtra(Audioplayer_1586372358_0345577813_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    // Loads the track and plays it; says so when it can't be played
    void play(AudioItem item) {
        // Cleared first, so that an error from an earlier play is not shown again.
        errorFileName = null;
        // A new listener for each play ties the result to this item.
        new TrackLoader(audioCache, new PlayResultListener(this, item)).load(item.fileName);
        if (errorFileName != null) {
            statusView.setText(getString(R.string.unable_to_play, errorFileName));
        }
    }

    // Plays the loaded track and shows it as now playing
    void recordAsPlayed(AudioItem item, LoadResult loadResult) {
        // AudioService.play releases the previous player unless it is this same instance.
        AudioService.play(loadResult.player);
        statusView.setText(getString(R.string.now_playing, item.title));
    }

    // Shows the progress dialog, then the track's info in dialog 2
    private void showTrackInfo(final AudioItem item) {
        // Every path below ends by removing dialog 3: EmptyTrackInfoDialog,
        // TrackInfoDialogListener and TrackInfoErrorToast each call removeDialog(3).
        showDialog(3);
        // Without a cache connection or a finished download there is no file to read, so dialog 2
        // opens at once with empty tags.
        if (audioCache == null || !audioCache.isDownloaded(item.fileName)) {
            new EmptyTrackInfoDialog(this, item).run();
            return;
        }
        // The path is taken on the UI thread, so the worker never touches audioCache, which may
        // become null.
        final String path = audioCache.getCachedPath(item.fileName);
        final TrackInfoListener listener = new TrackInfoDialogListener(this, item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackInfo trackInfo;
                try {
                    trackInfo = readTrackInfo(path);
                } catch (IOException | RuntimeException e) {
                    runOnUiThread(new TrackInfoErrorToast(Audioplayer_Activity.this));
                    return;
                }
                // The listener calls showDialog, so it has to run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTrackInfo(trackInfo);
                    }
                });
            }
        }).start();
    }

    // Reads the tags of an audio file; null when it has none
    static TrackInfo readTrackInfo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // One present tag is enough to return the object, with the missing tags left null.
            if (trackInfo.title == null && trackInfo.artist == null && trackInfo.album == null && trackInfo.genre == null) {
                return null;
            }
            return trackInfo;
        } finally {
            // Runs on every exit, including the null return and exceptions, so the retriever's
            // native resources are freed.
            retriever.release();
        }
    }

    // Clears what an earlier dialog 2 left
    void resetAudioPlayerUI() {
        // Managed dialogs are cached by id, so removing dialog 2 makes the next showDialog(2)
        // rebuild it from the new fields.
        removeDialog(2);
        previewEnabled = false;
        trackInfoLoaded = false;
    }

    // Sets the track's type from the playlist and its suffix from its file name
    void setTrackTypeAndSuffix() {
        // A file name of "track.mp3" gives lastIndexOf 5 and suffix "mp3"; a name without a dot
        // gives -1 + 1 = 0, so the whole name.
        trackType = findTrack(trackFileName).trackType;
        trackSuffix = trackFileName.substring(trackFileName.lastIndexOf('.') + 1);
    }

    // Enables dialog 2's Play button
    void enablePreview() {
        previewEnabled = true;
    }

    private AudioItem findTrack(String fileName) {
        // A linear search that returns the first track whose file name is equal, or null when none
        // is.
        for (AudioItem item : tracks) {
            if (item.fileName.equals(fileName)) {
                return item;
            }
        }
        return null;
    }

    // Sends a track's URL to the audio cache with the given action
    private void sendToCache(String action, AudioItem item) {
        // An explicit intent to AudioCacheService; the track's URL goes in FROM_URI and is the
        // same key that isDownloaded and getCachedPath use.
        Intent intent = new Intent(action, null, this, AudioCacheService.class);
        intent.putExtra("com.brirator.nissaisyahINS.extra.FROM_URI", item.fileName);
        startService(intent);
    }

    // Offers a long-pressed track's info, download and delete download
    private void showTrackMenu(final AudioItem item) {
        // The positions 0, 1 and 2 here match the branches on which below, so reordering the
        // choices also means changing those branches.
        CharSequence[] choices = { getString(R.string.track_info), getString(R.string.download), getString(R.string.delete_download) };
        new AlertDialog.Builder(this).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any index other than 0 or 1 falls to the delete branch.
                if (which == 0) {
                    showTrackInfo(item);
                } else if (which == 1) {
                    sendToCache("com.brirator.nissaisyahINS.AudioCache.action.DOWNLOAD", item);
                } else {
                    sendToCache("com.brirator.nissaisyahINS.AudioCache.action.DELETE", item);
                }
            }
        }).show();
    }

    // Dialog 2 shows the track's info, dialog 3 that it is being read
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 does not depend on any fields, so the cached instance can be reused.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            View view = getLayoutInflater().inflate(R.layout.track_info, null);
            ((TextView) view.findViewById(R.id.info_title)).setText(trackTitle);
            ((TextView) view.findViewById(R.id.info_artist)).setText(trackArtist);
            ((TextView) view.findViewById(R.id.info_album)).setText(trackAlbum);
            ((TextView) view.findViewById(R.id.info_genre)).setText(trackGenre);
            ((TextView) view.findViewById(R.id.info_description)).setText(trackDescription);
            ((TextView) view.findViewById(R.id.info_type)).setText(getString(R.string.track_type, trackType, trackSuffix));
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(view)
                    .setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The track is looked up when the button is clicked, using the file
                            // name stored when the dialog was filled.
                            play(findTrack(trackFileName));
                        }
                    })
                    .create();
            // Created now, so that its Play button exists
            dialog.create();
            // The state is read once, when the dialog is built, so callers must call enablePreview
            // before showDialog(2); a later change does not reach a dialog that already exists.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(previewEnabled);
            return dialog;
        }
        // Other ids go to the framework, which returns null for them.
        return super.onCreateDialog(id);
    }

    /**
     * Shows a track's title; a tap plays the track, a long press offers its menu.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackHolder(View itemView) {
            super(itemView);
            // The holder handles its own view's clicks and acts on whatever item was bound last.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackMenu(item);
            return true;
        }
    }

    /**
     * Lists the playlist's tracks.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The item is stored on each bind, because holders are reused across positions; the
            // cast below requires the root of track_item to be a TextView.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * A static class that holds the activity and the item explicitly, and passes a successful load
     * to recordAsPlayed.
     */
    static final class PlayResultListener implements Listeners.ResultListener {
        final Audioplayer_Activity audioplayer;
        final AudioItem item;

        PlayResultListener(Audioplayer_Activity audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        /**
         * Error codes other than these two leave errorFileName null, so play shows nothing for
         * them.
         */
        @Override
        public final void onError(String fileName, int errno) {

            // For these error codes
            if ( errno == TrackLoader.ERROR_NOT_PREPARED ||
                 errno == TrackLoader.ERROR_NO_SOURCE ) {

                // Keep the file name
                audioplayer.errorFileName = fileName;

            }

        }

        @Override
        public final void onResult( LoadResult loadResult ) {

            audioplayer.recordAsPlayed( item, loadResult );

        }

    }

    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_Activity audioplayer;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_Activity audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        // Receives the track information for the item
        @Override
        public final void onTrackInfo( TrackInfo trackInfo ) {
            // Dismiss the track information dialog
            audioplayer.removeDialog( 3 );
            // The old dialog 2 is removed before the fields change, so the rebuilt dialog shows
            // only this track.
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

            // The description comes from the playlist item, not from the file's tags.
            audioplayer.trackDescription = item.description;

            // This needs trackFileName, which is set above, and a match in tracks for that name.
            audioplayer.setTrackTypeAndSuffix();

            // Mark the track information as handled
            audioplayer.trackInfoLoaded = true;

            audioplayer.enablePreview();

            // Shown last, because onCreateDialog(2) reads every field set above along with
            // previewEnabled.
            audioplayer.showDialog( 2 );

        }

    }

    /**
     * Run synchronously from showTrackInfo on the UI thread, so dialog 3 is shown and removed
     * within the same call.
     */
    static final class EmptyTrackInfoDialog implements Runnable {
        final Audioplayer_Activity audioplayer;
        final AudioItem item;

        EmptyTrackInfoDialog(Audioplayer_Activity audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dismiss the track information dialog
            audioplayer.removeDialog( 3 );
            audioplayer.resetAudioPlayerUI();

            // Play is enabled even though the track has not been downloaded, since playing goes
            // through TrackLoader and not the cached file.
            audioplayer.enablePreview();

            // Save the filename
            audioplayer.trackFileName = item.fileName;

            // Clear track info
            audioplayer.trackTitle = "";
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";

            audioplayer.trackDescription = item.description;

            // As in TrackInfoDialogListener, trackFileName must already be set here.
            audioplayer.setTrackTypeAndSuffix();

            // Mark the track information as handled
            audioplayer.trackInfoLoaded = true;

            audioplayer.showDialog( 2 );
        }

    }

    /**
     * Used when reading the tags fails; it removes the progress dialog and leaves dialog 2 and its
     * fields untouched.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_Activity audioplayer;

        TrackInfoErrorToast(Audioplayer_Activity audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog( 3 );
            Toast.makeText( audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }

    }
}

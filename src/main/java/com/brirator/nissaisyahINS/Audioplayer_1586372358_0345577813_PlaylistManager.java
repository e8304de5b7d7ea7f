/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast. A load reads a file through
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. An expand builds a
 * new playlist on top of currentPlaylist from four string-array resources and can save it
 * afterwards; a save writes currentPlaylist. Each stage change goes into a volatile field and is
 * committed to SharedPreferences, so isLoading, isSaving and isExpanding can read it from any
 * ContextWrapper. A cancel intent is acted on in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread checks.
 */
package com.brirator.nissaisyahINS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586372358_0345577813_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.brirator.nissaisyahINS.Audioplayer_1586372358_0345577813.PlaylistManager.";
    }
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_PREFIX = "com.brirator.nissaisyahINS.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Resolves to the same key string as EXTRA_FILENAME, so in an expand intent the filename extra
     * is also the save target.
     */
    public static final String EXTRA_FILENAME_TO_SAVE = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String BROADCAST_PREFIX = "com.brirator.nissaisyahINS.Audioplayer_1586372358_0345577813.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * A filename equal to this empty string counts as no filename in load, expand and save.
     */
    public static final String DEFAULT_VALUE_STR = "";
    public static final int DEFAULT_VALUE_INT = 0;
    /**
     * Max age used when a load intent carries no EXTRA_MAX_AGE_MILLISECS extra: 86,400,000 ms is
     * 24 hours.
     */
    public static final long DEFAULT_VALUE_LONG = 86400000L;
    private static final String SHARED_PREFS = "com.brirator.nissaisyahINS.Audioplayer_1586372358_0345577813.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";
    /**
     * Written on the worker thread by setStatus and read in onDestroy and broadcastError; volatile
     * so every thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel the loader and expander the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand; the load path checks it after loading and the
     * expand path checks it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; expand and save both act on it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1586372358_0345577813_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(Audioplayer_1586372358_0345577813_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1586372358_0345577813_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so the file is read
        // whatever its timestamp.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs){
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            try {
                // Taken before open, so the time spent opening is not counted in the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: a max age of 86,400,000 and a timestamp 90,000,000 ms old give
                    // STALE and a null result, which onHandleIntent reports as PLAYLIST_NOT_LOADED
                    // with status STALE. A timestamp in the future gives a negative age and is
                    // also stale.
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0) {
                        if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMilliSecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1586372358_0345577813_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the committed preference instead of a service field, so it works from any component.
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * save.
     */
    static boolean isLoading(final ContextWrapper c){
        PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper c){
        PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(final ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if(prefs != null){
            if(prefs.contains(SHARED_PREF_STATUS)){
                // Stored names are written by persistStatus as status.name(); valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Also persist the status in the shared preferences
        persistStatus(SHARED_PREF_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status){
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is still reading or
        // writing is marked cancelled.
        if(status != PlaylistStatus.SAVING){
            if((loader != null) && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if(expander != null){
            if(expander.isPending() || expander.isRunning()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_VALUE_LONG);
                // A missing or empty filename fails at once with an error broadcast and no file
                // access.
                if((filename == null) || (DEFAULT_VALUE_STR.equals(filename))){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel intent can set these from the main thread while the load runs. Any
                    // cancel discards the result, even one that arrives after the file was read.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist == null){
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null){
                        // Load was ok : broadcast that
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before AudioService is told and before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist get this playlist; the status stays
                        // FRESH from loadPlaylist.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
                if(currentPlaylist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before currentPlaylist is replaced, so error broadcasts name the
                    // playlist that was being expanded.
                    final String playlistId = currentPlaylist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id with no resource, so all four arrays
                    // must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_VALUE_INT);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_VALUE_INT);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_VALUE_INT);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_VALUE_INT);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME_TO_SAVE);
                    // An empty target filename turns saving off; otherwise the boolean extra
                    // decides. A null filename with the flag set makes savePlaylist report
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (DEFAULT_VALUE_STR.equals(filenameToSave)) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before the expand started ends the request without
                    // building anything.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if(currentPlaylist != null){
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // The expander takes the current playlist's id, title, description,
                            // album, artist and artwork; expand is then given the four arrays, and
                            // build returns the new Playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.album = currentPlaylist.album;
                                expander.artist = currentPlaylist.artist;
                                expander.artwork = currentPlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand while expand runs, and
                    // that outcome takes precedence over a built playlist.
                    if((expander != null) && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null){
                        // Expand was ok
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast completion
                        if (playlist != null){
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is notified before currentPlaylist is replaced; after
                            // this, later expand and save intents work on the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // If requested, save it
                        if(saveAfterExpanding){
                            // Runs on the same worker thread after the expanded broadcast and
                            // moves the status on to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever currentPlaylist holds, which is null before any load;
                // savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a cancel takes effect here at once instead of waiting in the queue behind the work it
        // should stop.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Read into a local so the volatile field cannot change between the null check and its
            // use.
            final Playlist.PlaylistLoader loader = this.loader;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            final Playlist.PlaylistExpander expander = this.expander;
            if(expander != null) {
                expander.cancel();
            }
            // super.onStartCommand still receives the cancel intent below; the ACTION_CANCEL
            // branch in onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename){
        boolean saveOK = false;
        if((playlist != null) && (filename != null) && (!DEFAULT_VALUE_STR.equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wrapping the playlist replaces the field, and because the status is
            // SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveOK = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save; each
        // ends in ERROR_SAVING and an error broadcast that carries the filename, which may be
        // null.
        if(!saveOK){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename, final String playlistId){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed and why; filename and playlist id are
        // added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }



}

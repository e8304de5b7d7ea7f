/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast whose action starts with
 * ACTION_PREFIX. Each step records a PlaylistStatus twice: in the volatile status field, which the
 * broadcasts read, and in private SharedPreferences, which the static isExpanding-style queries
 * read from any ContextWrapper without a service instance. A successful LOAD stores its result in
 * the static loadedPlaylist. EXPAND reads that playlist and replaces it with the expanded copy,
 * and SAVE writes it out, so both need an earlier LOAD or setLoadedPlaylist call. CANCEL intents
 * take effect in onStartCommand on the main thread: they set the cancelled flag and stop the
 * current loader or expander, which onHandleIntent checks once its work returns.
 */
package com.brirator.nissaisyahINS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager extends IntentService {
    /**
     * Static, so it survives onDestroy and is shared by every instance of the service. LOAD and
     * EXPAND overwrite it, SAVE reads it, and getLoadedPlaylist and setLoadedPlaylist expose it
     * within the package.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. It holds the loader of the most recent load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Assigned on the worker thread before expand runs, so onStartCommand and onDestroy on the
     * main thread can cancel it mid-run.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a CANCEL intent in onStartCommand. A new service instance starts
     * with false.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, so it is null until the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Package-visible base for the action names and, through BROADCAST_PREFIX, for the broadcast
     * names that receivers must filter on.
     */
    static final String ACTION_PREFIX =
            "com.brirator.nissaisyahINS.Audioplayer_1586237856_4c2e9cf3f8.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PREFERENCES_NAME =
            "com.brirator.nissaisyahINS.Audioplayer_1586237856_4c2e9cf3f8.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts put this value's name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String EXTRA_PREFIX =
            "com.brirator.nissaisyahINS.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager() {
        super("Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager");
    }

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * Creates an Intent which when fired to
     * {@link Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager} causes
     * it to load the playlist specified by the fileName parameter.
     * The maximum age is set to 0, so the file is never treated as stale.
     * <p>
     * The following Broadcast intents are sent after running the
     * LOAD intent:
     * <ul>
     *    <li> PLAYLIST_LOADED
     *    <li> PLAYLIST_NOT_LOADED
     *    <li> ERROR
     * </ul>
     * <p>
     * The PLAYLIST_NOT_LOADED and ERROR broadcasts return a
     * {@link PlaylistStatus} in the {@link #EXTRA_STATUS} extra, which may be
     * one of the following:
     * <ul>
     *    <li> ERROR_LOADING as a general error status
     *    <li> NOT_FOUND: the file specified in the LOAD Intent was not found
     * </ul>
     * <p>
     * @param context   application context
     * @param fileName  path and filename of the playlist to load
     * @return          an Intent which when fired to the Service
     *                  loads the specified playlist
     */
    static Intent createLoadIntent(
            Context context,
            final String fileName) {
        // An explicit intent naming this class, so only this service receives it.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Reads the persisted status rather than the instance field, so it works whether or not the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the loaded playlist (if any).
     * <p>
     * @return  The previously-loaded Playlist (if any) or null otherwise.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets the loadedPlaylist variable.
     * <p>
     * @param playlist   playlist to assign
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager.loadedPlaylist =
                playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written. saveStatus always stores a constant's
     * name(), so valueOf can map it back.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // The contains check keeps the UNKNOWN default when no status has ever been saved.
        if ((preferences != null) && (preferences.contains(KEY_STATUS))) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(
                            KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The broadcast manager must exist before any intent is handled, and onCreate runs before the
     * first onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader that is still reading or writing, except while status is SAVING, so a save
     * in progress is not marked cancelled. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (playlistLoader.isReading()
                || playlistLoader.isWriting())) {
            playlistLoader.state =
                    Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((playlistExpander != null)
                && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread, one queued intent at a time in arrival order, so LOAD, EXPAND
     * and SAVE never overlap with each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the file name is checked, so every failure path below
                // overwrites it with a final status.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always passes 0,
                // which turns off the staleness check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty file name skips loading and yields ERROR_LOADING. broadcastError
                // then omits a null file name.
                if ((fileName != null) && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Results are thrown away if a CANCEL arrived while loading, whether it was
                    // seen through the flag or through the loader's or expander's own state.
                    if (!cancelled
                            && ((playlistLoader == null) || !playlistLoader.isCancelled())
                            && ((playlistExpander == null)
                                || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before AudioService is told and before the broadcast is
                                // sent, so a receiver that calls getLoadedPlaylist sees the new
                                // playlist.
                                loadedPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // EXTRA_STATUS carries whatever status loadPlaylist left, for example
                            // STALE when the file is too old or NOT_FOUND when it is missing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Cancellation is reported through the generic ERROR broadcast,
                        // distinguished by the CANCELLED_LOADING status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from loadedPlaylist plus four string-array
                // resources whose ids come from the intent. A missing id extra reads as 0.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResourceId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name forces saving off. A null file name lets the flag
                    // through, and savePlaylist then reports ERROR_SAVING after the expansion
                    // succeeds.
                    boolean saveAfterExpanding =
                            ("".equals(fileName)) ? false
                            : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A CANCEL seen before work starts returns early, without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned before use so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            playlist.id,
                                            playlist.title);
                            if (playlistExpander != null) {
                                String[] filesArray = resources.
                                        getStringArray(
                                                filesResourceId);
                                String[] titlesArray = resources.
                                        getStringArray(titlesResourceId);
                                String[] descriptionsArray = resources.
                                        getStringArray(
                                                descriptionsResourceId);
                                String[] trackTypesArray = resources.
                                        getStringArray(
                                                trackTypesResourceId);
                                // Size and checksum values are copied from the loaded playlist
                                // because expand receives only the four arrays.
                                playlistExpander.fileSize =
                                        playlist.fileSize;
                                playlistExpander.fileCheckSumValue =
                                        playlist.fileCheckSumValue;
                                playlistExpander.apkFileSize =
                                        playlist.apkFileSize;
                                playlistExpander.apkCheckSumValue =
                                        playlist.apkCheckSumValue;
                                expandedPlaylist = playlistExpander.
                                    expand(filesArray,
                                        titlesArray,
                                        descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so an expander cancelled mid-run reports
                    // CANCELLED_EXPANDING even if expand still produced a playlist.
                    if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // When saveAfterExpanding is set, savePlaylist moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING. The stored status after a
                        // combined request is therefore a saving status, not EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing loadedPlaylist means a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist or an empty file name, savePlaylist turns this status
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued. A CANCEL can
     * therefore reach a load or expansion that onHandleIntent is still running for an earlier
     * intent. stopSelf() without a start id stops the service even when intents are still queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, so every action, CANCEL included,
        // must pass through it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by SAVE and by EXPAND with saving. An IOException from the write is printed and
     * becomes ERROR_SAVING plus an ERROR broadcast, while success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null)
                || (fileName == null)
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL in onStartCommand can reach the loader during the
            // write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here skips the error reporting below, which is reached only after an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The saved broadcast carries only the file name, not a playlist id.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * commit() writes synchronously, so by the time setStatus returns, readStatus in another
     * component sees the new status.
     */
    private void saveStatus(final String key, PlaylistStatus status) {
        SharedPreferences preferences
                = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor
                    = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Opens the file, rejects it as STALE if its timestamp is too old, and otherwise reads it.
     * Example: with maxAgeMilliSecs 86,400,000 and a timestamp 90,000,000 ms before now, the age
     * exceeds the limit, the status becomes STALE and null is returned. A timestamp later than now
     * (negative age) is also stale.
     */
    private Playlist loadPlaylist(
            String fileName, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before open so that a CANCEL can mark it cancelled while the file is
        // read.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before open, so the time spent opening does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                if (!playlistLoader.isCancelled()
                    && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // a non-positive maximum age disables the staleness check
                    if ((maxAgeMilliSecs > 0)
                        && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(
                                this);
                        // FRESH is set even if readPlaylist returns null. The caller then sends
                        // PLAYLIST_NOT_LOADED with FRESH as its status.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field before persisting it. Broadcasts read the field, so setStatus must come
     * before broadcastError or the not-loaded broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Sends ERROR with the current status. A null file name or playlist id is left out of the
     * extras rather than sent as null.
     */
    private void broadcastError(
            String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}

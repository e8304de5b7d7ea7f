/*
 * Tests three playlist manager services by starting them with action intents built from each
 * manager's action prefix and recording every local broadcast they send back. The receiver
 * flattens each broadcast into "NAME STATUS FILENAME PLAYLIST_ID", so one list comparison checks
 * which broadcasts came, in what order and with which extras. Most requests go through Host.run,
 * which builds a new manager for each intent and drains its worker. The cancel and status tests
 * keep one manager instance instead. setUp clears the static current playlists of the managers and
 * of AudioService, since these outlive a test.
 */
package com.brirator.nissaisyahINS;

import static java.util.Arrays.asList;
import static com.brirator.nissaisyahINS.Audioplayer_1586372358_0345577813_PlaylistManager.*;
import static com.brirator.nissaisyahINS.PlaylistTest.fields;
import static com.brirator.nissaisyahINS.PlaylistTest.playlist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Tests the three playlist managers through their own intents and local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The same extra prefix is used for all three managers; only their action prefixes differ.
     */
    private static final String X = "com.brirator.nissaisyahINS.PlaylistManager.extra.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            // Keeps only the last segment of the action, and absent extras print as "null". A load
            // of "p" whose playlist has id "id1" becomes "PLAYLIST_LOADED null p id1".
            got.add(a.substring(a.lastIndexOf('.') + 1) + " " + i.getStringExtra(X + "STATUS") + " "
                    + i.getStringExtra(X + "FILENAME") + " " + i.getStringExtra(X + "PLAYLIST_ID"));
        }
    };

    @Before
    public void setUp() {
        // These playlists are static, so a playlist left by one test would change what the next
        // test's requests do.
        setCurrentPlaylist(null);
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager.setLoadedPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry that category still
        // match; broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            // Broadcast names are the prefix plus "broadcast.", while requests use the prefix plus
            // "action.", so one prefix serves both directions.
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private Intent intent(Class<?> manager, String prefix, String action, String fileName) {
        // The explicit component is what Host.run uses to find the service class to build.
        return new Intent(prefix + "action." + action, null, context, manager).putExtra(X + "FILENAME", fileName);
    }

    // An intent to the fullest manager
    private Intent full(String action, String fileName) {
        return intent(Audioplayer_1586372358_0345577813_PlaylistManager.class, getActionPrefix(), action, fileName);
    }

    // Adds the test arrays and a save after expanding
    private static Intent expand(Intent intent) {
        // The four resource arrays give the tracks to add. SAVE_AFTER_EXPANDING also has the
        // result saved under the request's file name, which is where the PLAYLIST_SAVED broadcasts
        // come from.
        return intent.putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadBroadcastsThePlaylistAndHandsItOn() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(context, "p");
        listen(getActionPrefix());
        Host.run(full("LOAD", "p"));
        // A single broadcast with no status, carrying both the file name and the playlist id.
        assertEquals(asList("PLAYLIST_LOADED null p id1"), got);
        assertEquals(fields(playlist()), fields(getCurrentPlaylist()));
        // The same instance, not a copy, is handed to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
    }

    @Test
    public void loadReportsMissingStaleUnnamedAndCorruptFiles() throws Exception {
        listen(getActionPrefix());
        // Nothing was saved as "none", so this load reports NOT_FOUND.
        Host.run(full("LOAD", "none"));
        new Playlist.PlaylistLoader(playlist()).save(context, "p");
        // Sleeping 3 ms makes the saved file older than the 1 ms maximum age passed next, so the
        // load reports STALE.
        Thread.sleep(3);
        Host.run(full("LOAD", "p").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        // A null file name yields a bare ERROR broadcast, whereas the unreadable file "bad" yields
        // PLAYLIST_NOT_LOADED with ERROR_LOADING.
        Host.run(full("LOAD", null));
        try (OutputStream out = context.openFileOutput("bad", 0)) {
            out.write("no playlist".getBytes());
        }
        Host.run(full("LOAD", "bad"));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND none null", "PLAYLIST_NOT_LOADED STALE p null",
                "ERROR ERROR_LOADING null null", "PLAYLIST_NOT_LOADED ERROR_LOADING bad null"), got);
        // None of the four failed loads sets a current playlist.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheTracksKeepsTheMetadataAndSaves() {
        listen(getActionPrefix());
        // With no current playlist, the first expand can only fail with ERROR_EXPANDING.
        Host.run(expand(full("EXPAND", "e")));
        setCurrentPlaylist(playlist());
        Host.run(expand(full("EXPAND", "e")));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.getPlaylist());
        Host.run(full("LOAD", "e"));
        assertEquals(asList("ERROR ERROR_EXPANDING null null", "PLAYLIST_EXPANDED null null id1",
                "PLAYLIST_SAVED null e null", "PLAYLIST_LOADED null e id1"), got);
        // The expanded instance and the one loaded back from "e" must agree: the original metadata
        // is kept and the one-track playlist has grown to three tracks, the third of which comes
        // from the arrays.
        for (Playlist p : asList(expanded, getCurrentPlaylist())) {
            AudioItem t = p.tracks.get(2);
            assertEquals("d a r w 3 http://127.0.0.1/audio/track3.mp3 Track Three Third track speech", String.join(" ",
                    p.description, p.album, p.artist, p.artwork, "" + p.tracks.size(), t.fileName, t.title, t.description, t.trackType));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        listen(getActionPrefix());
        // With no current playlist, saving fails, and the ERROR broadcast still carries the file
        // name.
        Host.run(full("SAVE", "s"));
        setCurrentPlaylist(playlist());
        Host.run(full("SAVE", "s"));
        assertEquals(asList("ERROR ERROR_SAVING s null", "PLAYLIST_SAVED null s null"), got);
        // Reads the file directly with the loader, so the check does not depend on the manager's
        // own load path.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "s");
        assertEquals(fields(getCurrentPlaylist()), fields(loader.readPlaylist(context)));
    }

    @Test
    public void cancelStopsTheLoadAndExpandThatFollow() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(context, "p");
        listen(getActionPrefix());
        // One instance is kept because Host.run would build a new IntentService for every intent,
        // and the cancel has to reach the same manager that handles the later requests.
        var manager = Robolectric.buildService(Audioplayer_1586372358_0345577813_PlaylistManager.class).create().get();
        Host.deliver(manager, full("CANCEL", null));
        // The load after the cancel is stopped, so neither the manager nor AudioService gets a
        // playlist.
        Host.deliver(manager, full("LOAD", "p"));
        assertNull(getCurrentPlaylist());
        assertNull(AudioService.getPlaylist());
        setCurrentPlaylist(playlist());
        Host.deliver(manager, expand(full("EXPAND", "x")));
        assertEquals(asList("ERROR CANCELLED_LOADING p null", "ERROR CANCELLED_EXPANDING null id1"), got);
        // The cancelled expand leaves the current playlist with its single original track.
        assertEquals(1, getCurrentPlaylist().tracks.size());
    }

    @Test
    public void statusQueriesReadTheRequestsStatus() {
        List<String> seen = new ArrayList<>();
        // Records the new status under the changed key together with the three query results at
        // that moment.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) ->
                seen.add(prefs.getString(key, null) + " " + isLoading(context) + isSaving(context) + isExpanding(context));
        context.getSharedPreferences("com.brirator.nissaisyahINS.Audioplayer_1586372358_0345577813.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(listener);
        var manager = Robolectric.buildService(Audioplayer_1586372358_0345577813_PlaylistManager.class).create().get();
        // On the main thread, preferences tell listeners at once, while the request runs
        manager.onHandleIntent(full("LOAD", "none"));
        setCurrentPlaylist(playlist());
        manager.onHandleIntent(expand(full("EXPAND", "e")));
        // Each request writes a status before and after its work. While an expand that saves runs,
        // all three queries report true; while it is saving, only isSaving does; after each final
        // status, all report false.
        assertEquals(asList("LOADING truefalsefalse", "NOT_FOUND falsefalsefalse", "EXPANDING truetruetrue",
                "EXPANDED falsefalsefalse", "SAVING falsetruefalse", "SAVED falsefalsefalse"), seen);
    }

    @Test
    public void serviceManagerExpandsSavesAndLoads() {
        roundTrip(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.getActionPrefix(),
                () -> Audioplayer_Service_PlaylistManager.setCurrentPlaylist(playlist()));
        Playlist p = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
        // The service manager keeps genre and year through the expand, save and load cycle.
        assertEquals("g 2020 3", p.genre + " " + p.year + " " + p.tracks.size());
    }

    @Test
    public void otherManagerExpandsSavesAndLoads() {
        roundTrip(Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager.class, Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager.ACTION_PREFIX,
                () -> Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager.setLoadedPlaylist(playlist()));
        Playlist p = Audioplayer_1586237856_4c2e9cf3f8_PlaylistManager.getLoadedPlaylist();
        // This manager keeps the size and checksum fields through the same cycle.
        assertEquals("1 2 3 4 3", p.fileSize + " " + p.fileCheckSumValue + " " + p.apkFileSize + " "
                + p.apkCheckSumValue + " " + p.tracks.size());
    }

    /**
     * Load before anything exists (NOT_FOUND), set a current playlist, expand and save it as "r",
     * then load it back. Both managers must send the same four broadcasts in this order.
     */
    private void roundTrip(Class<?> manager, String prefix, Runnable setCurrent) {
        listen(prefix);
        Host.run(intent(manager, prefix, "LOAD", "r"));
        setCurrent.run();
        Host.run(expand(intent(manager, prefix, "EXPAND", "r")));
        Host.run(intent(manager, prefix, "LOAD", "r"));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND r null", "PLAYLIST_EXPANDED null null id1",
                "PLAYLIST_SAVED null r null", "PLAYLIST_LOADED null r id1"), got);
    }
}

/*
 * Drives the player screen under Robolectric. Before each test the app state is reset, the
 * activity is launched, and the services it started are run through Host, so the audio cache and
 * AudioService exist before any tap. Tests register fake media with ShadowMediaPlayer or
 * ShadowMediaMetadataRetriever, keyed by a track's URL or by its cached path. They then click or
 * long-press rows of the track list and read back the status line, dialogs, toasts or started
 * service intents. Order matters: reset before launch, launch before running services, and end()
 * after every test.
 */
package com.brirator.nissaisyahINS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The player screen's jobs 2-5, from the launcher with the services it starts run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_ActivityTest {
    /**
     * Rows 0, 1 and 2 of the track list are expected to use these three URLs in this order, and
     * the fake media and cache entries below are keyed by them.
     */
    static final String URL1 = "http://127.0.0.1/audio/track1.mp3";
    static final String URL2 = "http://127.0.0.1/audio/track2.mp3";
    static final String URL3 = "http://127.0.0.1/audio/track3.mp3";
    /**
     * Extra key that the test reads from intents sent to the audio cache and to FileDownloader.
     */
    static final String FROM_URI = "com.brirator.nissaisyahINS.extra.FROM_URI";
    /**
     * Replaced by start() before each test.
     */
    Audioplayer_Activity activity;

    @Before
    public void start() {
        // Resetting has to come before launch so the new activity does not see state left by an
        // earlier test.
        new AppStart().reset();
        activity = AppStart.launch();
        // Runs the services the launch asked for, and any they start in turn, so they have had
        // onCreate and onStartCommand before a test touches them.
        Host.runStartedServices();
    }

    @After
    public void end() {
        // Paired with start(), so every test runs between AppStart's reset and end.
        new AppStart().end();
    }

    /**
     * Sets both the complete flag and the DOWNLOADED state. After this, tests register the track's
     * media under getCachedPath(url) rather than under the URL.
     */
    void markDownloaded(String url) {
        AppStart.audioCache.setComplete(url, true);
        AppStart.audioCache.setState(url, CacheItem.CacheState.DOWNLOADED);
    }

    // Long-presses track i and picks a choice of its menu
    void longPress(int i, int choice) {
        // The long-press opens the track menu as the latest AlertDialog. In the tests, choice 0
        // shows track info, 1 asks for a download and 2 for a delete.
        AppStart.tracks(activity).get(i).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each round so
     * results posted from background work get delivered. On timeout it returns quietly, so the
     * assertions that follow are what fail.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void tappedTrackPlaysFromUrlOrCacheElseNamesIt() {
        // MediaInfo(1000, 0) is a 1000 ms track with no preparation delay, so it starts playing at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL1), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Setting URL2 as a data source throws, which drives the screen's error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL2), new IOException());
        // Track three's media is registered only under its cached path. It can therefore play only
        // if the player opens the cached file instead of the URL.
        markDownloaded(URL3);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppStart.audioCache.getCachedPath(URL3)), new ShadowMediaPlayer.MediaInfo(1000, 0));

        AppStart.tracks(activity).get(0).performClick();
        assertTrue(AudioService.getPlayer().isPlaying());
        assertEquals("Now playing: Track One", status());

        AppStart.tracks(activity).get(1).performClick();
        // On failure the status names the URL and errorFileName keeps it.
        assertEquals("Unable to play " + URL2, status());
        assertEquals(URL2, activity.errorFileName);

        AppStart.tracks(activity).get(2).performClick();
        assertEquals("Now playing: Track Three", status());
    }

    @Test
    public void trackInfoShowsTagsOrDescriptionElseToast() throws InterruptedException {
        // The tags are registered under the cached path, so the info dialog reads them from the
        // downloaded file.
        markDownloaded(URL1);
        String path = AppStart.audioCache.getCachedPath(URL1);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        longPress(0, 0);
        // Track info loads off the main thread; the flag tells when the dialog has been filled.
        await(() -> activity.trackInfoLoaded);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ann", text(dialog, R.id.info_artist));
        assertEquals("Jazz", text(dialog, R.id.info_genre));
        assertEquals("music (mp3)", text(dialog, R.id.info_type));

        // Not downloaded: its description, and Play plays it
        longPress(1, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Second track", text(dialog, R.id.info_description));
        // A track without tags shows an empty genre rather than leaving stale text from the
        // previous dialog.
        assertEquals("", text(dialog, R.id.info_genre));
        // Registered only now, so it is the Play button that opens URL2.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new ShadowMediaPlayer.MediaInfo(1000, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before the status is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Now playing: Track Two", status());

        markDownloaded(URL3);
        // The retriever throws for the cached file, so the info request ends in a toast and no
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AppStart.audioCache.getCachedPath(URL3)), new IllegalArgumentException());
        longPress(2, 0);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndDeleteReachTheAudioCache() {
        longPress(0, 1);
        // The menu's download choice first sends an intent to the audio cache, carrying the
        // track's URL.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(URL1, sent.getStringExtra(FROM_URI));
        // Delivered straight to the running cache instance; the cache in turn starts
        // FileDownloader with the same URL.
        Host.deliver(AppStart.audioCache, sent);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(URL1, download.getStringExtra(FROM_URI));

        // Marks the track downloaded so that the delete choice has a cached file to remove.
        markDownloaded(URL1);
        longPress(0, 2);
        // The delete request reaches the cache only through this delivery, after which the track
        // is no longer downloaded.
        Host.deliver(AppStart.audioCache, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(AppStart.audioCache.isDownloaded(URL1));
    }

    @Test
    @Config(qualifiers = "large-xhdpi")
    public void largeScreenGridFollowsWidthInDp() {
        RecyclerView list = activity.findViewById(R.id.track_list);
        assertTrue(list.getWidth() > 0);
        // At the launch width the grid has exactly COLUMNS columns.
        assertEquals(Audioplayer_Activity.COLUMNS, ((GridLayout) list).getColumnCount());

        // Twice the screen's width, the list keeps the same count each time it is attached again
        list.setRight(list.getLeft() + 2 * list.getWidth());
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and attaching twice shows that the count is worked out again from the current
        // width. A count doubled on each attach would give 4 * COLUMNS here instead of 2 *
        // COLUMNS.
        for (int i = 0; i < 2; i++) {
            parent.removeView(list);
            parent.addView(list);
        }
        assertEquals(2 * Audioplayer_Activity.COLUMNS, ((GridLayout) list).getColumnCount());
    }
}

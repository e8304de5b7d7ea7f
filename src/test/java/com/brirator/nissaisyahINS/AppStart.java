package com.brirator.nissaisyahINS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in its host ({@code mvn -q test -Dtest=AppStart}): launches the player screen as
 * Android would, runs the services it starts and prints the track titles it then shows. Also job
 * 1: the first start shows them through EXPAND and saves the file, the second through LOAD.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final List<String> TITLES = Arrays.asList("Track One", "Track Two", "Track Three");
    static AudioCacheService audioCache;
    // What a test launched, ended after it so that nothing listens on into the next test
    static final List<ActivityController<Audioplayer_Activity>> screens = new ArrayList<>();
    static final List<AudioCacheService> services = new ArrayList<>();

    @Before
    public void reset() {
        // Static state outlives a test. Clearing it keeps one test's playlist and cache from
        // reaching the next.
        Audioplayer_1586372358_0345577813_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(Audioplayer_Activity.CACHE_FILE_NAME, null);
    }

    @After
    public void end() {
        for (ActivityController<Audioplayer_Activity> screen : screens) {
            screen.destroy();
        }
        for (AudioCacheService service : services) {
            // Services built with Robolectric are not destroyed with the screen, so they are
            // destroyed here by hand.
            service.onDestroy();
        }
        screens.clear();
        services.clear();
        Host.running.clear();
    }

    /** Launches the screen from the launcher, with a real AudioCacheService for it to bind. */
    static Audioplayer_Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        audioCache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(audioCache);
        Host.running.put(AudioCacheService.class, audioCache);
        // The screen's bindService is answered with this service's binder rather than with a new
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), audioCache.onBind(null));
        // setup takes the screen through create, start and resume, as a launch from the launcher
        // would.
        screens.add(Robolectric.buildActivity(Audioplayer_Activity.class).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** The track views that the screen shows. */
    static List<TextView> tracks(Audioplayer_Activity activity) {
        ViewGroup list = activity.findViewById(R.id.track_list);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add((TextView) list.getChildAt(i));
        }
        return views;
    }

    static List<String> titles(Audioplayer_Activity activity) {
        List<String> titles = new ArrayList<>();
        for (TextView view : tracks(activity)) {
            titles.add(view.getText().toString());
        }
        return titles;
    }

    @Test
    public void start() {
        Audioplayer_Activity first = launch();
        Host.runStartedServices();
        for (String title : titles(first)) {
            System.out.println(title);
        }
        assertEquals(TITLES, titles(first));
        // The first start must leave the saved file that the second start loads.
        assertTrue(first.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILE_NAME).exists());

        // Second start: its LOAD alone brings the saved playlist back
        Audioplayer_1586372358_0345577813_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_Activity second = launch();
        // Runs only the first service the second screen started, so the titles must come from its
        // LOAD and not from an EXPAND.
        Host.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Results posted back to the main thread reach the screen only once its looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(TITLES, titles(second));
    }
}

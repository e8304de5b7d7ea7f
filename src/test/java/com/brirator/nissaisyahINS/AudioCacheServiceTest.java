/*
 * Runs the audio cache service under Robolectric against a local HTTP server and checks its
 * downloads, cancels, deletes, cache-file switches, merges and eviction through the broadcasts and
 * files they leave. Each test gets fresh registrations for caches a and b, cleared preferences, a
 * new server and a new service. Tests start work through onStartCommand or the service's public
 * methods, then call Host.runStartedServices before checking. A receiver collects the cache's and
 * the downloader's local broadcasts into got, which saw and await search.
 */
package com.brirator.nissaisyahINS;

import static com.brirator.nissaisyahINS.CacheItem.CacheState.CANCELLED;
import static com.brirator.nissaisyahINS.CacheItem.CacheState.DOWNLOADED;
import static com.brirator.nissaisyahINS.CacheItem.CacheState.ERROR;
import static com.brirator.nissaisyahINS.CacheItem.CacheState.QUEUED;
import static com.brirator.nissaisyahINS.CacheItem.CacheState.READY;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The audio cache's jobs through AudioCacheService as Android runs it, with a local HTTP server
 * serving the audio, and the rules of its map and downloader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes the service's actions and extras; CACHE prefixes the cache's broadcast actions.
     */
    private static final String P = "com.brirator.nissaisyahINS.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * started opens once /slow.mp3 has flushed its first half; release lets it send the rest, and
     * tearDown opens it so no handler is left waiting.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"a", "b"}) {
            AudioCacheService.registerCache(name, null);
        }
        app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        // AsyncTasks run inline on the calling thread, so each task has finished when the call
        // that starts it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /missing answers 404 and /page answers text/html with a charset parameter; every
            // other path answers audio/mpeg. Each response declares 20000 bytes and sends two
            // 10000-byte halves.
            int code = path.equals("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                // /slow.mp3 holds its download halfway, for at most 5 seconds, so a cancel can
                // arrive while bytes are still being read.
                if (path.equals("/slow.mp3")) {
                    out.flush();
                    started.countDown();
                    release.await(5, SECONDS);
                }
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction(FileDownloader.BROADCAST_PREFIX + "PROGRESS");
        filter.addAction(FileDownloader.BROADCAST_PREFIX + "CANCELLED");
        // FileDownloader's broadcasts carry CATEGORY_DEFAULT, and a filter matches an intent only
        // if it lists each of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private boolean saw(String action) {
        for (Intent intent : got) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    // Waits, boundedly, for a broadcast sent from a worker thread
    private void await(String action) throws InterruptedException {
        for (int i = 0; i < 500 && !saw(action); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(action, saw(action));
    }

    /**
     * A String value goes in as a string extra and null adds none. Any other value is cast to
     * Boolean, so other types throw ClassCastException.
     */
    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (value instanceof String) {
            intent.putExtra(P + "extra." + extra, (String) value);
        } else if (value != null) {
            intent.putExtra(P + "extra." + extra, (Boolean) value);
        }
        svc.onStartCommand(intent, 0, 1);
        Host.runStartedServices();
    }

    /**
     * With no active network, NetworkUtils.isConnected returns false.
     */
    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void downloadLandsInCacheThenIsServedFromIt() {
        String uri = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        svc.onStartCommand(intent, 0, 1);
        // The service is expected to stay in the foreground while the download is pending and to
        // leave it once the download is done.
        assertFalse(shadowOf(svc).isForegroundStopped());
        Host.runStartedServices();
        assertTrue(saw(CACHE + "DOWNLOADED"));
        // 20000 bytes: both halves the server sent.
        assertEquals(20000, new File(svc.getCachedPath(uri)).length());
        assertTrue(svc.isDownloaded(uri));
        assertEquals(DOWNLOADED, svc.getCacheItem(uri).state);
        assertTrue(shadowOf(svc).isForegroundStopped());
        // The autoplay PendingIntent is expected to be the first broadcast sent once the download
        // completes.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A URI already downloaded still returns true, but it is expected to report
        // ALREADY_IN_CACHE and start no downloader.
        assertTrue(svc.download(uri));
        ShadowLooper.idleMainLooper();
        assertTrue(saw(CACHE + "ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        // Offline, a new URI is refused with false and the foreground stays stopped.
        offline();
        assertFalse(svc.download(base + "other.mp3"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrors() {
        // page is expected to fail on its media type (text/html once the charset is stripped) and
        // missing on its 404; neither may leave a cached file.
        for (String path : new String[] {"page", "missing"}) {
            String uri = base + path;
            assertTrue(svc.download(uri));
            Host.runStartedServices();
            assertEquals(ERROR, svc.getCacheItem(uri).state);
            assertFalse(new File(svc.getCachedPath(uri)).exists());
        }
        assertTrue(saw(CACHE + "ERROR"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownloadAndDropsTempFile() throws Exception {
        String uri = base + "slow.mp3";
        svc.download(uri);
        Intent request = shadowOf(app).getNextStartedService();
        // The test builds the downloader itself so that the download runs on the downloader's
        // worker thread while this thread waits on started.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onStartCommand(request, 0, 1);
        assertTrue(started.await(5, SECONDS));
        await(FileDownloader.BROADCAST_PREFIX + "PROGRESS");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // The notification's maximum comes from the declared Content-Length of 20000.
        assertEquals(20000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(new File(svc.getTempPath(uri)).exists());

        // cancelDownload starts a CANCEL request. Handing it to the same downloader's
        // onStartCommand marks the URI cancelled, so the read loop stops at its next check once
        // release lets the second half through.
        svc.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        await(FileDownloader.BROADCAST_PREFIX + "CANCELLED");
        assertEquals(CANCELLED, svc.getCacheItem(uri).state);
        // The cancelled download must leave neither the temporary file nor a cached file.
        assertFalse(new File(svc.getTempPath(uri)).exists());
        assertFalse(new File(svc.getCachedPath(uri)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesDownloadedFileOffline() {
        String uri = base + "song.mp3";
        svc.download(uri);
        Host.runStartedServices();
        offline();
        command("DELETE", "FROM_URI", uri);
        assertTrue(saw(CACHE + "DELETED"));
        assertFalse(new File(svc.getCachedPath(uri)).exists());
        assertFalse(svc.isDownloaded(uri));
    }

    @Test
    public void selectSavesCacheFileAndReloadsIt() {
        String uri = base + "song.mp3";
        svc.selectCache("a");
        Host.runStartedServices();
        // With ONLY_IF_CHANGED, the first save sends no SAVED because nothing has changed; the
        // setState in between makes the second save send one.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertFalse(saw(CACHE + "SAVED"));
        svc.setState(uri, READY);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(saw(CACHE + "SAVED"));

        svc.download(uri);
        Host.runStartedServices();
        svc.selectCache("b");
        Host.runStartedServices();
        // After a's registration is replaced with null, selecting a again is expected to send
        // LOADED and restore the download recorded while a was current.
        AudioCacheService.registerCache("a", null);
        svc.selectCache("a");
        Host.runStartedServices();
        assertTrue(saw(CACHE + "LOADED"));
        assertTrue(svc.isDownloaded(uri));
    }

    @Test
    public void loadAndMergeTakesSavedEntriesAndDeletesFile() {
        // w goes into the cache current before any select, x into a and y into b. Merging a into b
        // is expected to give all three and delete file a. A second merge finds no file and starts
        // no service.
        svc.setState("w", READY);
        svc.selectCache("a");
        svc.setState("x", READY);
        svc.selectCache("b");
        svc.setState("y", READY);
        Host.runStartedServices();
        svc.loadAndMerge("a");
        Host.runStartedServices();
        assertTrue(svc.hasCacheItem("w"));
        assertTrue(svc.hasCacheItem("x"));
        assertTrue(svc.hasCacheItem("y"));
        assertFalse(app.getFileStreamPath("a").exists());
        svc.loadAndMerge("a");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForCacheFileNoLongerCurrentIsMarkedInThatFile() {
        String uri = base + "song.mp3";
        svc.selectCache("a");
        // The download is requested while a is current but finishes after b is selected. It is
        // expected to be recorded in a's file rather than in b's map.
        svc.download(uri);
        svc.selectCache("b");
        Host.runStartedServices();
        assertTrue(saw(CACHE + "DOWNLOADED"));
        assertFalse(svc.isDownloaded(uri));
        assertTrue(shadowOf(svc).isForegroundStopped());
        AudioCacheService.registerCache("a", null);
        svc.selectCache("a");
        Host.runStartedServices();
        assertTrue(svc.isDownloaded(uri));
    }

    @Test
    public void entryPastMapSizeDeletesLeastRecentlyUsedFile() {
        String uri = base + "song.mp3";
        svc.download(uri);
        Host.runStartedServices();
        // The download is the oldest entry, so getDefaultCacheSize newer entries push it past the
        // map's size. The test expects its file deleted and a DELETED broadcast.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            svc.setState("k" + i, READY);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(saw(CACHE + "DELETED"));
        assertFalse(new File(svc.getCachedPath(uri)).exists());
        assertFalse(svc.hasCacheItem(uri));
    }

    @Test
    public void mapEvictsLeastRecentlyUsedAndMergeTakesOtherEntries() {
        // With capacity 2, reading a leaves b least recently used, so adding c evicts b. The merge
        // is expected to take other's complete, DOWNLOADED a over the QUEUED one and keep c.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setState("a", QUEUED);
        map.setState("b", QUEUED);
        map.getItem("a");
        map.setState("c", QUEUED);
        assertFalse(map.contains("b"));
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setComplete("a", true);
        other.setState("a", DOWNLOADED);
        map.mergeFrom(other);
        assertTrue(map.isDownloaded("a"));
        assertEquals(DOWNLOADED, map.getState("a"));
        assertTrue(map.contains("c"));
    }
}

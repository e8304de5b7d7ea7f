/*
 * Checks Playlist's file loader and its expander directly, without the services. playlist() and
 * fields() are shared with PlaylistManagerTest: the first builds a playlist with every field set
 * and one track, and the second flattens a playlist and its tracks into a list so two playlists
 * compare with one assertEquals. The loader tests save to the app's private files and read them
 * back through open and then readPlaylist. They cover a truncated file and a cancel injected by a
 * wrapping context's streams. The expander test cancels from another thread before expanding.
 */
package com.brirator.nissaisyahINS;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import com.brirator.nissaisyahINS.Playlist.PlaylistExpander;
import com.brirator.nissaisyahINS.Playlist.PlaylistLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Tests the rules of Playlist's loader and expander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist with every field set and one track. */
    static Playlist playlist() {
        Playlist p = new Playlist("id1", "Title");
        p.description = "d";
        p.album = "a";
        p.artist = "r";
        p.artwork = "w";
        p.genre = "g";
        p.year = "2020";
        p.fileSize = 1;
        p.fileCheckSumValue = 2;
        p.apkFileSize = 3;
        p.apkCheckSumValue = 4;
        p.tracks.add(new AudioItem("f", "t", "e", "music"));
        return p;
    }

    /**
     * Order matters: the twelve playlist fields come first, then four values for each track in
     * list order.
     */
    static List<Object> fields(Playlist p) {
        List<Object> f = new ArrayList<>(asList(p.id, p.title, p.description, p.album, p.artist, p.artwork,
                p.genre, p.year, p.fileSize, p.fileCheckSumValue, p.apkFileSize, p.apkCheckSumValue));
        for (AudioItem t : p.tracks) {
            f.addAll(asList(t.fileName, t.title, t.description, t.trackType));
        }
        return f;
    }

    @Test
    public void loaderReadsBackEveryFieldAndTheTimeOfSaving() throws Exception {
        Playlist saved = playlist();
        // Null fields, in the playlist and in a track, have to survive the save and read back as
        // null.
        saved.year = null;
        saved.tracks.add(new AudioItem("f2", null, null, null));
        // Taken before saving, so the stored timestamp must lie between this value and the time
        // after reading.
        long before = System.currentTimeMillis();
        new PlaylistLoader(saved).save(context, "p");
        PlaylistLoader reader = new PlaylistLoader();
        // Calling open alone already sets timestamp, before readPlaylist is called.
        reader.open(context, "p");
        assertTrue(reader.timestamp >= before && reader.timestamp <= System.currentTimeMillis());
        assertEquals(fields(saved), fields(reader.readPlaylist(context)));
    }

    @Test
    public void loaderFailsOnATruncatedFile() throws Exception {
        new PlaylistLoader(playlist()).save(context, "p");
        Path path = context.getFileStreamPath("p").toPath();
        // Keeps only the first 20 bytes of the saved file, so reading runs out of data partway.
        Files.write(path, Arrays.copyOf(Files.readAllBytes(path), 20));
        PlaylistLoader loader = new PlaylistLoader();
        loader.open(context, "p");
        try {
            loader.readPlaylist(context);
            fail();
        } catch (EOFException e) {
            // Besides throwing EOFException, the loader records that it failed.
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void loaderCancelledDuringAWriteOrReadStops() throws Exception {
        Playlist big = new Playlist("id", "t");
        // 2000 tracks leave data still to handle after the first hooked read or write sets
        // CANCELLED.
        for (int i = 0; i < 2000; i++) {
            big.tracks.add(new AudioItem("f", "t", "d", "m"));
        }
        PlaylistLoader loader = new PlaylistLoader(big);
        try {
            // Saving through the cancelling context ends in InterruptedIOException, and the loader
            // reports itself cancelled.
            loader.save(cancelling(loader), "big");
            fail();
        } catch (InterruptedIOException e) {
            assertTrue(loader.isCancelled());
        }
        // A fresh loader with a plain context writes a complete file for the read half of the
        // test.
        new PlaylistLoader(big).save(context, "big");
        loader = new PlaylistLoader();
        loader.open(context, "big");
        try {
            loader.readPlaylist(cancelling(loader));
            fail();
        } catch (InterruptedIOException e) {
            assertTrue(loader.isCancelled());
        }
    }

    // A context whose files cancel the loader once they are read or written
    private Context cancelling(PlaylistLoader loader) {
        return new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Only the array form of read is hooked; the state is set before the bytes
                        // are delegated, so the loader sees the cancel right after its own read
                        // call.
                        loader.state = PlaylistLoader.State.CANCELLED;
                        return super.read(b, off, len);
                    }
                };
            }

            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return new FileOutputStream(getFileStreamPath(name)) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // As with reads, the array form of write sets CANCELLED before the bytes
                        // are written.
                        loader.state = PlaylistLoader.State.CANCELLED;
                        super.write(b, off, len);
                    }
                };
            }
        };
    }

    @Test
    public void expanderCancelledFromAnotherThreadExpandsNothing() throws Exception {
        PlaylistExpander expander = new PlaylistExpander("id", "t");
        Thread thread = new Thread(expander::cancel);
        thread.start();
        // Joining makes sure the cancel from the other thread has happened before expand is
        // called.
        thread.join();
        // One single-element array serves as all four inputs.
        String[] one = {"x"};
        assertTrue(expander.expand(one, one, one, one).isCancelled());
        // A cancelled expander adds no tracks, so build returns an empty playlist.
        assertEquals(0, expander.build().tracks.size());
    }
}

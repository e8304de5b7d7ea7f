package com.brirator.nissaisyahINS;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and the tracks that the player screen lists and plays.
 * {@link PlaylistLoader} saves it to and reads it from one of the app's private files, and
 * {@link PlaylistExpander} builds it from arrays of file names, titles, descriptions and types.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public String genre;
    public String year;
    public long fileSize;
    public long fileCheckSumValue;
    public long apkFileSize;
    public long apkCheckSumValue;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Saves a playlist, with the time of writing, to an app-private file, and reads such a file
     * back: open reads the time into timestamp, readPlaylist the playlist. Setting state to
     * CANCELLED from another thread stops a running read or write between tracks.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, READING, WRITING, DONE, CANCELLED, FAILED }

        // "PLST": the first four bytes of every playlist file
        private static final int MAGIC = 0x504c5354;

        public volatile State state = State.PENDING;
        public long timestamp;
        private final Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Reads the time the file was written; a cancelled loader returns without reading
        public void open(Context context, String fileName) throws IOException {
            this.fileName = fileName;
            // A cancelled loader returns without reading or throwing, and timestamp keeps its old
            // value.
            if (begin(State.READING)) {
                DataInputStream in = null;
                try {
                    in = openStream(context);
                    // Set before end, so that end does not mark the read FAILED.
                    finish();
                } finally {
                    end(in);
                }
            }
        }

        // Reads the playlist from the file that open read the time of
        public Playlist readPlaylist(Context context) throws IOException {
            if (!begin(State.READING)) {
                // Unlike open, a loader cancelled before it starts throws.
                throw new InterruptedIOException("Cancelled");
            }
            DataInputStream in = null;
            try {
                in = openStream(context);
                // Fields are read in exactly the order save writes them; the format has no field
                // tags.
                Playlist result = new Playlist(readString(in), readString(in));
                result.description = readString(in);
                result.album = readString(in);
                result.artist = readString(in);
                result.artwork = readString(in);
                result.genre = readString(in);
                result.year = readString(in);
                result.fileSize = in.readLong();
                result.fileCheckSumValue = in.readLong();
                result.apkFileSize = in.readLong();
                result.apkCheckSumValue = in.readLong();
                // A count of zero or less gives no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // The exception passes through end, which leaves the state CANCELLED and
                    // closes the stream.
                    checkCancelled();
                    result.tracks.add(new AudioItem(readString(in), readString(in),
                            readString(in), readString(in)));
                }
                finish();
                return result;
            } finally {
                end(in);
            }
        }

        // Writes the playlist and the time of writing to the file, replacing it
        public void save(Context context, String fileName) throws IOException {
            if (!begin(State.WRITING)) {
                throw new InterruptedIOException("Cancelled");
            }
            DataOutputStream out = null;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                out = new DataOutputStream(new BufferedOutputStream(
                        context.openFileOutput(fileName, Context.MODE_PRIVATE)));
                // Taken as writing starts; open later reads this same value back.
                timestamp = System.currentTimeMillis();
                out.writeInt(MAGIC);
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.album);
                writeString(out, playlist.artist);
                writeString(out, playlist.artwork);
                writeString(out, playlist.genre);
                writeString(out, playlist.year);
                out.writeLong(playlist.fileSize);
                out.writeLong(playlist.fileCheckSumValue);
                out.writeLong(playlist.apkFileSize);
                out.writeLong(playlist.apkCheckSumValue);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    checkCancelled();
                    writeString(out, track.fileName);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
                // Closed here so that a failed flush throws before finish. Setting out to null
                // keeps end from closing it a second time.
                out.close();
                out = null;
                finish();
            } finally {
                end(out);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        // Opens the file and reads its header; a file without the header is no playlist file
        private DataInputStream openStream(Context context) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(fileName)));
            try {
                // The header is the int MAGIC followed by the long timestamp.
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a playlist file: " + fileName);
                }
                timestamp = in.readLong();
                return in;
            } catch (IOException e) {
                in.close();
                throw e;
            }
        }

        // Enters the given state unless cancelled
        private boolean begin(State next) {
            // CANCELLED is final: no later begin, finish or end leaves it.
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private void checkCancelled() throws InterruptedIOException {
            if (state == State.CANCELLED) {
                throw new InterruptedIOException("Cancelled");
            }
        }

        private void finish() {
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        // Closes the stream of an operation; one that did not finish failed, unless cancelled
        private void end(Closeable stream) throws IOException {
            // A state still READING or WRITING means the operation threw before finish.
            if ((state == State.READING) || (state == State.WRITING)) {
                state = State.FAILED;
            }
            if (stream != null) {
                stream.close();
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // A flag precedes every string so that null survives the round trip, since writeUTF
            // cannot take null.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                // writeUTF throws UTFDataFormatException for a string longer than 65535 bytes when
                // encoded.
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist from arrays of file names, titles, descriptions and track types; the
     * metadata set on it passes to the playlist. cancel() from another thread stops a running
     * expand between tracks.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public final String id;
        public final String title;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String genre;
        public String year;
        public long fileSize;
        public long fileCheckSumValue;
        public long apkFileSize;
        public long apkCheckSumValue;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // Adds one track per file name, with the title, description and type at its index
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander adds nothing.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // titles, descriptions and trackTypes need at least files.length entries. A shorter
            // array throws once the tracks before that index have been added.
            for (int i = 0; i < files.length; i++) {
                if (state == State.CANCELLED) {
                    return this;
                }
                // Tracks accumulate across calls; expanding twice adds the files twice.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Works in any state; after a cancel it holds only the tracks added so far. The list is
         * copied, but the AudioItems are shared.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.year = year;
            playlist.fileSize = fileSize;
            playlist.fileCheckSumValue = fileCheckSumValue;
            playlist.apkFileSize = apkFileSize;
            playlist.apkCheckSumValue = apkCheckSumValue;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }
}

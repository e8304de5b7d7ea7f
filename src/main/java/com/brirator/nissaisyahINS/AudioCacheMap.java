package com.brirator.nissaisyahINS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file, keyed by source URI and kept least recently used first.
 * Past maxEntries the least recently used item is dropped and its downloaded file deleted. The
 * loader, saver and updater use maps on their worker threads, so the methods are synchronized.
 */
public class AudioCacheMap {
    /**
     * Called on the main thread, after the evicted item is already gone from the map.
     */
    interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    // A download is written to its cached path with this suffix, then renamed
    static final String TEMP_SUFFIX = ".tmp";
    static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(0, null);
    // Directory of the cached files, set when the audio cache service is created
    static String directory;

    /**
     * Read when each deletion finishes, so a listener set later still hears of earlier evictions.
     */
    CacheDeleteListener deleteListener;
    AudioCacheControl.CacheStateListener stateChangeListener;
    private final int maxEntries;
    // In access order, so the least recently used item is the eldest
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. With maxEntries 2, adding a third key drops the least recently
            // used one.
            if (size() <= maxEntries) {
                return false;
            }
            // An incomplete item loses only its entry. No file is deleted for it.
            if (eldest.getValue().complete) {
                deleteFile(eldest.getKey());
            }
            return true;
        }
    };

    AudioCacheMap(int maxEntries, CacheDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    // Takes the other map's items over this map's own
    synchronized void mergeFrom(AudioCacheMap other) {
        // Holds both locks, so neither map changes during the copy.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Each put moves the key to most recently used and can evict past maxEntries.
                // other is left unchanged.
                items.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
    }

    synchronized boolean contains(String key) {
        // containsKey does not count as an access, so the order is left as it is.
        return items.containsKey(key);
    }

    // An unknown key gives an empty item
    synchronized CacheItem getItem(String key) {
        // get counts as an access and moves the key to most recently used. An unknown key is not
        // added.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).complete;
    }

    // A file named from the key alone, so it stays the same between runs and maps
    String getCachedPath(String key) {
        // A name-based UUID of the key's UTF-8 bytes, so equal keys always give the same file
        // name.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    String getDirectory() {
        return directory;
    }

    synchronized void setState(String key, CacheItem.CacheState state) {
        // An unknown key is added first. The listener is told while the lock is held.
        obtain(key).state = state;
        stateChanged(key, state);
    }

    synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    synchronized void setComplete(String key, boolean complete) {
        obtain(key).complete = complete;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.progress = progress;
        item.state = state;
        stateChanged(key, state);
    }

    // The file FileDownloader writes before it renames it to the cached path
    String generateTempPath(String key) {
        return getCachedPath(key) + TEMP_SUFFIX;
    }

    synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    // Writes the items, least recently used first, for read to take back
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The count comes first, then for each item its key, state name, complete, progress and
        // temp path. read expects this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws for a string over 65535 encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.complete);
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath);
        }
        out.flush();
    }

    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Items are added in file order, so the saved order comes back. Past maxEntries the oldest
        // are evicted as they are read. A key already present is updated and made most recent.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = obtain(in.readUTF());
            // An unknown state name throws IllegalArgumentException, not IOException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.complete = in.readBoolean();
            item.progress = in.readInt();
            item.tempPath = in.readUTF();
        }
    }

    // The item of a key, added if there is none
    private CacheItem obtain(String key) {
        // get here also marks the key as used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void stateChanged(String key, CacheItem.CacheState state) {
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(key, state);
        }
    }

    // Deletes an evicted item's file off the main thread, then tells deleteListener
    private void deleteFile(final String key) {
        // The path is taken now, from the current directory, before the task runs.
        final String path = getCachedPath(key);
        // The entry is already removed. The file goes later, on a background thread.
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }
}

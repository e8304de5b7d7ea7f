package com.brirator.nissaisyahINS;

/**
 * One entry of an audio cache: the download state of a source URI, whether its file is complete
 * in the cache, the download progress and the temporary file the download is written to.
 */
public class CacheItem {
    /**
     * READY is the initial state; CacheItem() and empty() both leave an item here.
     */
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheState state = CacheState.READY;
    // True once the file is at the cached path
    boolean complete;
    int progress;
    String tempPath = "";

    CacheItem() {
    }

    // A copy, so that merged maps do not share their items
    CacheItem(CacheItem other) {
        state = other.state;
        complete = other.complete;
        progress = other.progress;
        tempPath = other.tempPath;
    }

    /**
     * A fresh item: READY, not complete, progress 0 and an empty temporary path.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

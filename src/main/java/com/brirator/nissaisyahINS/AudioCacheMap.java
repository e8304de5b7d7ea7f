package com.brirator.nissaisyahINS;

// SKELETON: to be written for real
public class AudioCacheMap {
    interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(0, null);
    CacheDeleteListener deleteListener;
    AudioCacheControl.CacheStateListener stateChangeListener;

    AudioCacheMap(int maxEntries, CacheDeleteListener deleteListener) { this.deleteListener = deleteListener; }
    void mergeFrom(AudioCacheMap other) { }
    boolean contains(String key) { return false; }
    CacheItem getItem(String key) { return null; }
    boolean isDownloaded(String key) { return false; }
    String getCachedPath(String key) { return null; }
    String getTempPath(String key) { return null; }
    String getDirectory() { return null; }
    void setState(String key, CacheItem.CacheState state) { }
    CacheItem.CacheState getState(String key) { return null; }
    void setComplete(String key, boolean complete) { }
    void setProgress(String key, int progress) { }
    void setProgressState(String key, int progress, CacheItem.CacheState state) { }
    String generateTempPath(String key) { return null; }
    void setTempPath(String key, String tempPath) { }
}

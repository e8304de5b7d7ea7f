package com.brirator.nissaisyahINS;

/**
 * Control of an audio cache, told of each change of an item's state.
 */
public interface AudioCacheControl {
    /**
     * From AudioCacheMap this is called while the map's lock is held.
     */
    interface CacheStateListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}

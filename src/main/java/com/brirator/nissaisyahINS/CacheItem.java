package com.brirator.nissaisyahINS;

// SKELETON: to be written for real
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    static CacheItem empty() {
        return new CacheItem();
    }
}

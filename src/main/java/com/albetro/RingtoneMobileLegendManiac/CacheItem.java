package com.albetro.RingtoneMobileLegendManiac;

/**
 * One entry of the download cache: where the copy of a uri lives and what is happening to it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Path of the cached copy; empty when none was assigned. */
    public String path = "";
    /** Download progress. */
    public int progress;
    /** True once the file has been downloaded to path. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /** An item for a uri the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

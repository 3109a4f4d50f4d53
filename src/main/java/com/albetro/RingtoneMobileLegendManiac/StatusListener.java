package com.albetro.RingtoneMobileLegendManiac;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}

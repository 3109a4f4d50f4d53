package com.albetro.RingtoneMobileLegendManiac;

/**
 * The download cache: one {@link CacheItem} per uri.
 */
public interface AudioCacheStore {
    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean containsItem(String uri);

    /** True if the item's file has been downloaded. */
    boolean isCached(String uri);

    CacheItem getItem(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** The folder the cached files are kept in. */
    String getDirectory();

    String getPath(String uri);

    String getTempPath(String uri);

    /** A new file path inside the directory for the uri. */
    String generatePath(String uri);

    /** One listener is kept; null removes it. */
    void setListener(StatusListener listener);
}

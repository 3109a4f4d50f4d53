package com.albetro.RingtoneMobileLegendManiac;

/**
 * Result of a tag lookup (AssetInfoTask, ShoutcastFetchTask), on the main thread; null when the
 * tags could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}

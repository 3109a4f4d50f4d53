/*
 * Reads a remote track's tags on the worker thread. Load points a MediaMetadataRetriever at the
 * url with a request header, reads the tags through AssetInfoTask, and releases the retriever in
 * every case. Deliver hands the result to the listener, null when a runtime exception was thrown.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a remote (not bundled, not live) track. Executed with the track's url.
 */
public class ShoutcastFetchTask extends LoaderTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public ShoutcastFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0");
            retriever.setDataSource(url, headers);
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}

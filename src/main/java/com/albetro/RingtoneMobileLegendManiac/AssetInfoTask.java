/*
 * Reads the title, artist, album and year tags of a bundled track into a TrackInfo and hands it to
 * the listener. load opens a MediaMetadataRetriever on the asset's byte range, fills the result
 * through readTags, and always releases the retriever and closes the descriptor before returning;
 * deliver then passes that result, null included, to the listener.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags. Executed with the track's AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track's bytes out of the package file the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A retriever failure yields null rather than an exception.
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /** The tags of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a missing tag, so any field may stay null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // already released
        }
    }
}

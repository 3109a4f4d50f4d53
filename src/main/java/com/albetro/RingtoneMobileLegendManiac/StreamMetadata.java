package com.albetro.RingtoneMobileLegendManiac;

/**
 * A live stream's status as its SHOUTCAST server reports it (HtmlFetchTask).
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** 0 when the server reports the source offline. */
    public int online;
    String songTitle = "";

    /**
     * The one "no status" value; pages compare the result with it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now on air, never null ("" when unknown). */
    public String getSongTitle() {
        return songTitle;
    }
}

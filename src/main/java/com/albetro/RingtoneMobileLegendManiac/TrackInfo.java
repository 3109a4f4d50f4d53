package com.albetro.RingtoneMobileLegendManiac;

/**
 * Tags of one track; a tag the file does not carry is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}

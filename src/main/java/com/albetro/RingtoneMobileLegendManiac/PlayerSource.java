package com.albetro.RingtoneMobileLegendManiac;

/** Where the pages' player takes its tracks from. */
public enum PlayerSource {
    STREAM
}

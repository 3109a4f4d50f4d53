package com.albetro.RingtoneMobileLegendManiac;

/**
 * Stand-in for the app builder's preferences singleton, which cannot be had here. The application
 * only makes sure it exists.
 */
public class Preferences {

    public static class Holder {
        public static final Preferences INSTANCE = new Preferences();
    }
}

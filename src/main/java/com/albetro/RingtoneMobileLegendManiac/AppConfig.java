package com.albetro.RingtoneMobileLegendManiac;

/**
 * Stand-in for the app builder's configuration singleton, which cannot be had here. The
 * application only makes sure it exists.
 */
public class AppConfig {

    public static class Holder {
        public static final AppConfig INSTANCE = new AppConfig();
    }
}

package com.albetro.RingtoneMobileLegendManiac;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player settings, kept in the default shared preferences. */
public class PodcastPreferences {

    private static final String PLAYER_SOURCE = "player_source";

    public static PlayerSource getPlayerSource(Context context) {
        return PlayerSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_SOURCE, PlayerSource.STREAM.name()));
    }
}

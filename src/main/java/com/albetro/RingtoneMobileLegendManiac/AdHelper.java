package com.albetro.RingtoneMobileLegendManiac;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK, which cannot be had here. It shows no ad: the pages' content ad
 * layout stays empty.
 */
public class AdHelper {
    private static final AdHelper INSTANCE = new AdHelper();

    public static AdHelper getInstance() {
        return INSTANCE;
    }

    /** Would fill contentAdLayout with a content ad; leaves it empty. */
    public static void showContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /** Would resume the ad views when a page restarts. */
    public static void resume() {
    }
}

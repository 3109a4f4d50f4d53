package com.albetro.RingtoneMobileLegendManiac;

import android.content.Context;

/**
 * Stand-in for the analytics SDK, which cannot be had here. The on/off flag is real app state
 * (the About screen shows its notice while it is on); nothing is ever sent.
 */
public class AnalyticsHelper {
    private static volatile boolean trackingEnabled;

    public static void enableTracking() {
        trackingEnabled = true;
    }

    public static void disableTracking(Context context) {
        trackingEnabled = false;
    }

    public static boolean isTrackingEnabled() {
        return trackingEnabled;
    }
}

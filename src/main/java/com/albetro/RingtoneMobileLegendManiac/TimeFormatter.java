package com.albetro.RingtoneMobileLegendManiac;

/**
 * Formats a playback position or duration for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 75500 gives "1:15"; minutes are not wrapped into hours.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

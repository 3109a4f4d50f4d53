package com.albetro.RingtoneMobileLegendManiac;

import android.os.Environment;

/**
 * Storage state and download settings of the audio cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache folder is on external storage; it can be written only while that is mounted. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be read while external storage is mounted, even read-only. */
    public static boolean isStorageAvailable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued items are downloaded without asking only when the user turned this on. The app has no
     * settings screen that offers it (its preferences fragment shows none), so it is off.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}

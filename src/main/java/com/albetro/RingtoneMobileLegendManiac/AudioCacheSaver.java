/*
 * Runs on the IntentService worker thread, so save requests are handled one at a time off the main
 * thread: the cache and file name are read from the intent, the cache writes itself through
 * cache.writeTo into a buffered private file, and the outcome is then broadcast.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's private storage and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioCacheMap cache = intent.getParcelableExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUDIO_CACHE");
        final String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
        // SAVED is assumed and replaced only when an IOException is caught, so exactly one
        // broadcast goes out on either path.
        String action = "com.albetro.RingtoneMobileLegendManiac.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces any earlier file of that name; closing the stream flushes the
        // buffer, and an IOException thrown while closing is caught below as well.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            cache.writeTo(out);
        } catch (IOException e) {
            Log.w("AudioCacheSaver", "Unable to save " + fileName, e);
            action = "com.albetro.RingtoneMobileLegendManiac.AudioCacheSaver.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}

package com.albetro.RingtoneMobileLegendManiac;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the named file of the app's private storage and broadcasts
 * LOADED with it (an empty one while no such file exists), or ERROR when the file is unreadable;
 * both carry the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
        Intent result;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            result = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException e) {
            // A file not written yet: its cache starts empty
            result = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            Log.w("AudioCacheLoader", "Unable to load " + fileName, e);
            result = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCacheLoader.broadcast.ERROR");
        }
        result.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}

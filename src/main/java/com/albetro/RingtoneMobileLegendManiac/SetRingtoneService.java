/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the track, its
 * asset folder and the sound type from extras, then copies the file to public external storage. It
 * then inserts a MediaStore row flagged as exactly one kind of sound and makes that row the system
 * default for the type. Whatever happens, it ends by broadcasting PREFIX plus RINGTONE_SET or
 * ERROR with the default category, so a listener must register for both actions.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager TYPE_* value): copies it into the matching public folder, registers the copy
 * with MediaStore as that kind of sound, and sets it as the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace of both the extra keys and the result actions; senders and receivers must build
     * their names from this same string.
     */
    private static final String PREFIX = "com.example.RingtoneMobileLegendManiac.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        // An IOException or any runtime failure, such as a null item, turns the result into ERROR
        // instead of ending the service.
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The three flags are exclusive: for TYPE_ALARM only IS_ALARM is true, so the copy is
            // registered only as an alarm sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri from insert is treated like an I/O failure, so no default is set.
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    /** A bundled track comes from the asset folder/uri, any other from its uri. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including the ringtone default, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy is named after the last path segment of the track uri, so an existing file of
        // that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Bundled tracks are opened as folder/uri inside the app's assets; any other track is
        // downloaded from its uri as a URL.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copying stops once read returns a non-positive count; the try block closes both
            // streams even when it fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}

package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.example.RingtoneMobileLegendManiac.SetRingtoneService.";

    /** Stands for the system's MediaStore: keeps the registered sounds. */
    public static class Media extends ContentProvider {
        /**
         * Rows are kept in insertion order. The returned id is the list size after adding, so the
         * first insert gets id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert into EXTERNAL_CONTENT_URI returns that URI with id 1, the default
            // alarm URI the alarm test expects.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private Media media;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the service's inserts into this instance,
        // whose rows the tests read.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With DEFAULT in the filter, broadcasts carrying that category still match. Broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Stores names such as "RINGTONE_SET" with the prefix P removed.
                received.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void setSound(String file, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // An ASSET item named by its file. With AUDIO_FOLDER, the alarm test compares the copy
        // with asset Audio340034/tone_b.ogg.
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Alarm one", "", AudioItem.Source.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio340034");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        context.startService(intent);
        // deliver handles the intent and idles the main looper, so any broadcast has reached the
        // receiver by the time this returns.
        ServiceHost.deliver();
    }

    @Test
    public void setsTheCopiedTrackAsDefaultAlarm() throws Exception {
        setSound("tone_b.ogg", RingtoneManager.TYPE_ALARM);
        // Exactly one broadcast, and it reports success.
        assertEquals(List.of("RINGTONE_SET"), received);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_b.ogg");
        try (AssetFileDescriptor afd = context.getAssets().openFd("Audio340034/tone_b.ogg")) {
            // Equal lengths show the whole asset was copied into the public alarms directory.
            assertEquals(afd.getLength(), copy.length());
        }
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The default alarm points at the provider row that insert returned, id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingTrackReportsError() {
        setSound("missing.ogg", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("ERROR"), received);
        // A failed copy leaves the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}

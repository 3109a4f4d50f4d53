/*
 * Drives Audio339997_PlaylistManager with intents built the way its page sends them, and checks
 * the broadcast each intent ends with and the status the manager records. setUp creates the
 * service and installs an unexpanded playlist through the static setCurrentPlaylist. send then
 * calls onHandleIntent directly, so each request finishes before send reads the application's
 * broadcast log. The first test walks one file through several loads: missing, then expanded and
 * saved, then fresh, then stale, then unparsable. The other two tests show that after a CANCEL
 * both load and expand end in a single ERROR broadcast, including on Audio340034's manager run
 * through ServiceHost.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Audio339997_PlaylistManager driven by the intents Audio339997 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as PM + "action." + name and broadcasts as PM + "broadcast." + name. Extra
     * keys use the separate EXTRA prefix, which has no page segment.
     */
    private static final String PM = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.";
    private static final String EXTRA = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.";
    /**
     * The same name is the FILENAME extra and the file that getFileStreamPath and openFileOutput
     * inspect and rewrite in the app's private storage.
     */
    private static final String FILE = "Audio339997_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio339997_PlaylistManager manager;

    @Before
    public void setUp() {
        // The service is only created, never started. Every intent reaches it through a direct
        // onHandleIntent call on the test thread.
        manager = Robolectric.buildService(Audio339997_PlaylistManager.class).create().get();
        // as Audio339997.expandPlaylist hands over the playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audio339997/playlist_817997_633959_339997";
        // The current playlist is set through a static call, so it lives on the class. Setting it
        // in each @Before gives every test the same unexpanded starting playlist.
        Audio339997_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    /**
     * Adds only the extras the given action reads, so maxAge matters only for LOAD. Returns the
     * newest broadcast. If the handler has never broadcast, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private Intent send(String action, long maxAge) {
        Intent intent = new Intent(PM + "action." + action, null, app, Audio339997_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        if (action.equals("LOAD"))
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        if (action.equals("EXPAND")) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio339997_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio339997_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio339997_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio339997_track_types);
            // With saving requested, EXPAND ends in two broadcasts, PLAYLIST_EXPANDED and then
            // PLAYLIST_SAVED, as the first test checks.
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        manager.onHandleIntent(intent);
        // The log holds every broadcast of the test in the order sent, so its last element answers
        // this intent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * A null status asserts that the broadcast carries no STATUS extra, because getStringExtra
     * returns null for an absent key.
     */
    private static void assertBroadcast(Intent intent, String name, String status) {
        assertEquals(PM + "broadcast." + name, intent.getAction());
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception {
        // Nothing has been saved yet, so the first load reports NOT_FOUND.
        assertBroadcast(send("LOAD", DateUtils.DAY_IN_MILLIS), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        assertBroadcast(send("EXPAND", 0), "PLAYLIST_SAVED", null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The second-to-last broadcast shows that expanding is reported before saving.
        assertBroadcast(sent.get(sent.size() - 2), "PLAYLIST_EXPANDED", null);
        File file = app.getFileStreamPath(FILE);
        assertTrue(file.exists());
        Playlist expanded = Audio339997_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());

        // Clearing the current playlist forces the next load to come from the file, so isEqualTo
        // checks a full save-and-load round trip.
        Audio339997_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast(send("LOAD", DateUtils.DAY_IN_MILLIS), "PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, Audio339997_PlaylistManager.readStatus(app));
        assertTrue(Audio339997_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));

        // saved two days ago: older than the page's maximum age of a day
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // For example, 2 × 86,400,000 = 172,800,000 ms old, which is past the 86,400,000 ms
        // maxAge, so the load is STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        // MODE_PRIVATE replaces the whole file with the edited JSON.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertBroadcast(send("LOAD", DateUtils.DAY_IN_MILLIS), "PLAYLIST_NOT_LOADED", "STALE");

        // a mode the app does not know makes the file unreadable
        json.put("timestamp", System.currentTimeMillis()).getJSONObject("playlist").put("shuffleMode", "RANDOM");
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertBroadcast(send("LOAD", DateUtils.DAY_IN_MILLIS), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio339997_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // CANCEL goes through onStartCommand, not onHandleIntent as send does. From then on both
        // LOAD and EXPAND end in ERROR.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, app, Audio339997_PlaylistManager.class), 0, 1);
        assertBroadcast(send("LOAD", DateUtils.DAY_IN_MILLIS), "ERROR", "CANCELLED_LOADING");
        int before = shadowOf(app).getBroadcastIntents().size();
        assertBroadcast(send("EXPAND", 0), "ERROR", "CANCELLED_EXPANDING");
        // Exactly one new broadcast: a cancelled expand sends neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED.
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio339997_PlaylistManager.readStatus(app));
    }

    /** Audio340034's manager, as that page sends its intents: a cancelled expand is one error. */
    @Test
    public void audio340034ManagerReportsACancelledExpandOnce() {
        // This manager uses its own package prefix for actions, broadcasts and extras.
        String pm = "com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.";
        String extra = "com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audio340034/playlist";
        Audio340034_PlaylistManager.setCurrentPlaylist(expander.build());
        // ServiceHost caches one instance per class, so this CANCEL and the later EXPAND reach the
        // same object.
        ServiceHost.service(Audio340034_PlaylistManager.class)
                .onStartCommand(new Intent(pm + "action.CANCEL", null, app, Audio340034_PlaylistManager.class), 0, 1);
        int count = shadowOf(app).getBroadcastIntents().size();
        // Under Robolectric, startService only queues the intent. ServiceHost.deliver runs it.
        app.startService(new Intent(pm + "action.EXPAND", null, app, Audio340034_PlaylistManager.class)
                .putExtra(extra + "FILENAME", "Audio340034.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio340034_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio340034_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio340034_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio340034_track_types));
        ServiceHost.deliver();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The count taken before delivery shows that the cancelled expand added one broadcast, at
        // index count.
        assertEquals(count + 1, sent.size());
        assertEquals(pm + "broadcast.ERROR", sent.get(count).getAction());
        assertEquals("CANCELLED_EXPANDING", sent.get(count).getStringExtra(extra + "STATUS"));
    }
}

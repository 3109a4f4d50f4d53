/*
 * Plays a bundled playlist through AudioService and checks the broadcasts that a page's receiver
 * would get, along with the service state and the playlist index. The receiver keeps each action
 * name with its state, now-playing text or error message, in arrival order. Tests cover play,
 * pause and stepping, what each repeat mode does when the last track ends, and a track that cannot
 * be opened. That last case is checked on the service alone and on a page.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's action, broadcast and extra names, as the pages' receivers use them.
     */
    private static final String P = "com.example.RingtoneMobileLegendManiac.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        ServiceHost.registerTracks();
        // Builds the Audio340009 playlist from its track file, title, description and type arrays.
        playlist = new Playlist.PlaylistExpander("Audio340009/playlist_817997_633959_340009", "list")
                .withResources(context, R.array.Audio340009_track_files, R.array.Audio340009_track_titles,
                        R.array.Audio340009_track_descriptions, R.array.Audio340009_track_types).build();
        // The pages' receiver filter.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String name : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Drops the prefix and "broadcast." so that only the action's own name is kept.
                String action = intent.getAction().substring(P.length() + "broadcast.".length());
                String extra = intent.getStringExtra(P + "extra.STATE");
                // One extra is recorded per broadcast. State is tried first, then the now-playing
                // text, then the error message.
                if (extra == null) extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                if (extra == null) extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                received.add(extra == null ? action : action + " " + extra);
            }
        }, filter);
        service = ServiceHost.service(AudioService.class);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private void send(String action, int index) {
        // Every command carries a track index; the tests pass 0 where the index is not meant to
        // matter.
        context.startService(new Intent(action, null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        ServiceHost.deliver();
    }

    @Test
    public void playPauseNextAndPrevious() {
        send(service.playAction(), 1);
        // Playing row 1 reports the track change and the new title first, and only then moves from
        // Preparing to Playing.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone B", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), received);
        assertEquals("Tone B", service.getTitle());
        assertEquals(ServiceHost.TRACK_MS, service.getDuration());

        send(service.pauseAction(), 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service.playAction(), 1);
        assertTrue(service.isPlaying());

        // From Tone B, next gives Tone C; two previous steps then go back to Tone A at index 0.
        send(service.nextAction(), 0);
        assertEquals("Tone C", service.getTitle());
        send(service.prevAction(), 0);
        send(service.prevAction(), 0);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }

    /** At the end of the last track: OFF stops, ONE_TRACK plays it again, ALL_TRACKS starts over. */
    @Test
    public void trackEndFollowsRepeatMode() {
        // Expected index after track 2 ends, one entry per mode by ordinal. -1 means the service
        // must be stopped instead.
        int[] expected = {-1, 2, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.playAction(), 2);
            // Advancing the main looper 10 ms past the track's length lets the track end and the
            // repeat mode act.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceHost.TRACK_MS + 10));
            assertEquals(mode.name(), expected[mode.ordinal()] == -1, service.isStopped());
            if (expected[mode.ordinal()] != -1) {
                assertEquals(mode.name(), expected[mode.ordinal()], playlist.currentIndex());
                assertTrue(mode.name(), service.isPlaying());
            }
        }
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, the end of track 0 is not the end of the list, so playback goes on to Tone B.
        send(service.playAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceHost.TRACK_MS + 10));
        assertEquals("Tone B", service.getTitle());
    }

    @Test
    public void trackThatCannotBeOpenedReportsError() throws Exception {
        // A one-track list whose file is missing, with no descriptions or types.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio340009/other", "other")
                .expand(new String[] {"missing.ogg"}, new String[] {"Gone"}, null, null).build());
        send(service.playAction(), 0);
        assertTrue(received.toString(), received.contains("ERROR Unable to play Gone"));
        assertTrue(service.isStopped());

        // On a page the error stays in the now-playing title, and another row still plays.
        PageDriver<Audio340009> p = new PageDriver<>(Audio340009.class);
        p.before();
        AssetFileDescriptor afd = context.getAssets().openFd("Audio340009/tone_b.ogg");
        // Makes the media player fail with an IOException when given tone_b's asset, so the page's
        // second row cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new IOException("unreadable"));
        p.tap(p.row(1));
        // The error replaces the now-playing title. Tapping another row afterwards still plays.
        assertEquals("Unable to play Tone B", p.text(R.id.track_title));
        assertTrue(service.isStopped());
        p.tap(p.row(0));
        assertEquals("Tone A", p.text(R.id.track_title));
        assertTrue(service.isPlaying());
    }
}

/*
 * Builds Playlist through PlaylistExpander, either from a page's resource arrays or from plain
 * string arrays. It then checks how advance and previous move the current index under each repeat
 * mode and under shuffle.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** As Audio339988 builds its playlist when it needs no expanding. */
    @Test
    public void expanderBuildsPagePlaylistFromItsArrays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // These arrays are not expandable, so the playlist is built directly with withResources.
        assertFalse(Playlist.isExpandable(context, R.array.Audio339988_track_types, R.array.Audio339988_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "Audio339988/playlist_817997_633959_339988";
        // withResources takes files, titles, descriptions and types in that order, the same order
        // as the manager's EXPAND extras.
        Playlist playlist = expander.withResources(context, R.array.Audio339988_track_files,
                R.array.Audio339988_track_titles, R.array.Audio339988_track_descriptions,
                R.array.Audio339988_track_types).build();
        assertEquals(3, playlist.size());
        assertEquals("Tone B", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isAsset());
        assertEquals("Audio339988", playlist.folder);
        // each track opens as the pages open it: "folder/uri" in the assets
        assertTrue(context.getAssets().open(playlist.folder + "/" + playlist.getItemUri(2)).read() != -1);
    }

    /**
     * Three tracks whose file, title and description are all "a", "b", "c", with one track each of
     * type file, remote and live. The two-argument constructor takes the id and folder with no
     * context.
     */
    private static Playlist tones(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Tones/list", "Tones");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        String[] three = {"a", "b", "c"};
        return expander.expand(three, three, three, new String[] {"file", "remote", "live"}).build();
    }

    @Test
    public void advanceAndPreviousHonourTheRepeatMode() {
        Playlist off = tones(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With OFF, a manual advance from the last index returns false and stays at 2. previous
        // from index 0 also returns false.
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.currentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, off.currentIndex());

        // ALL_TRACKS wraps in both directions: 2 goes to 0, and 0 goes back to 2.
        Playlist all = tones(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.currentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.currentIndex());

        // ONE_TRACK repeats only on COMPLETED, staying at 1. A MANUAL advance still moves on to 2.
        Playlist one = tones(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.currentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.currentIndex());
    }

    @Test
    public void shuffledPlaylistVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tones(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.currentIndex());
        // With OFF, advance returns false at the end of the shuffled order. seen.add returns false
        // on any revisit, which fails the assertion.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL))
            assertTrue(seen.add(playlist.currentIndex()));
        assertEquals(3, seen.size());
        while (playlist.previous()) {
        }
        // Walking back through previous ends at index 1, so shuffle kept the current track first
        // in its order.
        assertEquals(1, playlist.currentIndex());
        // getItem(2) is still the "live" track after shuffling, so getItem indexes the original
        // track order.
        assertTrue(playlist.getItem(2).source.isLive());
    }
}

/*
 * Exercises one page class, Audio339988, through a PageDriver rule: the list rows, the playback
 * buttons, the seek bar, shuffle and repeat kept across restarts, sharing, the track-info dialog,
 * all three ringtone kinds through their permission steps, and a playlist that is still loading.
 * The tests step the main looper, ServiceHost and AsyncTasks themselves. Each check sits after the
 * call that lets the pending work finish; placed earlier, it would see the state from before that
 * work ran. The two helpers read the checked state of options-menu items and advance main-looper
 * time.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

/** The jobs of the page Audio339988, opened as the launcher opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio339988Test {
    @Rule
    public final PageDriver<Audio339988> p = new PageDriver<>(Audio339988.class);

    /**
     * Reads the options menu kept by the activity shadow, so it works only once the page has
     * created that menu.
     */
    private boolean checked(int id) {
        return shadowOf(p.page).getOptionsMenu().findItem(id).isChecked();
    }

    private static void idleFor(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due in that span, such
        // as the steps of the blinking time label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void listsTheTracksAndPlaysATappedRow() {
        assertEquals("Tone C", ((TextView) p.row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A plain 392 Hz tone", ((TextView) p.row(1).findViewById(R.id.row_description)).getText().toString());
        p.tap(p.row(1));
        // states() lists the states the tap produced, in order.
        assertEquals(List.of("Preparing", "Playing"), p.states());
        assertEquals("Tone B", p.text(R.id.track_title));
        assertEquals("0:04", p.text(R.id.time_total));
        assertEquals(View.VISIBLE, p.view(R.id.pause).getVisibility());
    }

    /** The current time stays shown while playing and blinks while paused. */
    @Test
    public void pauseButtonPausesAndTheTimeBlinks() {
        p.tap(p.row(1));
        View time = p.view(R.id.time_current);
        // After one second of playback the current time is still shown.
        idleFor(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        p.tap(R.id.pause);
        assertTrue(p.service().isPaused());
        assertEquals(View.VISIBLE, p.view(R.id.play).getVisibility());
        // The visibility at the moment of pausing is saved, and it must have flipped within the
        // next 500 ms.
        int shown = time.getVisibility();
        idleFor(500);
        assertNotEquals(shown, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuStops() {
        p.tap(p.row(1));
        p.menu(R.id.stop);
        assertTrue(p.service().isStopped());
        // Stopping clears the title to "" instead of keeping the last track's name.
        assertEquals("", p.text(R.id.track_title));
        assertEquals(View.VISIBLE, p.view(R.id.play).getVisibility());
    }

    @Test
    public void previousPlaysTheTrackBefore() {
        p.tap(p.row(1));
        // Going back from row 1 must land on row 0, Tone A, and start it playing.
        p.tap(R.id.prev);
        assertTrue(p.service().isPlaying());
        assertEquals("Tone A", p.text(R.id.track_title));
    }

    @Test
    public void nextPlaysTheTrackAfter() {
        p.tap(p.row(1));
        p.tap(R.id.next);
        assertTrue(p.service().isPlaying());
        assertEquals("Tone C", p.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        p.tap(p.row(1));
        SeekBar bar = (SeekBar) p.view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 2000 ms
        // shows as "0:02" once ServiceHost.idle() has run.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        ServiceHost.idle();
        assertEquals(2000, p.service().getPosition());
        assertEquals("0:02", p.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        p.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", p.toast());
        p.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.service().getRepeatMode());
        // Both restarts check that each setting survives; the second one shows that the menu
        // choices off and all replaced on and single.
        p.restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        p.menu(R.id.shuffle_mode_off);
        p.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.service().getRepeatMode());
        p.restart();
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_all));
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndATrackFromItsRow() {
        p.tap(p.row(1));
        p.menu(R.id.share);
        assertEquals("Listening to Tone B", p.sharedText());
        p.rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", p.sharedText());
    }

    /** The row's title stays the dialog's title; the tags come from the bundled file. */
    @Test
    public void showsTrackInfoOfABundledTrack() {
        // AsyncTasks now run at once on the calling thread. The progress dialog is shown first and
        // has been replaced by the info dialog after ServiceHost.idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        p.rowMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ServiceHost.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // Expected texts, index for index with the view ids below.
        String[] shown = {"Tone A", "Tag Artist", "Tag Album", "2018", "A plain 349 Hz tone"};
        int[] views = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], ((TextView) info.findViewById(views[i])).getText().toString());
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        p.writeSettings(AppOpsManager.MODE_ERRORED);
        p.rowMenu(0, R.string.audio_context_menu_ringtone);
        p.allowWriteSettings();
        // 0 is the value of PERMISSION_GRANTED, so this answer lets the ringtone be set.
        p.answerStorage(0);
        assertTrue(p.isSet(RingtoneManager.TYPE_RINGTONE));

        // With storage granted beforehand, neither request shows a prompt; both are queued before
        // a single deliver().
        shadowOf(p.page.getApplication()).grantPermissions(PageDriver.STORAGE);
        p.rowMenu(1, R.string.audio_context_menu_notification_sound);
        p.rowMenu(2, R.string.audio_context_menu_alarm_sound);
        ServiceHost.deliver();
        assertTrue(p.isSet(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(p.isSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        p.rowMenu(0, R.string.audio_context_menu_alarm_sound);
        // -1 is the value of PERMISSION_DENIED; the refusal must leave no service started and the
        // alarm sound unchanged.
        p.answerStorage(-1);
        assertNull(shadowOf(p.page.getApplication()).getNextStartedService());
        assertFalse(p.isSet(RingtoneManager.TYPE_ALARM));
    }

    /** Opened while its manager still loads the playlist, the page has none to step back in. */
    @Test
    public void previousWithoutAPlaylistSaysSo() throws Exception {
        // commit() writes the value to disk before the restart, so the page's playlist manager
        // reads LOADING when it comes back.
        p.page.getSharedPreferences("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        p.restart();
        p.tap(R.id.prev);
        assertEquals("No playlist is loaded.", p.toast());
    }
}

/*
 * Checks the page class Audio339997 through a PageDriver rule. The checks cover the adapter count
 * and row texts, the play, pause, stop, next and previous controls, seeking, shuffle and repeat
 * set from both the buttons and the menu and kept over a restart, sharing, and the tags shown for
 * a bundled track. They also cover the three ringtone kinds through the settings and storage
 * permission steps, and the toast shown when external storage is unmounted.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/** The jobs of the page Audio339997, opened as the launcher opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio339997Test {
    @Rule
    public final PageDriver<Audio339997> p = new PageDriver<>(Audio339997.class);

    @Test
    public void listShowsTheBundledTracks() {
        // The adapter's item count includes every track, whether or not its row has been laid out.
        assertEquals(3, ((RecyclerView) p.view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", PageDriver.text(p.row(0), R.id.row_title));
        assertEquals("A plain 494 Hz tone", PageDriver.text(p.row(0), R.id.row_description));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        p.tap(p.row(1));
        // The tap must report Preparing and then Playing, in that order.
        assertEquals(List.of("Preparing", "Playing"), p.states());
        assertEquals("Tone B", p.text(R.id.track_title));
        assertEquals("0:04", p.text(R.id.time_total));
    }

    @Test
    public void pauseButtonPauses() {
        p.tap(p.row(0));
        p.tap(R.id.pause);
        assertTrue(p.service().isPaused());
        assertEquals(View.VISIBLE, p.view(R.id.play).getVisibility());
        // Pause is GONE rather than only hidden, so only one of the two buttons takes up room.
        assertEquals(View.GONE, p.view(R.id.pause).getVisibility());
    }

    @Test
    public void stopMenuStops() {
        p.tap(p.row(0));
        p.menu(R.id.stop);
        assertTrue(p.service().isStopped());
        assertEquals("", p.text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousButtonsChangeTrack() {
        p.tap(p.row(1));
        p.tap(R.id.next);
        assertEquals("Tone C", p.text(R.id.track_title));
        // Starting from Tone C, two steps back reach Tone A; the service's title and the label
        // must agree.
        p.tap(R.id.prev);
        p.tap(R.id.prev);
        assertEquals("Tone A", p.service().getTitle());
        assertEquals("Tone A", p.text(R.id.track_title));
    }

    @Test
    public void seekBarDragSeeks() {
        p.tap(p.row(0));
        SeekBar bar = (SeekBar) p.view(R.id.seekbar);
        // Calling the listener directly with fromUser true stands in for a drag; 2000 ms is shown
        // as "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        ServiceHost.idle();
        assertEquals(2000, p.service().getPosition());
        assertEquals("0:02", p.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
        p.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.service().getShuffleMode());
        p.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.service().getRepeatMode());
        p.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, p.service().getShuffleMode());
        p.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.service().getRepeatMode());
        // Only the last values set before the restart count: shuffle on from the menu, and repeat
        // all from earlier.
        p.menu(R.id.shuffle_mode_on);
        p.restart();
        Menu options = shadowOf(p.page).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromMenuAndRow() {
        p.tap(p.row(0));
        p.menu(R.id.share);
        assertEquals("Listening to Tone A", p.sharedText());
        p.rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", p.sharedText());
    }

    @Test
    public void trackInfoShowsTheBundledTrackTags() throws Exception {
        View info = p.trackInfo(0).getWindow().getDecorView();
        assertEquals("Tone A", PageDriver.text(info, R.id.title_text));
        assertEquals("Tag Artist", PageDriver.text(info, R.id.artist_text));
        assertEquals("Tag Album", PageDriver.text(info, R.id.album_text));
        assertEquals("2018", PageDriver.text(info, R.id.year_text));
        assertEquals("A plain 494 Hz tone", PageDriver.text(info, R.id.description_text));
    }

    @Test
    public void ringtoneIsSetThroughTheSettingsAndStoragePermissionSteps() {
        p.writeSettings(AppOpsManager.MODE_ERRORED);
        p.rowMenu(0, R.string.audio_context_menu_ringtone);
        p.allowWriteSettings();
        // The tests expect answerStorage to return 1 for this ringtone request, 2 for the
        // notification request and 3 for the alarm request below.
        assertEquals(1, p.answerStorage(PackageManager.PERMISSION_GRANTED));
        assertTrue(p.isSet(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsAreSetWithStorageGranted() {
        p.rowMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals(2, p.answerStorage(PackageManager.PERMISSION_GRANTED));
        // The alarm request that follows gets no second storage answer and is checked after
        // deliver().
        p.rowMenu(2, R.string.audio_context_menu_alarm_sound);
        ServiceHost.deliver();
        assertTrue(p.isSet(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(p.isSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        p.rowMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, p.answerStorage(PackageManager.PERMISSION_DENIED));
        assertFalse(p.isSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingStorageShowsItsToast() {
        // Storage is unmounted even though the permission is held; the toast names the alarm
        // sound, and nothing is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(p.page.getApplication()).grantPermissions(PageDriver.STORAGE);
        p.rowMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(p.page.getString(R.string.unable_to_set_no_external_storage, p.page.getString(R.string.alarm_sound)),
                p.toast());
        assertFalse(p.isSet(RingtoneManager.TYPE_ALARM));
    }
}

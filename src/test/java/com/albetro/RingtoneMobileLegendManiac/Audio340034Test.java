/*
 * Checks the Audio340034 page one job per test: listing and playing rows, the transport buttons,
 * seeking, and shuffle and repeat settings across restarts. It also covers sharing, track info,
 * and setting default sounds with and without storage. Each test drives a fresh page through the
 * PageDriver rule. It reads results from the page's views, the AudioService instance, toasts and
 * started activities.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/** The jobs of the page Audio340034, opened as the launcher opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio340034Test {
    @Rule
    public final PageDriver<Audio340034> p = new PageDriver<>(Audio340034.class);

    @Test
    public void listsTheTracksAndPlaysATappedRow() {
        // Rows follow playlist order, so the third row shows the third track.
        assertEquals("Tone C", PageDriver.text(p.row(2), R.id.row_title));
        p.tap(p.row(1));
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
        // Pausing swaps the buttons: play becomes visible and pause is taken out of the layout
        // with GONE.
        assertEquals(View.GONE, p.view(R.id.pause).getVisibility());
    }

    @Test
    public void stopFromTheMenuStops() {
        p.tap(p.row(0));
        p.menu(R.id.stop);
        assertTrue(p.service().isStopped());
        assertEquals("", p.text(R.id.track_title));
    }

    @Test
    public void previousPlaysTheTrackBefore() {
        // Starting on the middle row (Tone B), previous must land on Tone A and keep the service
        // playing.
        p.tap(p.row(1));
        p.tap(R.id.prev);
        assertTrue(p.service().isPlaying());
        assertEquals("Tone A", p.text(R.id.track_title));
    }

    @Test
    public void nextPlaysTheTrackAfter() {
        // From Tone B, next must give Tone C and keep the service playing.
        p.tap(p.row(1));
        p.tap(R.id.next);
        assertTrue(p.service().isPlaying());
        assertEquals("Tone C", p.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        p.tap(p.row(0));
        SeekBar bar = (SeekBar) p.view(R.id.seekbar);
        // 3100 ms is 3.1 seconds and the shown time drops the fraction, giving 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3100, true);
        ServiceHost.idle();
        assertEquals(3100, p.service().getPosition());
        assertEquals("0:03", p.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        // First round: the repeat button gives single-song repeat and the menu turns shuffle on,
        // and both must survive the restart.
        p.tap(R.id.indicator_repeat);
        assertEquals(p.page.getString(R.string.repeating_current_song), p.toast());
        p.menu(R.id.shuffle_mode_on);
        p.restart();
        Menu options = shadowOf(p.page).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        // Second round: the shuffle button now toggles shuffle back off and the menu picks
        // repeat-all, both checked after a second restart.
        p.tap(R.id.indicator_shuffle);
        p.menu(R.id.repeat_mode_all);
        p.restart();
        options = shadowOf(p.page).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndATrackFromItsRow() {
        p.tap(p.row(1));
        p.menu(R.id.share);
        assertEquals("Listening to Tone B", p.sharedText());
        p.rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", p.sharedText());
    }

    @Test
    public void showsTrackInfoOfABundledTrack() throws Exception {
        Dialog info = p.trackInfo(1);
        String[] shown = {"Tag Title", "Tag Artist", "Tag Album", "2018", "A plain 1319 Hz tone"};
        int[] views = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], PageDriver.text(info.getWindow().getDecorView(), views[i]));
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Write-settings starts refused, so the ringtone step passes the settings screen and then
        // the storage request.
        p.writeSettings(AppOpsManager.MODE_ERRORED);
        p.rowMenu(0, R.string.audio_context_menu_ringtone);
        p.allowWriteSettings();
        p.answerStorage(PackageManager.PERMISSION_GRANTED);
        assertTrue(p.isSet(RingtoneManager.TYPE_RINGTONE));

        // The storage permission that answerStorage granted stays on the application. Notification
        // and alarm are therefore set without further prompts once the queued work is delivered.
        p.rowMenu(1, R.string.audio_context_menu_notification_sound);
        p.rowMenu(2, R.string.audio_context_menu_alarm_sound);
        ServiceHost.deliver();
        assertTrue(p.isSet(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(p.isSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        // Refusing the storage request that the alarm item raises must leave no default alarm.
        p.rowMenu(0, R.string.audio_context_menu_alarm_sound);
        p.answerStorage(PackageManager.PERMISSION_DENIED);
        assertFalse(p.isSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutStorageItSaysSoAndSetsNothing() {
        // Storage is reported removed while the permission is held. The failure therefore comes
        // from the storage check and is shown as a toast naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(p.page.getApplication()).grantPermissions(PageDriver.STORAGE);
        p.rowMenu(0, R.string.audio_context_menu_alarm_sound);
        ServiceHost.deliver();
        assertEquals("Cannot set the alarm sound: no storage is available.", p.toast());
        assertFalse(p.isSet(RingtoneManager.TYPE_ALARM));
    }
}

/*
 * Drives the Audio340009 page through the PageDriver rule as a user would, by tapping rows,
 * buttons and menu items. It then checks the page's views against the AudioService instance and
 * the broadcasts it sent. Each test gets a freshly opened page, so only what a test keeps across
 * its own restart carries over.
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
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The jobs of the page Audio340009, opened as the launcher opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio340009Test {
    /**
     * Before each test the rule mounts storage, registers a MediaStore provider and opens the
     * page. After each test it resets the media data sources.
     */
    @Rule
    public final PageDriver<Audio340009> p = new PageDriver<>(Audio340009.class);

    @Test
    public void listsTheTracksAndPlaysATappedRow() {
        // The playlist holds three tracks, so the RecyclerView lays out three row children.
        assertEquals(3, ((RecyclerView) p.view(R.id.recycler)).getChildCount());
        assertEquals("Tone B", PageDriver.text(p.row(1), R.id.row_title));

        p.tap(p.row(1));
        // states() collects every STATE_CHANGED broadcast so far, in order. Exactly these two
        // states mean the tap went from preparing straight to playing.
        assertEquals(List.of("Preparing", "Playing"), p.states());
        assertEquals("Tone B", p.text(R.id.track_title));
        assertEquals("0:04", p.text(R.id.time_total));
        assertTrue(p.view(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, p.view(R.id.pause).getVisibility());
    }

    @Test
    public void pausesStepsBackAndForthAndStopsFromTheMenu() {
        p.tap(p.row(0));
        p.tap(R.id.pause);
        assertTrue(p.service().isPaused());
        assertEquals(View.VISIBLE, p.view(R.id.play).getVisibility());

        p.tap(R.id.next);
        assertTrue(p.service().isPlaying());
        assertEquals("Tone B", p.text(R.id.track_title));
        p.tap(R.id.prev);
        assertEquals("Tone A", p.text(R.id.track_title));

        p.menu(R.id.stop);
        assertTrue(p.service().isStopped());
        assertEquals("", p.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        p.tap(p.row(0));
        SeekBar seekBar = (SeekBar) p.view(R.id.seekbar);
        // Calls the listener directly with fromUser true at 2500 ms, as a drag would. The idle
        // afterwards lets the seek reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        ServiceHost.idle();
        assertEquals(2500, p.service().getPosition());
        // 2500 ms is 2.5 seconds and the shown time drops the fraction, giving 0:02.
        assertEquals("0:02", p.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        // The first shuffle tap turns shuffle on and the first repeat tap repeats the current
        // song. The menu's repeat-all then replaces that repeat choice.
        p.tap(R.id.indicator_shuffle);
        assertEquals(p.page.getString(R.string.audio_shuffle_is_on), p.toast());
        p.tap(R.id.indicator_repeat);
        assertEquals(p.page.getString(R.string.repeating_current_song), p.toast());
        p.menu(R.id.repeat_mode_all);

        // restart destroys the page and opens a new one, so the checked menu items must come from
        // saved settings.
        p.restart();
        Menu options = shadowOf(p.page).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffleGoesOnFromATappedRowThroughEveryOtherTrack() {
        p.tap(R.id.indicator_shuffle);
        // There are three tracks, so from any starting row two next taps must reach the other two
        // under shuffle.
        for (int row = 0; row < 3; row++) {
            p.tap(p.row(row));
            Set<String> heard = new HashSet<>(List.of(p.text(R.id.track_title)));
            for (int next = 0; next < 2; next++) {
                p.tap(R.id.next);
                heard.add(p.text(R.id.track_title));
            }
            assertEquals(3, heard.size());
        }
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndATrackFromItsRow() {
        p.tap(p.row(0));
        p.menu(R.id.share);
        assertEquals("Listening to Tone A", p.sharedText());

        // The row's share goes through queued work, so the test idles before reading the started
        // share.
        p.rowMenu(2, R.string.audio_context_menu_share);
        ServiceHost.idle();
        assertEquals("Listening to Tone C", p.sharedText());
    }

    @Test
    public void showsTrackInfoOfABundledTrack() throws Exception {
        Dialog info = p.trackInfo(0);
        // Expected texts for the info dialog's title, artist, album, year and description views,
        // in the order of the views below.
        String[] shown = {"Tone A", "Tag Artist", "Tag Album", "2018", "A plain 880 Hz tone"};
        int[] views = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], PageDriver.text(info.getWindow().getDecorView(), views[i]));
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Write-settings is refused first, so the ringtone step must pass the settings screen
        // before the storage request.
        p.writeSettings(AppOpsManager.MODE_ERRORED);

        // Ringtone: the write-settings screen first, then the storage permission.
        p.rowMenu(0, R.string.audio_context_menu_ringtone);
        p.allowWriteSettings();
        assertEquals(1, p.answerStorage(PackageManager.PERMISSION_GRANTED));
        assertTrue(p.isSet(RingtoneManager.TYPE_RINGTONE));

        // Alarm: the storage permission refused sets nothing.
        shadowOf(p.page.getApplication()).denyPermissions(PageDriver.STORAGE);
        p.rowMenu(1, R.string.audio_context_menu_alarm_sound);
        ServiceHost.idle();
        // The alarm's storage request carries code 3 (the ringtone's carried 1). Refusing it must
        // leave no default alarm.
        assertEquals(3, p.answerStorage(PackageManager.PERMISSION_DENIED));
        assertFalse(p.isSet(RingtoneManager.TYPE_ALARM));

        // Notification: with the permission held it is set at once.
        shadowOf(p.page.getApplication()).grantPermissions(PageDriver.STORAGE);
        p.rowMenu(2, R.string.audio_context_menu_notification_sound);
        // With the permission already held no request is shown, so delivering the queued work is
        // enough to set the notification sound.
        ServiceHost.deliver();
        assertTrue(p.isSet(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRowThatIsNotThereShowsItsToast() {
        // Group 4 with item id 7 names a row past the three that exist. The page answers it with a
        // toast instead of an action.
        p.select(4, 7);
        assertEquals(p.page.getString(R.string.error_could_not_get_selected_item), p.toast());
    }
}

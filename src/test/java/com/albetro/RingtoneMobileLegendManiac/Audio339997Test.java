package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The jobs of the page Audio339997, opened as the launcher opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio339997Test extends AudioPageBase<Audio339997> {
    public Audio339997Test() {
        super(Audio339997.class);
    }

    @Test
    public void listShowsTheBundledTracks() {
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", text(row(0), R.id.row_title));
        assertEquals("A plain 494 Hz tone", text(row(0), R.id.row_description));
    }

    @Test
    public void rowTapPlaysTheTrack() {
        tap(row(1));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
    }

    @Test
    public void pauseButtonPauses() {
        tap(row(0));
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopMenuStops() {
        tap(row(0));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousButtonsChangeTrack() {
        tap(row(1));
        tap(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Tone A", service.getTitle());
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void seekBarDragSeeks() {
        tap(row(0));
        SeekBar bar = page.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        ServiceHost.idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        openPage();
        Menu options = shadowOf(page).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromMenuAndRow() {
        tap(row(0));
        menu(R.id.share);
        assertEquals("Listening to Tone A", sharedText());
        rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", sharedText());
    }

    @Test
    public void trackInfoShowsTheBundledTrackTags() throws Exception {
        rowMenu(0, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            ServiceHost.idle();
        }
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Tag Artist", text(info, R.id.artist_text));
        assertEquals("Tag Album", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals("A plain 494 Hz tone", text(info, R.id.description_text));
    }

    @Test
    public void ringtoneIsSetThroughTheSettingsAndStoragePermissionSteps() {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        rowMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStorage(1, PackageManager.PERMISSION_GRANTED);
        assertTrue(isSet(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsAreSetWithStorageGranted() {
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        answerStorage(2, PackageManager.PERMISSION_GRANTED);
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        assertTrue(isSet(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(isSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        answerStorage(3, PackageManager.PERMISSION_DENIED);
        assertFalse(isSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingStorageShowsItsToast() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(page.getApplication()).grantPermissions(STORAGE);
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(page.getString(R.string.unable_to_set_no_external_storage, page.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(isSet(RingtoneManager.TYPE_ALARM));
    }
}

package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio339988Test {
    private PageDriver<Audio339988> d;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        d = new PageDriver<>(Audio339988.class);
        service = ServiceHost.service(AudioService.class);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheBundledTracks() {
        assertEquals(3, ((RecyclerView) d.page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) d.row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A plain 392 Hz tone", ((TextView) d.row(1).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void rowTapPlaysTrack() throws Exception {
        try (AssetFileDescriptor afd = d.page.getAssets().openFd("Audio339988/tone_b.ogg")) {
            ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength())).setPreparationDelay(100);
        }
        d.tapRow(1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals("Tone B", d.text(R.id.track_title));
        idleFor(100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("0:04", d.text(R.id.time_total));
        assertEquals(View.VISIBLE, d.page.findViewById(R.id.pause).getVisibility());
    }

    /** The current time stays shown while playing and blinks while paused. */
    @Test
    public void pauseButtonPauses() {
        d.tapRow(1);
        View time = d.page.findViewById(R.id.time_current);
        idleFor(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        d.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, d.page.findViewById(R.id.play).getVisibility());
        int shown = time.getVisibility();
        idleFor(500);
        assertNotEquals(shown, time.getVisibility());
    }

    @Test
    public void stopMenuStops() {
        d.tapRow(1);
        d.menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", d.text(R.id.track_title));
        assertEquals(View.VISIBLE, d.page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousButtonPlaysPreviousTrack() {
        d.tapRow(1);
        d.click(R.id.prev);
        assertEquals("Tone A", d.text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextButtonPlaysNextTrack() {
        d.tapRow(1);
        d.click(R.id.next);
        assertEquals("Tone C", d.text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekBarDragSeeks() {
        d.tapRow(1);
        SeekBar seekBar = d.page.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ServiceHost.idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", d.text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuAreRemembered() throws Exception {
        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        d.restart();
        assertTrue(d.checked(R.id.shuffle_mode_on));
        d.menu(R.id.shuffle_mode_off);
        d.restart();
        assertTrue(d.checked(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatButtonAndMenuAreRemembered() throws Exception {
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        d.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        d.restart();
        assertTrue(d.checked(R.id.repeat_mode_all));
    }

    @Test
    public void shareMenuAndRowShareTheTrack() {
        d.tapRow(1);
        d.menu(R.id.share);
        Intent share = shadowOf(d.page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
        d.contextMenu(2, Audio339988.SHARE_GROUP);
        assertEquals("Listening to Tone C", shadowOf(d.page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheBundledTracksTags() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        d.contextMenu(0, Audio339988.TRACK_INFO_GROUP);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ServiceHost.deliver();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Tag Artist", text(info, R.id.artist_text));
        assertEquals("Tag Album", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals("A plain 349 Hz tone", text(info, R.id.description_text));
    }

    @Test
    public void ringtoneIsSetThroughWriteSettingsAndStoragePermission() {
        PageDriver.mediaStore();
        d.allowWriteSettings(false);
        d.contextMenu(0, Audio339988.RINGTONE_GROUP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        Intent settings = shadowOf(d.page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        d.allowWriteSettings(true);
        shadowOf(d.page).receiveResult(settings, Activity.RESULT_OK, null);
        d.answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.page, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsAreSet() {
        PageDriver.mediaStore();
        shadowOf(d.page.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.contextMenu(1, Audio339988.NOTIFICATION_GROUP);
        ServiceHost.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.page, RingtoneManager.TYPE_NOTIFICATION));
        d.contextMenu(2, Audio339988.ALARM_GROUP);
        ServiceHost.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.page, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.page, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        PageDriver.mediaStore();
        d.contextMenu(2, Audio339988.ALARM_GROUP);
        d.answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(d.page.getApplication()).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.page, RingtoneManager.TYPE_ALARM));
    }

    /** Opened while its manager still loads the playlist, the page has none to step back in. */
    @Test
    public void previousWithoutPlaylistShowsToast() throws Exception {
        d.page.getSharedPreferences("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        d.restart();
        d.click(R.id.prev);
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    }
}

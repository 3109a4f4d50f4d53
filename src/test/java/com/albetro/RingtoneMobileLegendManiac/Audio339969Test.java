package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The two pages written new, Audio339969 and Audio340007, each opened as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio339969Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][] {{Audio339969.class}, {Audio340007.class}});
    }

    private final Class<? extends AndromoActivity> type;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity page;

    public Audio339969Test(Class<? extends AndromoActivity> type) {
        this.type = type;
    }

    @Before
    public void open() throws Exception {
        controller = ServiceHost.openPage(type);
        page = controller.get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        return ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(View view) {
        view.performClick();
        ServiceHost.deliver();
    }

    /** Picks an item of a row's context menu: the group is the action, the item id the row. */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        page.onContextItemSelected(item);
    }

    private static AudioService audio() {
        return ServiceHost.service(AudioService.class);
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Tone B", text(row(1), R.id.row_title));
        assertEquals(page.getPackageManager().resolveActivity(new Intent(page, type), 0)
                .loadLabel(page.getPackageManager()), page.getTitle());
    }

    @Test
    public void rowTapPlaysThenPauseAndNext() {
        tap(row(1));
        assertTrue(audio().isPlaying());
        assertEquals("Tone B", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:04", text(page.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        tap(page.findViewById(R.id.pause));
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        tap(page.findViewById(R.id.next));
        assertEquals("Tone C", audio().getTitle());
        assertEquals("Tone C", text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossARestart() throws Exception {
        tap(page.findViewById(R.id.indicator_shuffle));
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(page.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        controller.pause().stop().destroy();
        open();
        Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        tap(row(1));
        shadowOf(page).clickMenuItem(R.id.share);
        Intent shared = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone B", shared.getStringExtra(Intent.EXTRA_TEXT));

        select(4, 2);
        ServiceHost.deliver();
        assertEquals("Listening to Tone C", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        select(6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(10);
            ServiceHost.idle();
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Tag Artist", text(info, R.id.artist_text));
        assertEquals("Tag Album", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals(text(row(0), R.id.row_description), text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Write-settings screen first, then the storage permission: refused sets nothing, held sets it. */
    @Test
    public void setsARowAsNotificationSound() {
        SetRingtoneServiceTest.Media media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) page.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                page.getPackageName(), AppOpsManager.MODE_ERRORED);

        select(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                page.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        page.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        ServiceHost.deliver();
        assertTrue(media.rows.isEmpty());

        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, 1);
        ServiceHost.deliver();
        assertEquals("Tone B", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_NOTIFICATION));
    }
}

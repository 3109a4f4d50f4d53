package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The jobs of the page Audio340009, opened as the launcher opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio340009Test {
    private static final String P = "com.example.RingtoneMobileLegendManiac.";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Stands for the system's MediaStore: takes the sounds SetRingtoneService registers. */
    public static class Sounds extends ContentProvider {
        private int rows;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private ActivityController<Audio340009> controller;
    private Audio340009 page;
    private AudioService service;

    @Before
    public void openPage() throws Exception {
        controller = ServiceHost.openPage(Audio340009.class);
        page = controller.get();
        service = ServiceHost.service(AudioService.class);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private View row(int index) {
        return ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(View view) {
        view.performClick();
        ServiceHost.deliver();
    }

    private void tap(int id) {
        tap(page.findViewById(id));
    }

    private void menu(int id) {
        shadowOf(page).clickMenuItem(id);
        ServiceHost.deliver();
    }

    /** Long-presses a row and picks the context menu item with that title; nothing runs after it yet. */
    private void rowMenu(int index, int title) {
        row(index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(page.getString(title))) {
                shadowOf(items).performItemClick(i);
            }
        }
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private String sharedText() {
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTheTracksAndPlaysATappedRow() {
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        tap(row(1));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(page.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pausesStepsBackAndForthAndStopsFromTheMenu() {
        tap(row(0));
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        tap(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(row(0));
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        ServiceHost.idle();
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        tap(R.id.indicator_shuffle);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);

        controller.pause().stop().destroy();
        openPage();
        Menu options = shadowOf(page).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndATrackFromItsRow() {
        tap(row(0));
        menu(R.id.share);
        assertEquals("Listening to Tone A", sharedText());

        rowMenu(2, R.string.audio_context_menu_share);
        ServiceHost.idle();
        assertEquals("Listening to Tone C", sharedText());
    }

    @Test
    public void showsTrackInfoOfABundledTrack() throws Exception {
        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(10);
            ServiceHost.idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String[] shown = {"Tone A", "Tag Artist", "Tag Album", "2018", "A plain 880 Hz tone"};
        int[] views = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], ((TextView) info.findViewById(views[i])).getText().toString());
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Sounds.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = page.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), page.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        // Ringtone: the write-settings screen first, then the storage permission.
        rowMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), page.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
        page.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        ServiceHost.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE));

        // Alarm: the storage permission refused sets nothing.
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        ServiceHost.idle();
        page.onRequestPermissionsResult(3, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        ServiceHost.deliver();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_ALARM));

        // Notification: with the permission held it is set at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        rowMenu(2, R.string.audio_context_menu_notification_sound);
        ServiceHost.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRowThatIsNotThereShowsItsToast() {
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        page.onContextItemSelected(share);
        assertEquals(page.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}

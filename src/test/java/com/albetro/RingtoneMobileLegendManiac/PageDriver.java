package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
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

/**
 * The audio page tests' shared setup (a JUnit rule): opens the page through ServiceHost with
 * storage mounted and a MediaStore to take the sounds, and uses it as its user does.
 */
final class PageDriver<A extends Activity> extends ExternalResource {
    private static final String P = "com.example.RingtoneMobileLegendManiac.";
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Class<A> type;
    ActivityController<A> controller;
    A page;
    /** The MediaStore stand-in the sounds are registered with. */
    SetRingtoneServiceTest.Media media;

    PageDriver(Class<A> type) {
        this.type = type;
    }

    @Override
    protected void before() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, MediaStore.AUTHORITY);
        controller = ServiceHost.openPage(type);
        page = controller.get();
    }

    @Override
    protected void after() {
        DataSource.reset();
    }

    /** Closes the page and opens it anew. */
    void restart() throws Exception {
        controller.pause().stop().destroy();
        before();
    }

    AudioService service() {
        return ServiceHost.service(AudioService.class);
    }

    View view(int id) {
        return page.findViewById(id);
    }

    View row(int index) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    void tap(View view) {
        view.performClick();
        ServiceHost.deliver();
    }

    void tap(int id) {
        tap(view(id));
    }

    void menu(int id) {
        shadowOf(page).clickMenuItem(id);
        ServiceHost.deliver();
    }

    /** Long-presses a row and picks the context menu item with that title; nothing runs after it yet. */
    void rowMenu(int index, int title) {
        row(index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(page.getString(title))) {
                shadowOf(items).performItemClick(i);
            }
        }
    }

    /** Picks a row's context menu item as the page made it: the group is the action, the item id the row. */
    void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        page.onContextItemSelected(item);
        ServiceHost.deliver();
    }

    /** Asks a row's track info: checks the progress shown meanwhile, waits for the info and returns it. */
    Dialog trackInfo(int index) throws InterruptedException {
        rowMenu(index, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(10);
            ServiceHost.idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info != progress && info.isShowing());
        return info;
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the next share the page started. */
    String sharedText() {
        Intent send = shadowOf(page).getNextStartedActivity();
        return Intent.ACTION_SEND.equals(send.getAction()) ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    /** The playback states AudioService has reported so far. */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /** Grants (MODE_ALLOWED) or refuses (MODE_ERRORED) the app the writing of system settings. */
    void writeSettings(int mode) {
        shadowOf(page.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), page.getPackageName(), mode);
    }

    /** Passes the page's write-settings dialog and the settings screen it opens, allowing the writing there. */
    void allowWriteSettings() {
        tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + page.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** Answers the page's last request, which must be for storage, and returns its request code. */
    int answerStorage(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(STORAGE[0], request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(page.getApplication()).grantPermissions(STORAGE);
        }
        page.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {result});
        ServiceHost.deliver();
        return request.requestCode;
    }

    /** Whether a default sound of that type (RingtoneManager.TYPE_*) is set. */
    boolean isSet(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(page, type) != null;
    }
}

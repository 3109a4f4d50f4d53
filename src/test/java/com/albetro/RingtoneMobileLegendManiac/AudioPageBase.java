package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared setup of the audio pages' job tests: opens the page as the launcher does, on a device
 * with storage and a MediaStore, and drives it as a user does (rows, buttons, menus).
 */
abstract class AudioPageBase<A extends Activity> {
    static final String P = "com.example.RingtoneMobileLegendManiac.";
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Class<A> type;
    ActivityController<A> controller;
    A page;
    AudioService service;

    AudioPageBase(Class<A> type) {
        this.type = type;
    }

    @Before
    public void openPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, MediaStore.AUTHORITY);
        controller = ServiceHost.openPage(type);
        page = controller.get();
        service = ServiceHost.service(AudioService.class);
    }

    @After
    public void resetMedia() {
        DataSource.reset();
    }

    View row(int position) {
        RecyclerView list = page.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    void tap(View view) {
        view.performClick();
        ServiceHost.deliver();
    }

    void tap(int id) {
        tap(page.findViewById(id));
    }

    void menu(int id) {
        shadowOf(page).clickMenuItem(id);
        ServiceHost.deliver();
    }

    /** Long-presses a row and picks the entry with that label from its context menu. */
    void rowMenu(int position, int label) {
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(page.getString(label))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        ServiceHost.deliver();
    }

    String text(int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The playback states AudioService has broadcast so far. */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(page.getApplication()).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    String sharedText() {
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Answers the storage permission request the page made with that request code. */
    void answerStorage(int requestCode, int result) {
        assertEquals(requestCode, shadowOf(page).getLastRequestedPermission().requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(page.getApplication()).grantPermissions(STORAGE);
        }
        page.onRequestPermissionsResult(requestCode, STORAGE, new int[] {result});
        ServiceHost.deliver();
    }

    /** AppOpsManager.MODE_ERRORED takes the write-settings permission away, MODE_ALLOWED gives it. */
    void setWriteSettings(int mode) {
        shadowOf(page.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), page.getPackageName(), mode);
    }

    boolean isSet(int ringtoneType) {
        return RingtoneManager.getActualDefaultRingtoneUri(page, ringtoneType) != null;
    }
}

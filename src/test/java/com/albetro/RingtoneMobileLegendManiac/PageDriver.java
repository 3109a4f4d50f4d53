package com.albetro.RingtoneMobileLegendManiac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    private final Class<A> type;
    ActivityController<A> controller;
    A page;

    PageDriver(Class<A> type) {
        this.type = type;
    }

    @Override
    protected void before() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, MediaStore.AUTHORITY);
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

    View view(int id) {
        return page.findViewById(id);
    }

    View row(int index) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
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
}

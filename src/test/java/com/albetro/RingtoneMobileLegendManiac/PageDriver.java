package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;

/**
 * Drives an audio page (opened by ServiceHost) as its user and the system do, for the page tests:
 * taps, menus, a row's long-press menu, restarts and the permission steps.
 */
final class PageDriver<A extends Activity> {
    private final Class<A> type;
    private ActivityController<A> controller;
    A page;

    PageDriver(Class<A> type) throws IOException {
        this.type = type;
        open();
    }

    private void open() throws IOException {
        controller = ServiceHost.openPage(type);
        page = controller.get();
    }

    /** Closes the page and opens it anew, as after leaving it and coming back. */
    void restart() throws IOException {
        controller.pause().stop().destroy();
        open();
    }

    String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    View row(int position) {
        return ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) {
        page.findViewById(id).performClick();
        ServiceHost.deliver();
    }

    void tapRow(int position) {
        row(position).performClick();
        ServiceHost.deliver();
    }

    void menu(int id) {
        shadowOf(page).clickMenuItem(id);
        ServiceHost.deliver();
    }

    /** Whether the toolbar's menu shows the item checked. */
    boolean checked(int id) {
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    /** Long-presses a row and picks the entry of the given group from the menu the page fills. */
    void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) page.onContextItemSelected(menu.getItem(i));
        }
    }

    /** A device whose storage takes a copied track, with the system's sound store. */
    static void mediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, MediaStore.AUTHORITY);
    }

    /** What the system's "modify system settings" switch says for this app. */
    void allowWriteSettings(boolean allowed) {
        shadowOf(page.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), page.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the storage permission prompt the page opened. */
    void answerStoragePermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        ServiceHost.deliver();
    }
}

/*
 * Runs one set of page checks against two activity classes, Audio339969 and Audio340007, with
 * ParameterizedRobolectricTestRunner; there is one run per class. A PageDriver rule gives access
 * to the page, its views, rows, menus and playback service, and can restart the page. Each test is
 * therefore a series of user actions followed by checks on the views and the service state. The
 * checks cover the list, play, pause and next, shuffle and repeat surviving a restart, sharing,
 * the track-info dialog, and setting a notification sound through the permission steps.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The two pages written new, Audio339969 and Audio340007, each opened as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio339969Test {
    /**
     * "{0}" names each run after its page class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][] {{Audio339969.class}, {Audio340007.class}});
    }

    /**
     * JUnit makes a new test instance for each test, so each test gets its own driver for the
     * class of its run.
     */
    @Rule
    public final PageDriver<? extends AndromoActivity> p;

    public Audio339969Test(Class<? extends AndromoActivity> type) {
        p = new PageDriver<>(type);
    }

    @Test
    public void listShowsTheTracks() {
        // getChildCount counts only rows that have been laid out, so this passes only while all
        // three tracks fit on screen.
        assertEquals(3, ((RecyclerView) p.view(R.id.recycler)).getChildCount());
        assertEquals("Tone B", PageDriver.text(p.row(1), R.id.row_title));
        // The title must match the label the package manager resolves for an intent to this page's
        // class, that is, its manifest label.
        assertEquals(p.page.getPackageManager().resolveActivity(new Intent(p.page, p.page.getClass()), 0)
                .loadLabel(p.page.getPackageManager()), p.page.getTitle());
    }

    @Test
    public void rowTapPlaysThenPauseAndNext() {
        p.tap(p.row(1));
        assertTrue(p.service().isPlaying());
        assertEquals("Tone B", p.text(R.id.track_title));
        // TimeFormatter rounds down to whole seconds, so "0:04" means Tone B lasts from 4000 to
        // 4999 ms.
        assertEquals("0:04", p.text(R.id.time_total));
        assertEquals(View.VISIBLE, p.view(R.id.pause).getVisibility());

        p.tap(R.id.pause);
        assertTrue(p.service().isPaused());
        assertEquals(View.VISIBLE, p.view(R.id.play).getVisibility());

        p.tap(R.id.next);
        assertEquals("Tone C", p.service().getTitle());
        assertEquals("Tone C", p.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossARestart() throws Exception {
        // The first tap on each indicator turns shuffle on, confirmed by a toast, and moves repeat
        // to ONE_TRACK.
        p.tap(R.id.indicator_shuffle);
        assertEquals(p.page.getString(R.string.audio_shuffle_is_on), p.toast());
        p.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.service().getRepeatMode());

        p.restart();
        // After the restart, the checked submenu items show the saved modes, so both settings must
        // be stored outside the activity instance.
        Menu menu = ((Toolbar) p.view(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

        p.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.service().getRepeatMode());
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        p.tap(p.row(1));
        p.menu(R.id.share);
        assertEquals("Listening to Tone B", p.sharedText());

        // Sharing from a row uses that row's track, Tone C at index 2, even though Tone B is still
        // playing.
        p.rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", p.sharedText());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        View info = p.trackInfo(0).getWindow().getDecorView();
        assertEquals("Tone A", PageDriver.text(info, R.id.title_text));
        assertEquals("Tag Artist", PageDriver.text(info, R.id.artist_text));
        assertEquals("Tag Album", PageDriver.text(info, R.id.album_text));
        assertEquals("2018", PageDriver.text(info, R.id.year_text));
        assertEquals(PageDriver.text(p.row(0), R.id.row_description), PageDriver.text(info, R.id.description_text));
        // The shoutcast line is GONE for a track bundled with the app.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Write-settings screen first, then the storage permission: refused sets nothing, held sets it. */
    @Test
    public void setsARowAsNotificationSound() {
        // With the write-settings operation refused, the row action stops at the settings step;
        // allowWriteSettings then lets it go on to the storage request.
        p.writeSettings(AppOpsManager.MODE_ERRORED);
        p.rowMenu(1, R.string.audio_context_menu_notification_sound);
        p.allowWriteSettings();
        assertEquals(2, p.answerStorage(PackageManager.PERMISSION_DENIED));
        // A denied storage answer must leave the media fake with no inserted rows.
        assertTrue(p.media.rows.isEmpty());

        shadowOf(p.page.getApplication()).grantPermissions(PageDriver.STORAGE);
        p.rowMenu(1, R.string.audio_context_menu_notification_sound);
        // Storage is already granted, so no prompt appears, and the inserted row is checked only
        // after deliver() has been called.
        ServiceHost.deliver();
        assertEquals("Tone B", p.media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(p.media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertTrue(p.isSet(RingtoneManager.TYPE_NOTIFICATION));
    }
}

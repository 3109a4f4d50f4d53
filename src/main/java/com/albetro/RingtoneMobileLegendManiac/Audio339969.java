/*
 * Runs one audio playlist page: a RecyclerView of tracks above a control panel (play, pause,
 * previous, next, shuffle, repeat, seek bar, times, title) that drives a bound AudioService
 * through start-service intents and mirrors its broadcasts. The playlist is either built at once
 * from four resource arrays or, when expandable, loaded or expanded by
 * Audio339969_PlaylistManager, which hands it over through a static current-playlist slot and
 * reports each outcome by broadcast. Long-press items set a track as ringtone, notification or
 * alarm sound through SetRingtoneService after write-settings and storage permission steps, share
 * it, manage its cached copy, or show its details in a dialog that background tasks fill. onStart
 * binds and registers the receivers and onStop undoes both; shuffle and repeat modes persist in
 * named preferences, the list row and playback state in the activity's own preferences.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the panel buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu
 * with a row position, which doubles as the context menu item id.
 */
public class Audio339969 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog calls (showDialog, onCreateDialog, onPrepareDialog,
     * removeDialog): the track info dialog itself, and the progress dialog shown while that info
     * is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean shouldAutoStart = true;
    /**
     * ParentChecker keeps no state of its own, so one static instance serves every instance of
     * this page.
     */
    private static AndromoActivity.ParentChecker parentNavHelper =
            new AndromoActivity.ParentChecker();

    /**
     * Created on first use by showToast and re-texted for each later message, so a quick run of
     * shuffle or repeat taps reuses one toast.
     */
    private Toast toast = null;

    /**
     * Tints for active and inactive controls; applyThemeColors replaces both from the toolbar
     * theme palette or from the swatch colour handed to onToolbarSwatchReady.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Background colour of the music control panel, taken from the toolbar when its background is
     * a plain colour.
     */
    private int toolbarColor;
    /**
     * audioService is set in audioConnection's connect callback; serviceBound says the binding is
     * live, and serviceBindRequested blocks a second bindService while one is already pending (set
     * in onStart and playTrackAt, cleared in onStop).
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set by cacheConnection when the cache service connects; while it is null the download and
     * delete context items fall back to start-service intents, and the progress reset and cancel
     * items do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Last text put in the track title view; saved with the instance state, and compared with the
     * no_track string to decide whether a Stopped state blanks the title.
     */
    private String statusText;
    /**
     * Switches for the context-menu entries and the share action; onCreateContextMenu checks them
     * when adding items and onContextItemSelected checks them again when one is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by blinkTimer on each tick, so the current-time text alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkOn = false;
    private CacheSyncTask cacheTask;
    /**
     * Built with the activity, so its runnables run on the main thread; showTrackInfo and the
     * info-dialog paths post view work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * A set-as-sound request waiting on the settings screen or a permission prompt: the type (1
     * ringtone, 2 notification, 3 alarm, the same numbers as the context-menu groups) and the
     * playlist row. -1 in either means nothing is pending, and every path that ends a request
     * resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerSource playerSource = PlayerSource.STREAM;

    /**
     * Set up in onCreate; the layout manager is also what savePlaybackPosition and refreshAdapter
     * use to store and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action's menu item, or null before the options menu exists or when refresh is
     * not offered; showRefreshAction and hideRefreshAction act on it directly once it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Set when refresh progress was asked for before the menu item existed, so onCreateOptionsMenu
     * can show it later; it is also saved in the instance state so the progress survives a
     * rotation.
     */
    private boolean progressRunning;

    /**
     * View references found lazily with findViewById; titleView and seekBar are dropped in onStop,
     * and titleView also in playTrackAt, so they are looked up again afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Resource id of the app title used in share texts, looked up once through TitleHelper in
     * onCreate; -1 until then.
     */
    int appNameResId = -1;

    /**
     * Whether the options menu keeps the refresh item; it is set true only for an expandable
     * playlist, in onCreate or from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * State of the track info dialog, kept in fields and saved in the instance state so the dialog
     * can be rebuilt with the same texts and scroll offset after a configuration change.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it to start the lookup, it is saved
     * under GettingTrackInfo, and showTrackInfo, a cancel of the progress dialog or onDestroy
     * clear it.
     */
    AudioItem pendingItem;

    // Async task for getting track info
    LoaderTask trackLoadTask;

    /**
     * URL of a live stream whose HTML is not fetched again; isNewHtml compares against it.
     * volatile so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes from the playlist manager by expansion; decides whether onRestart
     * refreshes and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * The page's playlist; it may be replaced by the service's own copy when the two match
     * (audioConnection) or by the manager's copy on load and expand broadcasts, so other code
     * should not keep an older reference.
     */
    private Playlist playlist;

    private AudioCacheStore cacheStore;

    /**
     * Each receiver is registered in onStart only while its field is null and set back to null
     * after unregistering in onStop, so each one is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Read in refreshAdapter and in audioConnection, where a true value starts track 0 and is then
     * cleared; onCreate sets it false.
     */
    private boolean awaitingPlaylistSync;

    private int lastRotation = -1;

    /**
     * Called when a track info lookup ends. It forgets the task and the pending item at once, then
     * posts the dialog work to the main thread: the progress dialog is removed and the info dialog
     * shown. Without stream metadata only the item title and description fill the dialog; with
     * metadata the song title goes under the item title and the stream's status lines fill the
     * shoutcast section.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        forgetTrackLoadTask();
        forgetPendingItem();
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;

                    // The empty value from StreamMetadata.empty() is compared by reference, so
                    // that exact object counts the same as no metadata.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        // Platform line separator; for item title "Radio" and song title "Song"
                        // the dialog title reads "Radio", a blank line, then "Song". An empty song
                        // title leaves just the item title.
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Five lines follow: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // own formatted string resource.
                        sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastText = sb.toString();
                    }

                    trackInfoShoutcast = shoutcastText;
                    // This path has no tag data, so artist, album and year are emptied, and
                    // onPrepareDialog hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly built dialog starts at the top; only a dialog restored from the
                    // instance state reuses a saved offset.
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps the track info pieces take: end the lookup (forget the running task), forget the
    // pending item, and start each newly built info dialog scrolled to the top.
    void forgetTrackLoadTask() {
        trackLoadTask = null;
    }

    void forgetPendingItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The playlist must be in the manager's static slot before startService, since the SAVE intent
     * carries only the file name and the manager takes the playlist from that slot when it handles
     * the intent.
     */
    private void savePlaylist() {
        // Hand the current playlist to the playlist manager service to be saved
        Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.action.SAVE",
                null, this, Audio339969_PlaylistManager.class);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME",
                "Audio339969_playlist.json");
        Audio339969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the playlist to the list: the first call builds the PlaylistAdapter with this page as
     * both listeners, later calls swap the playlist into the existing adapter. It then scrolls to
     * the row that savePlaybackPosition stored (0 if none), and when a resync is pending it may
     * restart playback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Create or update the adapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio339969);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackPosition into the same activity-private
            // preferences, which are separate from the named ones getPrefs returns.
            final int index = prefs.getInt("listIndex", 0);

            // Go to requested row
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If we had reloaded the playlist, we might need to resync with the service
        if (awaitingPlaylistSync && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            // Restarts from track 0 when the service is stopped, or paused on a different
            // playlist; a pause on this same playlist is left alone so it can resume where it was.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                // Play from the beginning
                playTrackAt(0);
            }

            awaitingPlaylistSync = false;
        }
    }

    /**
     * Reads PLAYLIST_MODE from the named preferences with SEQUENTIAL as default, so while getPrefs
     * returns preferences the result is never null and the later fallbacks to the playlist, the
     * service and SEQUENTIAL are only reached without them. valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Same steps as getSavedShuffleMode for REPEAT_MODE, with OFF as the default; the panel
     * button, the menu and the playlist receivers all read the mode through here rather than from
     * the playlist.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Named preferences for the shuffle and repeat modes; the list position and playback state
     * live in getPreferences(MODE_PRIVATE) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.albetro.RingtoneMobileLegendManiac.AudioActivity", MODE_PRIVATE);
    }

    // Save the list position and playlist state
    private void savePlaybackPosition() {
        // The first fully visible row is stored, or 0 when none is fully visible
        // (findFirstCompletelyVisibleItemPosition gives -1, for example for an empty list). commit
        // writes synchronously, so the values are stored before onPause returns.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a connected service whose playlist isSameAs this page's; the receivers and
     * controls use it to ignore or redirect events that belong to a playlist started from another
     * page.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no run-time write-settings check, so true is returned; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * A device with no telephony (PHONE_TYPE_NONE) gives false; a missing TelephonyManager counts
     * as available. The result hides the ringtone context item and makes setAsSound refuse
     * ringtones.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;

        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phoneMgr != null) {
            available = phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return available;
    }

    /**
     * True only when the cache service is connected, uri is non-empty, and a file exists at the
     * path the service maps that uri to.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Keeps the request in the pending fields and asks the user to open the system write-settings
     * screen for this app. OK starts that screen with request code 50, which onActivityResult
     * handles by resuming the request through requestSoundPermissionAndApply; Cancel or a
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsAndApply(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app
                                // instead of the general list.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            // showConfirmDialog passes one listener to both buttons, so Cancel
                            // arrives in this switch and is told apart by its button id.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Applies a set-as-sound request once storage write permission is held. If it is already
     * granted, setAsSound runs at once and the pending fields are cleared; otherwise a rationale
     * dialog comes first when the platform asks for one, and the permission request uses the type
     * (1-3) as its request code so onRequestPermissionsResult knows which sound to set.
     */
    private void requestSoundPermissionAndApply(final int ringtoneType, final int trackIndex) {
        boolean allowed = false;
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds ringtoneType here, so
                                        // this request code matches the one used on the direct
                                        // path below.
                                        ActivityCompat.requestPermissions(Audio339969.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The request code is the ringtone type; the result comes back in
                // onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            allowed = true;
        }

        // allowed stays false while a prompt is up, so the pending fields stay set for
        // onRequestPermissionsResult. A type outside 1-3 sets nothing but still clears them.
        if (allowed) {
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid row, a non-live
     * source, and for ringtones a telephony device; the first failing check shows its toast.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager type
     * as extras, and its result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, final int soundType) {
        AudioItem audioItem = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (audioItem.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable()
                        && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Tell the service to set the sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for the toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * The view is looked up once and cached; without a time_current view in the layout the call
     * quietly does nothing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Flashes the current time while paused by flipping its visibility on each tick. It is started
     * on Paused, both from the receiver and when the service connects, and stopped with the text
     * left visible on Preparing, Playing and Stopped.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE
                        : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Exactly one of play and pause is shown: pause only while the service plays this page's
     * playlist, so a service playing another page's playlist still shows play here even when
     * isPlaying is true.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Make sure it's our current playlist
        boolean ourPlaylist = isPlaying && isPlayingCurrentPlaylist();

        // Control play/pause button visibility
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(ourPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(ourPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the seek bar and the time once a second while the service plays, rescheduling itself
     * on the seek bar, and stops rescheduling as soon as isPlaying is false. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect it takes the service from the binder's serviceReference, refreshes the seek bar
     * and the blinker, then reconciles playlists. If the service holds a non-empty playlist that
     * isSameAs the page's, the page adopts the service's object so both share one copy; if the
     * service has none or an empty one, it gets the page's. A non-empty, different playlist in the
     * service is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Set various UI elements
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Make sure playlist is synced up with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the service's copy of the playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reflect our changes in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                if (awaitingPlaylistSync) {
                    playTrackAt(0);
                    awaitingPlaylistSync = false;
                }
            }

            // The icons follow the saved preferences rather than the modes the service reports.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Points the connected cache service at this page's own cache file as soon as it connects,
     * before any download or progress call from this page.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get a reference to the service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("Audio339969_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The store reference is dropped together with the service it depends on.
            cacheStore = null;
        }
    };

    /**
     * Re-finds the seek bar and syncs it with the service: it is disabled unless the service plays
     * this page's playlist; otherwise max becomes the track duration, progress and both times are
     * copied, the once-a-second updater starts while playing, and a drag listener is attached. The
     * title is only taken from the service when titleView has been dropped, as after playTrackAt
     * or onStop.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the calls made by setProgress here and by the
                        // updater, so only drags seek. Dragging to 30000 calls seekTo(30000) when
                        // the service plays this playlist; the time label follows the drag either
                        // way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no op
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ALL_TRACKS the same icon in activeColor,
     * and ONE_TRACK the repeat-one icon in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeat) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode in four places so they agree: the service, the page's playlist, the
     * icon, and REPEAT_MODE in the named preferences, which getSavedRepeatMode reads back. Menu
     * selections pass a null message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        // Toast feedback
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the page's playlist and the service's, reshuffling each when shuffle
     * turns on; switching to SEQUENTIAL reshuffles nothing. The mode is then saved as
     * PLAYLIST_MODE, which getSavedShuffleMode and the next button tap read.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            // If shuffling now, generate a random order
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Pass shuffle change to the service's playlist
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // Shuffle the service's playlist unless it shares our order
            if (shuffle == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.sameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        // Toast feedback
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; a single toast is made on first use and its text
     * replaced for every later message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * okListener receives both OK and Cancel, so callers switch on the button id; cancelListener
     * covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * activeColor comes from color, or for -1 from the foreground colour of the toolbar_theme
     * palette, keeping the previous value when no palette resolves. Play, pause, previous, next,
     * title and both times take activeColor; shuffle and repeat start in inactiveColor until their
     * update methods recolour them.
     */
    private void applyThemeColors(int color) {
        // -1 means take the colors from the toolbar theme
        if (color == -1) {
            int themePalette = ThemeUtils.getResourceFromAttr(this, R.attr.toolbar_theme);
            if (themePalette != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getPalette(this, themePalette));
            }
        } else {
            // A color value was supplied for the controls
            activeColor = color;
        }
        // Fallback when no palette resolves, so inactive indicators then look the same as active
        // ones; with a palette, the muted form of activeColor replaces it.
        inactiveColor = activeColor;
        int themePalette = ThemeUtils.getResourceFromAttr(this, R.attr.toolbar_theme);
        if (themePalette != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getPalette(this, themePalette), activeColor);
        }

        // Set color for play/pause button
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Called by the base onPostCreate once views exist: the control panel takes the toolbar
     * background when it is known, and a text colour of -1 makes applyThemeColors fall back to the
     * theme palette.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Color the music panel to match the toolbar
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Expands the refresh item's action view to show progress; before onCreateOptionsMenu has
     * found the item only the flag is set, and onCreateOptionsMenu calls back here once the item
     * exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null) {
            // Show it once the menu is created
            progressRunning = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    /**
     * Collapses the item if it exists and always clears the deferred flag, so a hide arriving
     * before the menu exists also cancels a pending show.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A base
     * playlist with this page's id, saved modes and class name goes into the static slot first;
     * the EXPAND intent then names the four arrays and the JSON file and asks for a save
     * afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio339969_PlaylistManager.class);

        // Base playlist for the expander service
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same playlist id that onCreate gives the playlist it builds from resources.
        expander.playlistId = "Audio339969/playlist_817997_633959_339969";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio339969_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resources for files, titles, descriptions and track types
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio339969_track_files);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio339969_track_titles);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio339969_track_descriptions);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio339969_track_types);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME",
                "Audio339969_playlist.json");
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * SHUFFLE takes activeColor and SEQUENTIAL inactiveColor, so the indicator shows whether
     * shuffle is on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                color = activeColor;
            } else {
                color = inactiveColor;
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called with pl already stored in playlist. A null service playlist gets pl directly.
     * Otherwise, when the service's playlist is not isEqualTo the page's but isSameAs pl, the
     * service's place is carried over: its current index is kept while that row still holds the
     * service's current item, else the item is looked up in pl with indexOf and then indexOfUri.
     * If the service's playlist is neither, nothing changes. Example: the service's row 2 no
     * longer holds its current item X and X sits at row 4 of pl, so pl's current index becomes 4.
     */
    private void assignPlaylistToService(Playlist pl) {
        // Change playlist in the service
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(pl)) {
                        return;
                    }
                    // Keep the current track by looking up its new position
                    int ix = servicePlaylist.currentIndex();
                    if (ix == -1 || !AudioItem.areSame(servicePlaylist.getItem(ix),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            ix = pl.indexOf(current);
                            if (ix == -1) {
                                ix = pl.indexOfUri(current.uri);
                            }
                        } else {
                            ix = -1;
                        }
                    }

                    if (pl.isValidIndex(ix)) {
                        pl.setCurrentIndex(ix);
                    }
                }

                pl.playbackState = audioService.getState();
            }

            audioService.setPlaylist(pl);
            audioService.playerType = 0;
        }
    }

    /**
     * Moves the playlist to track, gives the whole playlist to the service and sends its play
     * action with the index as TRACK_INDEX. The started service is also bound with the same intent
     * when no binding exists, and audioConnection then syncs the view; otherwise the seek bar is
     * refreshed at once. Without an adapter item at track or a connected service only the index
     * moves.
     */
    private void playTrackAt(int track) {
        // If we have a playlist, move to requested row
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Start new track
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // Now tell it to play the selected track
            Intent intent = new Intent(audioService.playAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.TRACK_INDEX", track);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar set the title from the service
            // for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update other info from the service
            updateSeekBar();
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Gives "audio_event", the lower-cased page type followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts on the page. STATE_CHANGED sets buttons, seek bar, time and
     * blinker for the new state and then redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore service events if the service isn't playing our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.RingtoneMobileLegendManiac.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.STATE");
                intent.getIntExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // The pause button shows already, with the seek bar and time reset and the
                    // time steady, while the track loads.
                    case Preparing:
                        // Show loading message
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Blanks the title after a stop unless it already shows the no_track text,
                        // so that placeholder stays.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.RingtoneMobileLegendManiac.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.example.RingtoneMobileLegendManiac.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.example.RingtoneMobileLegendManiac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder; non-empty text is
                // blanked while the service is stopped and the title is not already the
                // placeholder, the same rule as the Stopped case above.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.example.RingtoneMobileLegendManiac.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.example.RingtoneMobileLegendManiac.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A missing message leaves the current title in place.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the set-ringtone service's success and error broadcasts; both are accepted
     * with no change to the page.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.example.RingtoneMobileLegendManiac.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, reapply the saved repeat and
     * shuffle modes over it, hand it to the service and rebind the adapter and icons. LOADED also
     * saves the playlist back and resyncs the seek bar and blinker, while EXPANDED hides the
     * refresh progress. NOT_LOADED starts an expansion, and ERROR hides the progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Give the new playlist to the service only if it has none or is playing ours
                boolean updateService = true;
                // Decided against the page's previous playlist, before pl replaces it below;
                // without a connected service the flag is always false.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();

                // Null when the manager holds no playlist; the page then stays unchanged.
                Playlist pl = Audio339969_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    assignPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    savePlaylist();

                    // audioService is non-null here, since updateService cannot be true without a
                    // connected service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so one is built by expanding the resource
                // arrays, which reports back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Give the new playlist to the service only if it has none or is playing ours
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();

                Playlist pl = Audio339969_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    assignPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatusName = intent.getStringExtra(
                        "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion shows refresh progress, so only its failure hides it;
                        // load and save errors leave the page as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        // Play always gives the page's playlist to the service and starts its current index (0
        // without a playlist), taking playback over from any other playlist; pause and stop go to
        // the service as they are. Previous and next go through the service while it plays this
        // playlist, otherwise they only move the page's own current index and redraw the rows.
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS and back to OFF, each starting from the saved mode and showing a toast.
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // Now tell it to start & play
                    intent = new Intent(audioService.playAction(), null, this,
                            audioService.getClass());
                    // Start track at current index
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    // Player type 0 is the same value every path on this page gives the service's
                    // playerType field.
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.pauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.stopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.prevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this playlist only the highlighted row changes;
                    // nothing plays until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.nextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist the move comes from the user rather than from the
                    // end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The saved mode, not the playlist's, decides the new state, so the button also
                // works before any playlist has loaded.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // PlaylistAdapter.ContextMenuListener

    @Override
    public void onCreateContextMenu(ContextMenu menu, int id) {
        // The item id is the row position and the group id names the action that
        // onContextItemSelected switches on: 6 info, 1 ringtone (only on a telephony device), 2
        // notification sound, 3 alarm sound, 4 share. A position outside the playlist leaves the
        // menu empty.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, id, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, id, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, id, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, id, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, id, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for a track: the title, then in brackets whichever of artist, album
     * and year are non-empty, then the uri when it is shareable; without a title only the uri is
     * used. For title "Song", artist "A", no album and year "Y" the text inside listening_to is
     * "Song (A, Y)".
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    desc = title + " (";
                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += ", " + album;
                        }
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }

                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    // PlaylistAdapter.PlaylistItemClickListener

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION for a row being removed, are
        // ignored; a tap on a row plays that track at once.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // ----- AndromoActivity parent overrides -----

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent pages for Up in order; the base class takes the first one the app
        // declares as an activity.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
       return getString(R.string.Audio339969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs from the base class's deferred post once the page is shown and not finishing, in
        // addition to the call made in onCreate.
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ----- Other runtime overrides -----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, pins share to the toolbar when enabled or removes it, keeps
        // refresh only when needRefreshAction is set (showing deferred progress now that the item
        // exists), and lets the base add About in the overflow.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide Share option
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is stored here so later show and hide calls act on the item directly
        // instead of deferring through progressRunning.
        if (needRefreshAction) {
            // Refresh action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark the current shuffle mode option
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens, so the checked entries follow modes changed meanwhile
        // with the panel buttons.
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Mark the current repeat mode option
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Off is the starting choice, so some entry is always checked.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        // handled stays false for items this switch does not complete, which sends them on to the
        // base class, where About and Up are handled.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Remember the current position
                savePlaybackPosition();

                // Reload the playlist through the expander
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case R.id.share:
                // Uses the service's title and shareable uri while it has a track, otherwise
                // describes the page's current item; when neither gives text, the share says
                // listening to the app's title.
                String audioDesc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        audioDesc = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (audioDesc.length() > 0) {
                            audioDesc += " ";
                        }
                        audioDesc += audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    audioDesc = describeTrack(playlist.getCurrentItem());
                }
                String shareText = (audioDesc.length() == 0)
                        ? getString(R.string.listening_to,
                        TitleHelper.getTitle(this, appNameResId))
                        : audioDesc;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                // handled is false, so after the mode is set the item still goes to the base
                // class, which has no case for it and passes it on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat choices are not applied and go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            // If we didn't know what to do, let the superclass handle it
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action, as set in
        // onCreateContextMenu; id -1 is not a row and goes straight to the base. Sound groups 1-3
        // first need the write-settings grant from the settings screen, then storage permission.
        // Groups 11-19 act on the cache service directly when it is connected, otherwise by
        // start-service intents, or on the player.
        boolean handled = true;

        int id = item.getItemId();
        if (id == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            int group = item.getGroupId();

            Intent intent = null;
            switch (group) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndApply(1, id);
                        } else {
                            requestWriteSettingsAndApply(1, id);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndApply(2, id);
                        } else {
                            requestWriteSettingsAndApply(2, id);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndApply(3, id);
                        } else {
                            requestWriteSettingsAndApply(3, id);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioObj = playlist.getItem(id);
                            if (audioObj != null) {
                                String audioDesc = describeTrack(audioObj);
                                if (audioDesc.length() == 0) {
                                    audioDesc = getString(R.string.listening_to,
                                            TitleHelper.getTitle(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioDesc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // track info, loaded in onPrepareDialog()
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // onPrepareDialog reads pendingItem to start the lookup, so it must be
                            // set before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only cacheable, non-live items are downloaded; this group differs from
                        // 12 only in passing true as the last download() argument and as the
                        // AUTOPLAY extra.
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false,
                                        true);
                            } else {
                                intent = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI",
                                        audioItem.uri);
                                // The cache service receives the item only by its uri; the
                                // playlist itself is not sent.
                                intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download in background
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false,
                                        false);
                            } else {
                                intent = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups play the row the same way a tap on it does.
                case 14:
                case 15: // play
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only on the row the service is playing from this playlist;
                        // any other row is ignored, and group 17 follows the same rule for stop.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.pauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.stopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // back to the beginning
                    if (audioService != null && playlist != null) {
                        boolean doRefresh = false;
                        // On the playing row the player seeks to 0 and the cache's saved progress
                        // is reset; on any other row only the saved progress is reset, and only
                        // with the cache service connected. The rows are redrawn when either
                        // happened.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                            doRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete the downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // With the cache service connected the item is deleted directly, and
                            // the break skips the intent below.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                break;
                            }

                            intent = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    @Override
    protected void setContentView() {
        // Called by the base onCreate before the toolbar lookup, which searches this layout for
        // R.id.toolbar right after.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the page in order: base content and toolbar, the control panel inflated from its
     * ViewStub, button listeners, the list, restored dialog and menu state, then the playlist,
     * either left to the manager or built at once from resources. Colours start from the toolbar
     * theme here and are refined when onToolbarSwatchReady runs after onPostCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio339969_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated panel with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View newView = stub.inflate();
            if (newView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // audio_main must contain the recycler view, since the calls below use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance with fixed size
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app name used in share texts
        if (appNameResId == -1) {
            appNameResId = TitleHelper.getTitleRes(this);
        }

        // Set when the restored state had the info dialog open or a lookup pending; the playlist
        // is then loaded with no age limit instead of the one-day one.
        boolean startProgressIndicator = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            startProgressIndicator = showingTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startProgressIndicator = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        awaitingPlaylistSync = false;
        // When the manager is already loading this playlist, the page waits for its broadcasts
        // instead of starting a second load.
        if (!Audio339969_PlaylistManager.isLoading(this)) {
            // See whether playlist should be expandable, and if so,
            // start loading it
            boolean autoExpand = Playlist.isExpandable(this,
                    R.array.Audio339969_track_types, R.array.Audio339969_track_files);
            playlistExpandable = autoExpand;
            if (autoExpand) {
                needRefreshAction = true;

                // Reload at once when restoring track info, else only if older than a day
                long maxAge = (!showingTrackInfo && !startProgressIndicator)
                        ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // Set up playlist for views and to load to service
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio339969/playlist_817997_633959_339969";
                expander = expander.withResources(this, R.array.Audio339969_track_files,
                        R.array.Audio339969_track_titles,
                        R.array.Audio339969_track_descriptions,
                        R.array.Audio339969_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a running load, expandability is computed here; after a
            // restore it came from the saved state above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio339969_track_types, R.array.Audio339969_track_files);
            }
            if (Audio339969_PlaylistManager.isExpanding(this)) {
                // Show the progress icon in the action bar
                showRefreshAction();
            }
        }

        // Allows music volume keys to work in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Shown here as soon as the views exist, and again from onDelayedAdLoad once the page is
        // on screen.
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set initial colors from the toolbar theme
        applyThemeColors(-1);
    }

    /**
     * Binds to AudioService once per start, with serviceBindRequested blocking a second bind while
     * the first is pending, registers the three receivers, and syncs the seek bar; onStop undoes
     * each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Choose which player to use for this category
        playerSource = PodcastPreferences.getPlayerSource(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Make sure audio service is started
            Intent intent = new Intent("com.example.RingtoneMobileLegendManiac.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);

            // Bind to playback service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.RingtoneMobileLegendManiac.broadcast.STATE_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.ERROR");
            // Broadcasts sent without a category still match a filter that lists only
            // CATEGORY_DEFAULT, while one with an extra category would not.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.RingtoneMobileLegendManiac.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this only disables the seek bar; audioConnection calls it
        // again once the service is there.
        updateSeekBar();
    }

    /**
     * Only expandable pages refresh on return: a manager status of EXPANDED starts a new
     * expansion, SAVED a load with the one-day limit, and any other status leaves the playlist as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio339969_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // One day, the same limit onCreate uses.
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Sends LOAD with the JSON file name and the age limit; the manager answers PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the receiver turns the latter into an expansion.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.action.LOAD",
                null, this, Audio339969_PlaylistManager.class);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME",
                "Audio339969_playlist.json");
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it before each showing. The info
     * dialog inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read, and
     * closing it by OK or by cancel clears showingTrackInfo. Cancelling the progress dialog stops
     * a running lookup and forgets its item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancel the running track info task
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackLoadTask != null) {
                            trackLoadTask.cancel(true);
                            trackLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dlg = progressDlg;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * For the info dialog it sets the title and shows only the artist, album, year, shoutcast and
     * description sections that have text. For the progress dialog it starts the lookup for
     * pendingItem: an HTML fetch for a live item not marked bad, an asset read for a bundled file,
     * or a shoutcast fetch otherwise; each reports back through a callback object built with this
     * page and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Returns when the dialog is shown again after it was closed, or before its view
                // exists, so stale texts are not filled in.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore scroll position after the description has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Null after a restore with no pending lookup; the progress dialog is then removed
                // on the next main-thread turn instead of spinning.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live uri equal to lastBadHtml skips the fetch and goes straight to the
                        // dialog with only the item's title and description.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            HtmlFetchTask.ResultListener resultListener = new Audio339969ItemCallback(this, item);
                            HtmlFetchTask htmlTask = new HtmlFetchTask(resultListener);
                            trackLoadTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Shows the result, no matter what it is
                        TrackInfoListener resultListener = new Audio339969InfoCallback(this, item);
                        if (item.isAsset()) {
                            // Read the metadata from the bundled asset
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                            trackLoadTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example folder "audio" and uri "a.mp3" give "audio/a.mp3"; an
                                // empty or null folder leaves the uri as is. Until the playlist
                                // has loaded (after a rotation) the page's own folder is used.
                                String playlistPath = playlist != null ? playlist.folder : "Audio339969";
                                if (playlistPath != null && !"".equals(playlistPath)) {
                                    assetPath = playlistPath + "/" + assetPath;
                                }
                                // openFd throws IOException for an asset that does not exist or is
                                // stored compressed; the catch then shows the dialog from the
                                // item's own data.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio339969ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            ShoutcastFetchTask fetchTask =
                                    new ShoutcastFetchTask(resultListener);
                            trackLoadTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private boolean isNewHtml(String url) {
        // New if it isn't the URL that failed last time
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the info dialog, a pending lookup, the refresh state and the
     * title text. The scroll offset is read from the dialog's ScrollView only while the dialog is
     * open, so a closed dialog restores at offset 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the list position and playback state on every pause, so refreshAdapter can return to
     * the same row after a restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart: unbinds from the service, which keeps running because it was started,
     * unregisters the receivers and drops cached views. It also saves an expandable playlist
     * unless the manager is already saving, cancels the cache task and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable
                && !Audio339969_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Unbind from the service; it'll keep running in the background
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next start looks them up again, and so updateSeekBar takes the title from
        // the service.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running info lookup and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop background task
        if (trackLoadTask != null) {
            trackLoadTask.cancel(true);
            trackLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndApply; the
     * result code is not read, canWriteSettings decides whether the pending request goes on to the
     * storage permission step.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        switch (req) {
            case 50: {
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        requestSoundPermissionAndApply(pendingRingtoneType,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(req, res, data);
    }

    /**
     * The request code is the sound type 1-3 that requestSoundPermissionAndApply passed to
     * requestPermissions; a grant applies the pending row with the matching RingtoneManager type.
     * The pending fields are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Brings the cache states of the playlist items in line with the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The page this task reads; it must be set before execute, since doInBackground
         * dereferences it for every step.
         */
        Audio339969 activity;

        /**
         * Walks the playlist on a background thread and corrects the cache service's records,
         * returning whether any changed. Downloaded flags are cleared for files no longer present
         * or when storage is unavailable. With the service connected, queued items download when
         * auto-download is on, rows still marked PLAYING or STREAMING that are no longer current
         * become STOPPED, and the current row gets STREAMING, PLAYING or PAUSED from the player.
         * isCancelled is checked on each row, so cancel(true) from onStop ends the loop early.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist playing, currentItem is AudioItem.empty(); isCurrent
                    // is only read together with samePlaylist, so it has no effect then.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded
                                        && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped or idle player leaves the current row's cache
                                    // state as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only stale downloaded flags are corrected; states are
                    // left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when a record changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

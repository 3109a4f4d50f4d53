/*
 * Shows a fixed audio playlist with a player bar and plays it through a bound AudioService.
 * onStart binds to the service and registers three broadcast receivers, and onStop undoes both.
 * When the service connects, the activity's playlist and the service's playlist are reconciled so
 * that both refer to one list. The playlist is built in one of two ways: straight from resource
 * arrays, or by the playlist manager service, which answers with broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. Shuffle and repeat modes are stored in
 * SharedPreferences, and they are pushed to both playlists whenever they change. A long-press menu
 * can set a track as ringtone, notification or alarm sound, but only after a chain of
 * write-settings and storage permission steps.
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
import android.support.v7.app.AlertDialog;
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
 * The activity acts as its own click listener for the player buttons, and as the row-click and
 * context-menu listener for PlaylistAdapter. Each list row's position flows into playTrack or into
 * the context menu handlers.
 */
public class Audio339988 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sStartFlag = true;
    /**
     * Static and shared by every instance. isParentReachable asks it whether the parent screen can
     * be navigated to.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds the background colour from the toolbar swatch. onToolbarSwatchReady paints the music
     * controls bar with it; it stays unset when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view does not exist yet.
     * It is saved across recreation and compared with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Almost every use is
     * null-checked, because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so a running sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track-info dialog's content view, inflated once in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog. It is restored from saved state, reset to 0 for
     * each new info request, and applied after layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * These track-info fields are filled by showTrackInfo and rendered by onPrepareDialog. They go
     * through the saved-state Bundle, so an open info dialog survives recreation with its text
     * intact.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. It is saved under
     * "GettingTrackInfo", and onCreate uses its presence to tell that the progress dialog was
     * showing.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and showTrackInfo clears it once results arrive.
     */
    LoaderTask loaderTask;
    /**
     * Volatile because it may be read from task callbacks off the main thread. isNewHtml skips a
     * fetch for a URL equal to this value.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from the playlist manager service rather than being built
     * directly. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList with a bound service starts track 0
     * and then clears the flag. onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retained;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh action.
     * Its action view is expanded to show loading progress.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed, so that onCreateOptionsMenu
     * can start it later. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog content can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. Once the service connects, it may be the very same object as
     * the service's playlist, so changes to one can show in the other.
     */
    private Playlist playlist;
    /**
     * -1 means the title resource has not been resolved yet. onCreate looks it up once through
     * TitleHelper.
     */
    int titleResId = -1;

    /**
     * requestCode and pendingIndex carry one pending set-sound request across permission dialogs
     * and the system settings screen. Both use -1 for "nothing pending" and are reset together on
     * every exit path.
     */
    private int requestCode = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerSource playerSource = PlayerSource.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Default tints for the controls until applyToolbarColors replaces them from the toolbar theme
     * or swatch. Active is used for enabled modes and inactive for disabled ones.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;

    /**
     * serviceBound and serviceBinding together stop onStart and playTrack from binding twice.
     * Binding is in flight from bindService until onServiceConnected sets serviceBound, and onStop
     * clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate which entries onCreateContextMenu adds and which actions
     * onContextItemSelected carries out. showShareIcon decides whether the share menu item stays
     * as a toolbar icon.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareIcon = true;

    /**
     * These views are looked up lazily by the setters that use them. onStop nulls seekBar and
     * trackTitleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled on each blinker tick, alternating the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it
     * touch views safely from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and stored in requestCode.
     * onRequestPermissionsResult and requestStoragePermission map them back to a sound type. Code
     * 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Sound type sent to SetRingtoneService. The values 1, 2 and 4 equal RingtoneManager's
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and getTypeLabel accepts only these three.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    /**
     * Context-menu group ids name the action, while each entry's item id carries the list
     * position. onContextItemSelected switches on the group and reads the position from the item
     * id.
     */
    static final int RINGTONE_GROUP = 1;
    static final int NOTIFICATION_GROUP = 2;
    static final int ALARM_GROUP = 3;
    static final int SHARE_GROUP = 4;
    static final int TRACK_INFO_GROUP = 6;
    static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    static final int DOWNLOAD_GROUP = 12;
    static final int CANCEL_DOWNLOAD_GROUP = 13;
    static final int PLAY_TRACK_GROUP = 14;
    static final int PLAY_TRACK_ALT_GROUP = 15;
    static final int PAUSE_GROUP = 16;
    static final int STOP_GROUP = 17;
    static final int RESET_POSITION_GROUP = 18;
    static final int DELETE_GROUP = 19;

    /**
     * Runs when the player service binds. It first updates the controls and resumes the pause
     * blink, then reconciles the two playlists. If the service already holds a non-empty playlist
     * that isSameAs this one, the activity adopts the service's instance, keeping its current
     * index and state. If the service's playlist is null or empty, the service takes this
     * activity's playlist. If it holds a different non-empty list, both are left unchanged.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, and the object is cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshControls();

            // A paused track shows a blinking time label, so reconnecting to a paused service
            // restarts the blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Replacing the field with the service's object makes later index changes in
                    // the activity and in the service act on one list. The adapter is pointed at
                    // it too, so rows reflect the service's state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that was deferred until the service existed now starts the first
                // track.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes, and audioService keeps its last reference. Android calls this
            // on an unexpected disconnect, not on unbindService, so onStop clears the flags
            // itself.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service reference and points it at this screen's own cache file,
     * "Audio339988_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            audioCacheService.switchCache("Audio339988_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            // cacheStore is dropped with the connection.
            cacheStore = null;
        }
    };

    /**
     * Each blinker tick flips the current-time label's visibility. The blinker is started when
     * playback pauses, and resetTimeBlinker stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, then reschedules itself one
     * second later, but only while the service reports playing. After a pause or stop,
     * refreshControls has to post it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for an item. Present album, artist and year go in parentheses after the
     * title, joined by ", ". For example, title "Song", no album, artist "Band" and year "1999"
     * give "Song (Band, 1999)", and a shareable uri adds " uri" at the end. An item without a
     * title falls back to its uri. The result is wrapped in the listening_to string, so even a
     * null item yields that template.
     */
    private String buildNowPlaying(AudioItem item) {
        String s = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;

                if (hasAlbum || hasTrackArtist || hasTrackYear) {
                    s = trackTitle + " (";
                    if (hasAlbum) {
                        s += trackAlbum;
                        if (hasTrackArtist) {
                            s += ", " + trackArtist;
                        }
                        if (hasTrackYear) {
                            s += ", " + trackYear;
                        }
                    }
                    else if (hasTrackArtist) {
                        s += trackArtist;
                        if (hasTrackYear) {
                            s += ", " + trackYear;
                        }
                    }
                    else if (hasTrackYear) {
                        s += trackYear;
                    }
                    s += ")";
                }
                else {
                    s = trackTitle;
                }

                if (item.hasShareableUri()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * to save the result to "Audio339988_playlist.json". The expander, carrying the current
     * shuffle and repeat modes, goes over through the manager's static setCurrentPlaylist rather
     * than in the Intent. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and
     * both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio339988_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio339988/playlist_817997_633959_339988";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.className = getClass().getName();
        Audio339988_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio339988_track_files);
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio339988_track_titles);
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio339988_track_descriptions);
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio339988_track_types);
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME",
                "Audio339988_playlist.json");
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Maps a sound type to its display label. Any value other than RINGTONE_TYPE,
     * NOTIFICATION_TYPE or ALARM_TYPE throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int stringResId;
        switch (type) {
            case RINGTONE_TYPE:
                stringResId = R.string.ringtone;
                break;
            case NOTIFICATION_TYPE:
                stringResId = R.string.notification_sound;
                break;
            case ALARM_TYPE:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * Looks up the view only on first use and ignores the call if the layout lacks it.
     * setCurrentTime and setTrackTitle follow the same pattern.
     */
    private void setTotalTime(String formatted) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(formatted);
        }
    }

    private void setCurrentTime(String formatted) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formatted);
        }
    }

    /**
     * statusText is updated before the view check, so the saved state keeps the title even when
     * the controls are not inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Syncs the player bar with the service. The seek bar is enabled only when the service holds
     * this activity's playlist. With a track loaded, its max becomes the duration, the progress
     * and both time labels are filled, and the one-second progress updater starts if playback is
     * running. An unknown position or duration (-1) shows as 0 and "0:00". The seek bar is looked
     * up again on every call because onStop drops it.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is rewritten only when trackTitleView is null. playTrack nulls it
                    // on purpose so a newly started track's title replaces the old one.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getTitle());
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this playlist; otherwise only
                // the label moves. Changes made in code (fromUser false) are ignored, so the
                // progress updater does not cause seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Play and pause visibility is decided from the service state on each refresh.
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Tints the shuffle button with the active colour only in SHUFFLE mode. Other modes reset the
     * drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            ibShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, then updates the
     * icon and stores the mode name under PLAYLIST_MODE. The service's list is shuffled only when
     * it does not hold the same tracks as the activity's. When the two share one object, that
     * avoids a second shuffle of the list already shuffled above. commit() writes synchronously,
     * so a read straight after sees the new mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null)
                    shouldShuffle = !servicePlaylist.sameTracks(playlist);
                if (shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }
        // Menu selections pass null here, so they change the mode without a toast; only the
        // player-bar buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the drawable and tint for the repeat button. ONE_TRACK uses the repeat-one icon and the
     * active colour, ALL_TRACKS uses the plain repeat icon and the active colour, and OFF uses the
     * inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            ivRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, then updates the icon
     * and stores the mode name under REPEAT_MODE. It works even when neither the service nor a
     * playlist exists yet, because the stored preference is what getRepeatModeSetting reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Icons follow the stored preferences, not the playlist objects, so they are correct before
     * any playlist has loaded.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, startProgressWhenReady is set so onCreateOptionsMenu starts the animation once the item
     * exists.
     */
    private void startRefreshAnimation() {
        boolean delayAnimation = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delayAnimation = false;
        }
        startProgressWhenReady = delayAnimation;
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void resetTimeBlinker() {
        // Stops the blinker and leaves the time label visible, so playback never resumes with
        // the label hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and time label after a stop. The seek bar is looked up here if onStop
     * has dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Asks SetRingtoneService to install the item at index as the given sound type, after a chain
     * of checks that each end in a toast. The checks are: external storage is mounted, a playlist
     * exists, the index holds an item, the item is not a live stream, and a ringtone is only set
     * on a device with a phone radio. The item, the playlist folder and the type travel as Intent
     * extras, and the outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setMedia(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.source.isLive()) {
                        String toast = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RINGTONE_TYPE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String toast = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request, then asks the user to grant system-settings write access. OK
     * opens the system screen for this package, and its return lands in onActivityResult, which
     * continues with the storage step. Cancel, back or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.requestCode = requestCode;
        pendingIndex = index;

        DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    // The negative button falls through to default, so cancelling clears the
                    // pending request.
                    case Dialog.BUTTON_NEGATIVE:
                        // cancelled
                    default:
                        Audio339988.this.requestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onButtonClick, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio339988.this.requestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE, it either shows a rationale
     * dialog whose OK triggers the system prompt, or prompts directly. The result arrives in
     * onRequestPermissionsResult under the same request code. With the permission already granted,
     * it maps the code to a sound type, calls setMedia immediately and clears the pending request.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        this.requestCode = requestCode;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter; both hold the
                                // same code at this point.
                                ActivityCompat.requestPermissions(Audio339988.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio339988.this.requestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio339988.this.requestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onButtonClick, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio339988.this.requestCode = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                // request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // We already have permission, just go ahead.
            int type;
            // Unknown codes map to -1, and nothing is set for them.
            switch (requestCode) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    type = RINGTONE_TYPE;
                    break;
                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    type = NOTIFICATION_TYPE;
                    break;
                case STORAGE_PERMISSION_REQUEST_ALARM:
                    type = ALARM_TYPE;
                    break;
                default:
                    type = -1;
                    break;
            }
            if (type != -1)
                setMedia(index, type);

            this.requestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Continues a set-sound request after the system permission prompt. Only the first grant
     * result is checked, since a single permission was requested. A denial or an empty result
     * leaves type at -1, so nothing is set. The pending request is cleared in every case,
     * including for request codes this class does not own, which go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int type = -1;
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RINGTONE_TYPE;
                }
                break;
            case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = NOTIFICATION_TYPE;
                }
                break;
            case STORAGE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = ALARM_TYPE;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (type != -1) {
            // Permission has been granted. Set the ringtone.
            setMedia(pendingIndex, type);
        }
        this.requestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back-press and touching outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onButtonClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reuses one Toast, created with empty text on first use. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows pause only when the service is playing and holds this activity's playlist; otherwise
     * play is shown. The two buttons swap with GONE, so exactly one is visible when both exist.
     */
    private void updatePlayControls(boolean playing) {
        boolean play = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Named preference file for shuffle and repeat modes. The list scroll and track index go to
     * getPreferences, a separate per-activity file.
     */
    private static final String PREFS_NAME = "com.exampledev.RingtoneMobileLegendManiac.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored name no longer matches a RepeatMode constant. The
     * playlist, service and OFF fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeatMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatModeSetting: the stored name under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL, with fallbacks only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String shuffleMode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * False for a null URL or for the URL recorded in lastBadHtml. onPrepareDialog then shows
     * empty stream info instead of fetching the page again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // True when the cached copy of the given track exists on disk.
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Called with the toolbar's swatch colours, where -1 means no colour. The music bar takes the
     * background colour, and the controls are re-tinted from the foreground colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(fgColor);
    }

    /**
     * Picks the active colour from fgColor, or from the toolbar theme's palette when fgColor is
     * -1. The inactive colour is a muted version of it taken from the same palette. Play, pause,
     * previous, next and the time and title texts get the active colour. Shuffle and repeat start
     * inactive, and updateShuffleIcon and updateRepeatIcon tint them again for their current
     * modes.
     */
    private void applyToolbarColors(int fgColor) {
        if (fgColor == -1) {
            int themeResId = ThemeUtils.getResourceFromAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getPalette(this, themeResId));
            }
        }
        else {
            activeColor = fgColor;
        }
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getResourceFromAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getPalette(this, themeResId), activeColor);
        }
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) ivPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) ivPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) tvTitle.setTextColor(activeColor);
        TextView tvTime = (TextView) findViewById(R.id.time_current);
        if (tvTime != null) tvTime.setTextColor(activeColor);
        ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) ivPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) ivNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView tvTotalTime = (TextView) findViewById(R.id.time_total);
        if (tvTotalTime != null) tvTotalTime.setTextColor(activeColor);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
     * to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.action.LOAD", null,
                this, Audio339988_PlaylistManager.class);
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME",
                "Audio339988_playlist.json");
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes over through the manager's static setCurrentPlaylist, and the Intent
     * carries only the file name. The static slot must be set before startService.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.action.SAVE", null,
                this, Audio339988_PlaylistManager.class);
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME",
                "Audio339988_playlist.json");
        Audio339988_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when no row is fully visible
     * (-1). It also stores the playback state name and current index. The data goes to the
     * per-activity preferences, and refreshList scrolls back to that row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps its adapter and scroll. It then restores the saved scroll row. With needsRefresh set
     * and the service bound, track 0 starts when the service is stopped, or when it is paused on a
     * different playlist; the flag is then cleared.
     */
    private void refreshList() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this /* PlaylistItemClickListener */,
                    this /* ContextMenuListener */, playlist,
                    R.layout.audio_list_row_audio339988));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (needsRefresh && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSame = playlist.isSameAs(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                playTrack(0);

            needsRefresh = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                // Callers assign the new list to playlist before calling, so this checks whether
                // the service's list already equals the new one. If the service holds an unrelated
                // playlist (not isSameAs), it is left untouched and nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item actually loaded.
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by uri. For example, if the current item moved from 3 to 5 in the
                    // reloaded list, index becomes 5. A result of -1 leaves the new list's index
                    // as it was.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, so rows show the right play
                // or pause status after reload.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this activity's, whether or not audio
     * is currently playing. Controls and broadcasts use it to tell that the player bar reflects
     * this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Selects the track in the activity's playlist and asks the service to play it by index. The
     * service is given this playlist first with auto-play off. If the service is not bound yet,
     * the same play Intent is used to bind and onServiceConnected refreshes the controls;
     * otherwise they refresh now. It needs recycler to be set, which onCreate guarantees. Nothing
     * is sent if the adapter has no item at that index or the service is absent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces refreshControls to write the new track's title.
            trackTitleView = null; // to ensure that it's updated
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshControls();
            }
        }
    }

    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so the write-settings
     * step is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, is treated as not a phone
     * and cannot set ringtones. Without a TelephonyManager the device counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Receives fetched info for an item, possibly from a task callback, and posts the UI work to
     * the main-thread handler. It closes the progress dialog, stores the texts in the trackInfo
     * fields, resets the scroll, and shows the info dialog, which onPrepareDialog fills. Artist,
     * album and year are always set empty here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        loaderTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String title = item.title;
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";

                    String description = item.description;

                    {
                        String nl = System.getProperty("line.separator");
                        // For null metadata or the StreamMetadata.empty() value, the title and
                        // description are shown alone. Otherwise the song title is added after a
                        // blank line, and the status block lists online state, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        if (metadata != null && metadata != StreamMetadata.empty()) {
                            if (metadata.getSongTitle().length() > 0) {
                                title += nl;
                                title += nl;
                                title += metadata.getSongTitle();
                            }

                            shoutcast = getString(metadata.online != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl
                            + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Player-bar buttons. Play hands the activity's playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop are only forwarded to the service. Previous
     * and next go to the service when it holds this playlist; otherwise they just move this list's
     * selection and redraw it, without starting playback. Shuffle toggles between its two modes,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Keeps the share item as a toolbar icon or removes it. The refresh item is kept only when
     * needRefreshAction is set, and any refresh animation requested before the menu existed starts
     * now. The final call goes to the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem selected = submenu.findItem(id);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem selected = submenu.findItem(id);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list scroll and re-expands the playlist. Repeat items only count as
     * handled when a playlist exists. Share prefers the service's current title and shareable uri,
     * then the activity's current item, then the screen title. The shuffle items change the mode
     * but report unhandled, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.share: {
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTrackTitle = audioService.getTitle();
                    if (audioTrackTitle != null && audioTrackTitle.length() > 0
                            && !audioTrackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, audioTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (trackInfo.length() > 0)
                                trackInfo += " ";
                            trackInfo += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    trackInfo = buildNowPlaying(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, TitleHelper.getTitle(this, titleResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any info fetch so it does not report to a destroyed activity. The service reference
     * is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a long-press menu for the row at position. Each entry's group is the action and its
     * item id is the row position, so onContextItemSelected can act on the right track. Invalid
     * positions or a missing playlist produce no entries, and the ringtone entry is offered only
     * on phone devices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneAction && isPhoneDevice()) {
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationAction) {
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmAction) {
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareAction) {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches long-press actions using the row position stored as the item id. Track info sets
     * pendingItem and shows the progress dialog, whose onPrepareDialog starts the fetch. Set-sound
     * actions go through the write-settings step first when needed. Download and delete talk to
     * the cache service directly when connected, or start it with an Intent. Pause and stop act
     * only on the track that is current in the active playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isLive = audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            // canWriteSettings decides whether the write-settings step can be skipped. Both paths
            // end in setMedia once every permission is held.
            case RINGTONE_GROUP:
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                return true;
            case NOTIFICATION_GROUP:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                return true;
            case ALARM_GROUP:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM, position);
                    }
                }
                return true;
            case SHARE_GROUP:
                if (showShareAction) {
                    Intent intent = null;
                    int resId = -1;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlaying(audioItem);
                            // buildNowPlaying returns at least the listening_to template, so this
                            // fallback to the screen title is only a guard.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, TitleHelper.getTitle(this, titleResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        resId = R.string.error_no_playlist;
                    }
                    if (resId != -1)
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case DOWNLOAD_AND_PLAY_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not cacheable cannot be downloaded, so the
                    // request is skipped for them.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true);
                        else {
                            Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, false);
                        else {
                            Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case PLAY_TRACK_GROUP:
            case PLAY_TRACK_ALT_GROUP:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_GROUP:
                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean playing = playingCurrentList && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.pauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case STOP_GROUP:
                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean playing = playingCurrentList && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.stopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case RESET_POSITION_GROUP:
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    // For the current track of the active list, playback also jumps to 0. In every
                    // case the stored resume position is cleared when the cache service is
                    // connected, and the list is redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        cleared = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case DELETE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the player bar, wires its buttons and sets up the list, then restores the saved UI
     * state. If the playlist manager is idle, an expandable playlist is loaded from its saved
     * file; otherwise the playlist is built at once from the resource arrays and shown. If the
     * manager is already working, only the flags are restored and any running expansion is
     * animated. Load results arrive through the receivers registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio339988_activity_title);

        ViewStub vsMusicControls = (ViewStub)findViewById(R.id.music_controls);
        if (vsMusicControls != null) {
            vsMusicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML instead of taking the
            // stub's id.
            vsMusicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = vsMusicControls.inflate();
            if (inflated == null) {
                vsMusicControls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // recycler is assumed to exist in the layout; later code such as playTrack calls it
        // without a null check.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (titleResId == -1) {
            titleResId = TitleHelper.getTitleRes(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored under the key "LastBad7Html", matching onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;
        if (!Audio339988_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339988_track_types, R.array.Audio339988_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The one-day maximum age applies on a normal start. When an info dialog was
                // showing or pending, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio339988/playlist_817997_633959_339988";
                expander = expander.withResources(this, R.array.Audio339988_track_files,
                        R.array.Audio339988_track_titles, R.array.Audio339988_track_descriptions,
                        R.array.Audio339988_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Flags come from the Bundle on recreation, so they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio339988_track_types, R.array.Audio339988_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio339988_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads.
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme palette; onToolbarSwatchReady replaces these colours once a swatch
        // is available.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list scroll so refreshList can return to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retained = false;
    }

    /**
     * On return to an expandable playlist, the manager's status decides the next step. EXPANDED
     * means a rebuilt list is waiting, so it expands again and returns. SAVED reloads the file
     * with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio339988_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only marks the retained flag and returns the base class's object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is killed and restarted.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a fetch is pending; onCreate treats the key's presence as "progress
        // dialog was showing".
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open.
        // Otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (infoView != null) {
                View svInfo = infoView.findViewById(R.id.scrollview);
                if (svInfo != null) {
                    infoScrollY = svInfo.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Saved state is restored in onCreate().
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refills them before
     * every show. The info dialog's OK and cancel clear showingTrackInfo. Cancelling the progress
     * dialog cancels the fetch and discards the dialog so the next request starts fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                AlertDialog.Builder builder1 = builder.setView(infoView);
                builder1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder1.create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel with no running task leaves the dialog and pendingItem in
                        // place.
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return pdialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, it fills each section from the trackInfo fields and hides any section
     * whose text is empty, heading and divider included. For the progress dialog, it starts the
     * fetch for pendingItem. Live streams fetch a page, assets are read from the APK, and other
     * items are fetched over the network. Each path ends in showTrackInfo through a callback.
     * Without a pendingItem the progress dialog is closed by a posted removeDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && infoView != null) {
                    View shoutcastHeading;
                    TextView tv;

                    tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        tv.setText(text);
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView svInfo = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (svInfo != null) {
                                // The scroll is applied in a posted runnable because the
                                // ScrollView has no height until the refilled text is laid out.
                                svInfo.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svInfo.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live URL already recorded as bad skips the network and shows the title and
                    // description only.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            HtmlFetchTask.ResultListener listener = new Audio339988ItemCallback(this, item);
                            HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                            this.loaderTask = htmlTask;
                            htmlTask.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio339988InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.loaderTask = assetTask;
                            try {
                                String assetFileName = item.uri;
                                String assetPath = assetFileName;
                                String folder = playlist != null ? playlist.folder : "Audio339988";
                                // Assets inside a playlist folder are opened as "folder/file";
                                // with no folder, the bare file name is used. Until the playlist
                                // has loaded (after a rotation) the page's own folder is used.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetFileName;
                                }
                                // openFd throws for a missing asset, and also for one stored
                                // compressed in the APK. The catch below handles both cases.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                loaderTask = null;
                                pendingItem = null;
                                // The error dialog is posted rather than shown directly from
                                // inside onPrepareDialog. OK stops the player service and closes
                                // the screen, while Cancel or dismissal does nothing. The progress
                                // dialog is not removed here.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String msg = "Unable to get asset information:\n\n";
                                            msg += item.uri;
                                            msg +="\n\nMaybe it has been moved or deleted.";
                                            showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            stopService(new Intent(getApplicationContext(),
                                                                    AudioService.class));
                                                            finish();
                                                            break;
                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                            break;
                                                    }
                                                }
                                            }, new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {

                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(listener);
                            this.loaderTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds to the player service with a START Intent unless it is already bound or binding;
     * onServiceConnected finishes the setup. Each broadcast receiver is registered only if absent,
     * and onStop unregisters it and nulls the field, so registrations stay paired. refreshControls
     * runs before the binding completes, so the seek bar starts disabled until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerSource = PodcastPreferences.getPlayerSource(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.example.RingtoneMobileLegendManiac.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.RingtoneMobileLegendManiac.broadcast.STATE_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.RingtoneMobileLegendManiac.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * sync and unbinds. The flags are cleared by hand because onServiceDisconnected is not called
     * for an unbind. Receivers are unregistered, the cached views are dropped so onStart looks
     * them up again, and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio339988_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio339988_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the system write-settings screen. If access was granted and a request is
     * pending, the storage step runs with the stored code and index; otherwise the pending request
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && pendingIndex != -1) {
                    requestStoragePermission(this.requestCode, pendingIndex);
                }
            }
            else {
                this.requestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies player broadcasts to the bar, and ignores them all while the service plays a
     * different playlist. For STATE_CHANGED, valueOf throws if the state extra is missing or names
     * an unknown state. Preparing shows the new title with zeroed time. Stopped clears the time
     * and the title, unless the title is already no_track. Playing starts the progress updater
     * through refreshControls. Paused starts the blink. The list is then redrawn so row states
     * match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.example.RingtoneMobileLegendManiac.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.STATE");
                intent.getIntExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTitle());
                        updatePlayControls(true);
                        resetTimeBlinker();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        resetTimeBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayControls(true);
                        resetTimeBlinker();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.RingtoneMobileLegendManiac.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.RingtoneMobileLegendManiac.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.example.RingtoneMobileLegendManiac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track string. A non-empty one sent
                // while stopped is blanked, unless no_track is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.RingtoneMobileLegendManiac.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.RingtoneMobileLegendManiac.broadcast.ERROR".equals(action)) {
                // Playback errors replace the track title; a broadcast without a message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the disk and the player,
     * in the background. A record marked downloaded is cleared when storage is unavailable or its
     * file is gone. Queued cacheable, non-live items start downloading when auto-download is on.
     * Items marked playing or streaming that are not the service's current item become STOPPED.
     * The current item gets PLAYING, STREAMING or PAUSED from the service. Without a service only
     * the download check runs, and the returned Boolean says whether a list redraw is needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio339988 owner;

        @Override
        protected final Object doInBackground(Object[] placeholders) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cleanEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item so that no row matches it.
                    AudioItem audioCurrentItem = isSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = owner.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel(true) ends it between
                    // items.
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean matchesNowPlaying = item.isSameAs(audioCurrentItem);
                            if (owner.audioCacheService.containsItem(from)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(from);
                                boolean isDownloaded = cacheItem.downloaded;
                                if (isDownloaded) {
                                    boolean isDownloadValid = cleanEnabled && owner.isCached(from);
                                    if (!isDownloadValid) {
                                        owner.audioCacheService.setDownloaded(from, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSame || !matchesNowPlaying) {
                                        owner.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isSame && matchesNowPlaying) {
                                boolean isPlaying = owner.audioService.isPlaying();
                                if (isPlaying) {
                                    CacheItem.CacheState newState = owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.audioCacheService.setStatus(from, newState);
                                    changed = true;
                                }
                                else {
                                    boolean isPaused = owner.audioService.isPaused();
                                    if (isPaused) {
                                        owner.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    int cnt = owner.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (owner.audioCacheService.containsItem(from)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(from);
                                boolean isDownloaded = cacheItem.downloaded;
                                if (isDownloaded) {
                                    boolean isDownloadValid = cleanEnabled && owner.isCached(from);
                                    if (!isDownloadValid) {
                                        owner.audioCacheService.setDownloaded(from, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws. Otherwise the list is redrawn only when at least one
            // cache record changed.
            if (!isCancelled() && changed) {
                if (owner.recycler != null) {
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.example.RingtoneMobileLegendManiac.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. On LOADED and EXPANDED, the new list takes the stored
     * shuffle and repeat modes, is synced to the service, and replaces the adapter's list. LOADED
     * also saves the list, refreshes the controls and resumes the pause blink. NOT_LOADED falls
     * back to expanding from resources. EXPANDED and an ERROR with ERROR_EXPANDING status stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSame;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            if ("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares against the old list. It
                // is true when the service is bound and either has no playlist or is on this
                // screen's previous list; in that case the service takes the new list.
                isSame = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatModeSetting();
                shuffleMode = getShuffleModeSetting();
                newPlaylist = Audio339988_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylistState();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSame = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatModeSetting();
                shuffleMode = getShuffleModeSetting();
                newPlaylist = Audio339988_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string does not match a PlaylistStatus
                    // constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

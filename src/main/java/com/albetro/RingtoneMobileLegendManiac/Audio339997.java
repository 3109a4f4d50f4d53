/*
 * Shows one page's audio playlist in a RecyclerView and drives playback of it through a bound
 * AudioService, with a control bar, options menu and per-row context actions: track info, setting
 * a ringtone, notification or alarm sound, sharing, and cache commands. The playlist is either
 * built right away from resource arrays or loaded and expanded by Audio339997_PlaylistManager. In
 * that second case the result comes back as a broadcast to PlaylistManagerReceiver, which installs
 * the playlist, hands it to the service and redraws the list. onStart binds the service and
 * registers the receivers, and onStop unbinds, unregisters and saves an expandable playlist.
 * Service state arrives as broadcasts to AudioServiceReceiver, which updates the seek bar, title
 * and play/pause buttons. Setting a sound runs a permission chain (write-settings, then storage)
 * whose pending request is held in pendingType and pendingPosition.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.Manifest;
import android.app.Activity;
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
 * Serves as its own click listener for the control bar and, through refreshList, as the row click
 * and context menu listener passed to PlaylistAdapter, so all list and button input lands in this
 * class.
 */
public class Audio339997 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Resource id of the page title, -1 until onCreate fills it from TitleHelper; the share
     * actions fall back to it when no track text can be built.
     */
    int defaultTitle = -1;

    private static boolean firstRun = true;
    /**
     * Sound type of the pending request: 1 ringtone, 2 notification, 3 alarm, matching the context
     * menu group ids and the permission request codes; -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist row of the pending request, read back in onRequestPermissionsResult and
     * onActivityResult after the user answers; -1 when nothing is pending.
     */
    private int pendingPosition = -1;
    /**
     * Set by cacheConnection; while it is null, the cache actions in onContextItemSelected send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerSource playerSource = PlayerSource.STREAM;
    /**
     * Created on the first showToast call and reused for every later message.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Overwritten by applyTheme; tints active controls (play, pause, prev, next, time labels and
     * any mode indicator that is on).
     */
    private int controlColor = 0xdfffffff;
    /**
     * Overwritten by applyTheme with a muted color derived from controlColor; tints mode
     * indicators that are off.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * Set in onServiceConnected; most actions check it for null because commands sent before
     * binding completes have no target.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until the connection is made or onStop unbinds, so onStart
     * and playTrack do not bind a second time while one bind is pending.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries are added, and they are checked again when an
     * entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This page's playlist; after onServiceConnected it may be the very instance the service
     * holds, so index changes made here are also seen by the service.
     */
    private Playlist playlist;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation so a restored page
     * shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; such a
     * playlist comes from the manager service and is saved to file on stop and reloaded on
     * restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * Item whose info is being fetched while dialog 3 is shown; saved in instance state so that a
     * recreated page starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled from onDestroy and from the progress dialog's cancel listener.
     */
    LoaderTask loaderTask;
    /**
     * True while dialog 2 (track info) is open; it is cleared by that dialog's OK and cancel
     * listeners and is saved so the dialog content can be restored.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text that onPrepareDialog copies into dialog 2; showTrackInfo
     * writes them and instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URL that isNewHtml treats as already seen; a live stream with this URL skips the HTML fetch
     * and gets empty metadata.
     */
    volatile String lastBadHtml;
    private static ParentChecker parentChecker = new ParentChecker();
    private AudioCacheStore cacheStore;
    private View trackInfoView;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver field is null while unregistered; onStart only creates and registers a
     * receiver when its field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; null when the menu has none, in which
     * case spinner requests are deferred.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text passed to setTrackTitle, saved in instance state and restored in onCreate; also
     * compared with the no_track text to decide whether to blank the title.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity, so posted runnables execute on the thread that built it, the one
     * that runs the activity callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * True only when the service is bound and its playlist isSameAs this one; AudioServiceReceiver
     * and the controls use it so that playback of another page does not drive this page's UI.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(servicePlaylist);
    }

    /**
     * Looks the label up once and keeps the reference; if the layout has no such view, the call
     * does nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local selection first, then reads the row through the adapter; the service is told
     * to play only when both the row and the service exist. For example, playTrack(2) sets index 2
     * and sends the play action with TRACK_INDEX 2.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every hand-off in this class resets playerType to 0 and turns autoplay off before
            // the service is told to act.
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent msg = new Intent(audioService.playAction(), null, this, audioService.getClass());
            msg.putExtra("com.example.RingtoneMobileLegendManiac.extra.TRACK_INDEX", position);
            // Starting the service, not only binding it, sends it the play intent and keeps it
            // started after onStop unbinds.
            startService(msg);
            // Clearing the cached title view makes the next updateSeekBar call setTrackTitle
            // again, so the new track's title is shown.
            titleView = null;
            // Binding when not yet bound lets onServiceConnected update the seek bar once the
            // service is reachable; when already bound it is updated here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(msg, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one row. For a title "Song" with artist "A" and album "B" it
     * yields "Song (A, B)", plus " " and the URI when hasShareableUri holds; with no title only
     * the URI is used and no details are added. The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                }
            } else {
                trackTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Details go in order artist, album, year, joined by ", ", and only the parts
                    // that are non-empty appear; with only a year set the suffix is " (year)".
                    String detailsLabel = " (";
                    if (hasArtist) {
                        detailsLabel += artist;
                        if (hasAlbum) {
                            detailsLabel += ", " + album;
                        }
                        if (hasYear) {
                            detailsLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detailsLabel += album;
                        if (hasYear) {
                            detailsLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        detailsLabel += year;
                    }
                    detailsLabel += ")";
                    trackTitle += detailsLabel;
                }

                if (item.hasShareableUri()) {
                    trackTitle += (trackTitle.length() > 0 ? " " : "") + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Storage permission step of the sound chain; the caller has already confirmed write-settings
     * access. The pending fields are stored first because a grant arrives later in
     * onRequestPermissionsResult, which reads pendingPosition. The permission request code is the
     * sound type itself, so the result callback can map it back.
     */
    private void requestRingtonePermission(final int type, final int position) {
        boolean doRequest = true;
        pendingType = type;
        pendingPosition = position;
        final Activity activity = this;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the permission is missing and the platform asks for a rationale, a dialog explains
        // it, and only its OK button triggers the request; otherwise the request is made at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Do we need an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                CharSequence message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingType as the request code, because the
                                // dialog may be answered after other calls have changed the
                                // locals.
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK, including Cancel, drops the pending
                                // request so that a later onActivityResult does not resume it.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(message.toString(), listener, cancelListener);
                doRequest = false;
            }
            if (doRequest) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the sound is dispatched right away; a type outside 1 to
            // 3 dispatches nothing but still clears the pending request.
            switch(type) {
                case 1:
                    sendAudioTo(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    sendAudioTo(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    sendAudioTo(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Write-settings step of the sound chain. It stores the pending request, then asks the user to
     * open the system screen that lets this app change settings. The answer comes back through
     * onActivityResult with request code 50, which resumes with requestRingtonePermission.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        CharSequence message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.albetro.RingtoneMobileLegendManiac"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(message.toString(), listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit as
     * an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.action.LOAD", null, this, Audio339997_PlaylistManager.class);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", "Audio339997_playlist.json");
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Called with the fetched metadata. It clears the fetch state at once, then posts the dialog
     * swap to the handler so it runs after the current callback returns. Artist, album and year
     * are always blanked, so dialog 2 hides those sections for both live and non-live items
     * reaching here.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        loaderTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Both a null value and the instance returned by StreamMetadata.empty()
                    // (compared by reference) show only the item title and no stream status.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // With a song title "Live Set", the shown title becomes the item title,
                        // two line breaks, then "Live Set"; with an empty song title only the item
                        // title is used.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title);
                        // A non-zero online flag selects the online status string; the listener
                        // counts and bitrate follow, one per line, each formatted by its own
                        // string resource.
                        trackInfoShoutcast =
                                getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description scroll restarts at the top for each new info request.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for the one held in lastBadHtml; for example, with lastBadHtml "u1",
     * "u2" is new and "u1" is not.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the active color; every other mode resets
     * the icon and tints it muted.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the active color and
     * OFF the muted one.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the shared preference. The preference matters most, because currentRepeatMode reads it
     * back for the menu checks and for the next indicator toggle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; currentRepeatMode turns it back with valueOf, so renaming a
                // constant makes an old stored value fail to parse.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and, when bound, on the service's playlist,
     * reshuffling the local one when SHUFFLE is chosen. The service copy is reshuffled only when
     * sameTracks reports that it differs from the local playlist, or when there is no local
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isDifferent = (playlist != null ? !servicePlaylist.sameTracks(playlist) : true);
                if (isDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, which currentShuffleMode reads; the menu checks and
                // the indicator toggle follow this value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The OK listener is also attached to the Cancel button, so each listener must switch on the
     * button it receives; back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOkClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio339997.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClickListener)
                .setNegativeButton(android.R.string.cancel, onOkClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button and hides play only when the flag is true and this page's playlist is
     * the one in the service; if the service is playing another page's playlist, play stays
     * visible here.
     */
    private void updatePlayControls(boolean playing) {
        boolean isPlaying = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the one reused Toast gets the new text and is
     * shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means "use the toolbar theme": controlColor becomes that palette's foreground
     * color, or keeps its previous value if the theme attribute is missing. indicatorColor starts
     * equal to controlColor and is muted from the palette when a theme exists. Every control
     * present in the layout is then tinted.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getResourceFromAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getPalette(this, themeId));
            }
        } else {
            controlColor = swatchColor;
        }

        indicatorColor = controlColor;
        int indicatorThemeId = ThemeUtils.getResourceFromAttr(this, R.attr.toolbar_theme);
        if (indicatorThemeId != 0) {
            indicatorColor = ThemeUtils.getMutedColor(ThemeUtils.getPalette(this, indicatorThemeId), controlColor);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and for the ringtone type a phone-capable device. Each failure shows its own
     * toast. Otherwise the item, folder and RingtoneManager type go to SetRingtoneService, whose
     * result is broadcast to SetRingtoneReceiver.
     */
    private void sendAudioTo(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist trackList = playlist;
            if (trackList != null) {
                AudioItem item = (trackList.isValidIndex(position) ? trackList.getItem(position) : null);
                if (item != null) {
                    // Live streams are refused for every sound type; the message names the type
                    // through typeName.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.AUDIO_FOLDER", trackList.folder);
                        intent.putExtra("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String typeName(int type) {
        int strId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strId);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position (no row) is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id selects the action: 6 track info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes both. An invalid
     * row adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with phone capability, the same check that
            // sendAudioTo applies.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu; -1 means the item did not
        // come from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id chooses the action; group 6 is handled before the switch and the rest in
        // it, and unknown groups go to the superclass.
        int groupId = item.getGroupId();
        // The item must be stored before showDialog(3), because onPrepareDialog for that dialog
        // reads trackInfoItem to start the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    selected.source.isLive();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type first needs write-settings access (granted by default below API 23).
            // Without it the settings route runs and onActivityResult resumes the storage step;
            // with it the storage step runs now.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares plain text built by describeItem, falling back to the page title; no chooser
            // is created and nothing starts when the row cannot be read.
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String toShare = describeItem(selected);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to, TitleHelper.getTitle(this, defaultTitle));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            // Queues a download of the row, skipping live streams and items that are not
            // cacheable. The bound service is called directly, otherwise a DOWNLOAD intent is
            // sent; here the third argument is true, as is the AUTOPLAY extra of the intent.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, true);
                        } else {
                            Intent download = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", selected.uri);
                            download.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", true);
                            startService(download);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same as the group above, but with the third argument and the AUTOPLAY extra both
            // false.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, false);
                        } else {
                            Intent download = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", selected.uri);
                            download.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; with it unbound the entry has no effect.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause is sent only when the chosen row is the current track of this page's playlist
            // in the service, so pausing from a different row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Restarts a row from the beginning. If it is the current track in the service,
            // playback seeks to 0 and the cached progress is zeroed; otherwise only the cached
            // progress is zeroed, which needs the bound cache service. The list is redrawn only
            // when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cached copy, directly through the bound service or with a DELETE
            // intent to AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selected.uri);
                        } else {
                            Intent delete = new Intent("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", selected.uri);
                            startService(delete);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the page: inflates the control bar, wires the buttons, restores saved state, then
     * chooses how the playlist arrives. If the manager is idle, an expandable playlist is loaded
     * from file and any other is built here from the resource arrays. If the manager is busy, its
     * result arrives later through the receiver that onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio339997_activity_title);
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id.
            controlStub.setInflatedId(ViewStub.NO_ID);
            View view = controlStub.inflate();
            // If inflation yields no view, the stub is hidden instead.
            if (view == null) {
                controlStub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitle == -1) {
            defaultTitle = TitleHelper.getTitleRes(this);
        }

        // Becomes true when a track info fetch was under way, which lowers the file age limit
        // below to 0.
        boolean alwaysRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            alwaysRefresh = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // A busy manager means a load or expansion is already running for this page, so starting
        // another here is skipped.
        if (!Audio339997_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339997_track_types, R.array.Audio339997_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The limit is one day, and 0 when the track info dialog was open or its fetch
                // was under way.
                long maxAge = (!showingTrackInfo && !alwaysRefresh ? Audio339997_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0);
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist synchronously from the resource arrays; this id string is
                // also used in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio339997/playlist_817997_633959_339997";
                expander = expander.withResources(this,
                        R.array.Audio339997_track_files,
                        R.array.Audio339997_track_titles,
                        R.array.Audio339997_track_descriptions,
                        R.array.Audio339997_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the shared preferences, so a rebuilt playlist keeps the user's
                // last choice.
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they come from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio339997_track_types, R.array.Audio339997_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is running, the refresh spinner is shown now or deferred until the
            // menu exists.
            if (Audio339997_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Applies theme colors until onToolbarSwatchReady supplies a swatch color.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the item and the service reference held by the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Shared private preference file that holds REPEAT_MODE and PLAYLIST_MODE; the list position
     * and player state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.albetro.RingtoneMobileLegendManiac.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf either returns a constant or throws
     * on an unknown name, so the fallback to the playlist or service mode is reached only when
     * prefs() yields null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    /**
     * Same scheme as currentRepeatMode for shuffle, with SEQUENTIAL as the default and
     * PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    /**
     * Creates the managed dialogs: 2 is the track info view with an OK button, and 3 is an
     * indeterminate progress dialog shown while info is fetched. Their content and the fetch
     * itself are set up in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progress;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio339997.this);
                // Kept in a field so onPrepareDialog can fill its fields and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio339997.this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                progress = new ProgressDialog(Audio339997.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) as listIndex, which
     * refreshList scrolls back to. It also saves the playback state name and current track index
     * when a playlist exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo holds. For dialog
     * 3, preparing it starts the matching fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown together only when
                    // its text is non-empty, and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the new text has been laid out.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams get stream metadata from HtmlFetchTask unless their URL is the one
                // in lastBadHtml; assets are read from a file descriptor; any other item uses
                // ShoutcastFetchTask on its URI. Every started task is kept in loaderTask so it
                // can be cancelled.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
                                @Override
                                public void onItemResolved(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                                @Override
                                public void onError(String url, int code) {
                                    // Errors are handed to Audio339997ItemCallback together with
                                    // the failing URL and code.
                                    new Audio339997ItemCallback(Audio339997.this, item).onError(url, code);
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            loaderTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                // Results are handed to Audio339997InfoCallback together with the
                                // item.
                                new Audio339997InfoCallback(Audio339997.this, item).onTrackInfo(metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            loaderTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio339997";
                                // A non-empty playlist folder is prefixed; folder "tracks" and url
                                // "a.mp3" open asset "tracks/a.mp3". Until the playlist has loaded
                                // (after a rotation) the page's own folder is used.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loaderTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio339997.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            ShoutcastFetchTask task = new ShoutcastFetchTask(listener);
                            loaderTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item (for example when the dialog is restored without one) the
                    // dialog is removed in a posted runnable, after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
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
     * Forces the share action into the action bar, or drops it. The refresh item is kept only when
     * needRefreshAction holds, and it is captured in refreshItem so the spinner can be expanded on
     * it, including one requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the stored modes: shuffle shows "off" only for
     * SEQUENTIAL, and repeat shows all, single or, for anything else, off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSub = shuffle.getSubMenu();
            if (shuffleSub != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int idToCheck = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkable = shuffleSub.findItem(idToCheck);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSub = repeat.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkable = repeatSub.findItem(idToCheck);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled are consumed here; the shuffle entries and unknown ids also reach the
     * superclass, and the method returns false only when the superclass reports false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent msg = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(msg);
                }
                handled = true;
                break;
            case R.id.share:
                String toShare = "";
                // When the service has a track, the text is "listening to" plus its title,
                // followed by the current item's URI when shareable; otherwise the local current
                // item is described. If both give nothing, the page title is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        // Don't share "No Track"
                        toShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        toShare += (toShare.length() > 0 ? " " : "") + currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    toShare = describeItem(playlist.getCurrentItem());
                }
                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, TitleHelper.getTitle(this, defaultTitle));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(share);
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only expandable playlists are refreshed on return. Per the status the manager reports, an
     * EXPANDED playlist is expanded again and a SAVED one is reloaded within the default age
     * limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio339997_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than a day old.
                loadPlaylist(Audio339997_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change retention; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info item is written only when present, so a restored page sees null and does not
     * refetch. The scroll offset is read from the live dialog only while it is shown; otherwise
     * the key is left out and onCreate defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * Binds the service with a START action and player type 0 unless a bind is already done or
     * pending, then registers the service, ringtone and playlist receivers. updateSeekBar disables
     * the bar until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerSource = PodcastPreferences.getPlayerSource(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.RingtoneMobileLegendManiac.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.RingtoneMobileLegendManiac.broadcast.STATE_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.RingtoneMobileLegendManiac.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.RingtoneMobileLegendManiac.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds, and unregisters the receivers. Cached view references are cleared so they are
     * looked up again; a null seekBar also ends the progress loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio339997_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * On connect, the service instance is taken from the binder's reference. If the service has no
     * tracks it receives this page's playlist; if it holds the same playlist, this page adopts the
     * service's instance so both share one current index. A different playlist is left in the
     * service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the time label blink from the start.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-start that waited for the service plays track 0 now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; onStart will bind again when bound is false and no
            // bind is pending.
            serviceBound = false;
        }
    };

    /**
     * When connected, the cache service is switched to this page's cache file before any other
     * use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio339997_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Records the text in statusText even when the view is missing, so the saved state still
     * carries it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each run flips the current time label between visible and hidden. blinkVisible starts false,
     * so the first run hides the label.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the label visible after stopping, so it does not stay hidden in an off phase; nothing
     * happens if the label was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleButton(currentShuffleMode());
        updateRepeatButton(currentRepeatMode());
    }

    /**
     * True only with a bound cache service, a non-empty URL, and a file present at the path the
     * service maps that URL to.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field playlist before calling, so the isEqualTo check compares
        // against the new playlist itself; when they match, the service's index is kept as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing a different page's playlist, so it is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service index is reused when its row still holds the service's current
                    // item; otherwise that item is searched for in the new playlist, first by item
                    // and then by URI. For example, if the service plays X at index 3 and the new
                    // list has X at 5, the new list's current index becomes 5.
                    int serviceIndex = servicePlaylist.currentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the service's playback state so the list rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Creates the adapter once, with this activity as its three listeners and the page's row
     * layout; later calls only swap the playlist. It then scrolls to the saved listIndex.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339997));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int startingPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startingPosition);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isRestart = playlist.isSameAs(servicePlaylist);
            // A pending auto-start plays track 0 when the service is stopped, or when it is paused
            // on a playlist other than this one.
            if (audioService.isStopped() || (audioService.isPaused() && !isRestart)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Expands the refresh action view as a spinner when the menu item exists; otherwise it only
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the bar and label, then reposts itself after 1000 ms while the service is playing.
     * The loop ends once the service stops playing, or when the service or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                // A position of -1 sets that value on the bar and shows 0:00.
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Looks the bar up again on every call. It is enabled only while this page's playlist is in
     * the service; then the maximum, position and both time labels come from the service, and the
     * update loop starts if it is playing. Without a track the bar is zeroed.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    String time = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    String total = "0:00";
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }
                    setTotalTime(total);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while this page's playlist is playing, but the
                // time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this page's playlist to the service and starts the current index (0 without a
     * playlist). Prev and next go to the service when it plays this playlist; otherwise only the
     * local selection moves and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent msg = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    int position = (playlist != null ? playlist.currentIndex() : 0);
                    msg.putExtra("com.example.RingtoneMobileLegendManiac.extra.TRACK_INDEX", position);
                    msg.putExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
                    startService(msg);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent msg = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(msg);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent msg = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(msg);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying is true only with a non-null service, so audioService can be
                // used here.
                if (isPlaylistPlaying()) {
                    Intent msg = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                    startService(msg);
                } else {
                    Playlist trackList = playlist;
                    if (trackList != null) {
                        trackList.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent msg = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(msg);
                } else {
                    Playlist trackList = playlist;
                    if (trackList != null) {
                        trackList.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, toastText);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, toastText);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, toastText);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist slot, not as an
     * intent extra; the intent names the file to write.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.action.SAVE", null, this, Audio339997_PlaylistManager.class);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", "Audio339997_playlist.json");
        Audio339997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with one built without track resources but carrying the
     * page id, source, stored modes and class name. The track array ids travel as extras, with
     * SAVE_AFTER_EXPANDING set. The spinner starts here and is stopped by PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339997_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio339997/playlist_817997_633959_339997";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = this.getClass().getName();
        Audio339997_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339997_track_files);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339997_track_titles);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339997_track_descriptions);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339997_track_types);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", "Audio339997_playlist.json");
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Receives the manager's broadcasts for this page: LOADED and EXPANDED install the new
     * playlist, NOT_LOADED falls back to expanding, and ERROR stops the spinner when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = true;
                // && binds tighter than ||, so this reads: no service, or a service whose non-null
                // playlist differs from the old local one. A service with no playlist still counts
                // as the same.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode rMode = currentRepeatMode();
                Playlist.ShuffleMode sMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio339997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is written back to file right away.
                    savePlaylistToFile();
                    if (isSamePlaylist) {
                        // isSamePlaylist can only be true with a non-null service, so this call
                        // needs no further check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode rMode = currentRepeatMode();
                Playlist.ShuffleMode sMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio339997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that matches cache entries to the playlist and the service's playback, and
     * returns whether anything changed so onPostExecute can redraw the list. The activity field
     * must be set before execute, because it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio339997 activity;

        @Override
        protected Object doInBackground(Object[] notUsed) {
            boolean changed = false;
            Playlist trackList = activity.playlist;
            if (trackList != null && activity.cacheService != null) {
                boolean removeStale = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean boundToSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist in the service, a placeholder from AudioItem.empty()
                    // stands in as the current item for comparison.
                    AudioItem trackItem = (boundToSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    // isCancelled is checked on every row, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameItem = item.isSameAs(trackItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cachedTrack = activity.cacheService.getItem(url);
                                // A cached file that is missing no longer counts as downloaded
                                if (cachedTrack.downloaded && !(removeStale && activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cachedTrack.state;
                                // With auto-download on, a queued cacheable non-live item is
                                // started; entries marked PLAYING or STREAMING that are not the
                                // service's current item are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!boundToSamePlaylist || !isSameItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state; when it is neither playing nor paused, the entry
                            // is left as is.
                            if (boundToSamePlaylist && isSameItem) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the downloaded flags are checked, using the same rule
                    // as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(removeStale && activity.cachedFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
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

        @Override
        protected void onPostExecute(Object isChanged) {
            Boolean changed = (Boolean) isChanged;
            // The list is redrawn only for a completed pass that changed something and while the
            // view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.RingtoneMobileLegendManiac.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.example.RingtoneMobileLegendManiac.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Ignores every broadcast unless this page's playlist is the one in the service, which is also
     * false while unbound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.example.RingtoneMobileLegendManiac.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.STATE");
                intent.getIntExtra("com.example.RingtoneMobileLegendManiac.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped zeroes the bar, shows play, ends blinking, and blanks the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button, and zeroes the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing re-reads duration and position and restarts the progress loop.
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.RingtoneMobileLegendManiac.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.example.RingtoneMobileLegendManiac.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.example.RingtoneMobileLegendManiac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While stopped, a non-empty text is
                // blanked unless the title currently shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.example.RingtoneMobileLegendManiac.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.RingtoneMobileLegendManiac.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.example.RingtoneMobileLegendManiac.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * The request code is the sound type set in requestRingtonePermission. A grant dispatches the
     * pending row; a denial or empty result does nothing. The pending request is cleared for every
     * request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1 : {
                // If request is granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendAudioTo(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                // else just do nothing
                break;
            }
            case 2 : {
                // If request is granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendAudioTo(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                // else just do nothing
                break;
            }
            case 3 : {
                // If request is granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendAudioTo(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                // else just do nothing
                break;
            }
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * The result code is ignored; write-settings access is checked again directly. If it is
     * granted, the stored request continues to the storage step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the request code used in requestSettingsPermission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // we have a pending action - just restart it
                if (pendingType != -1 && pendingPosition != -1) {
                    requestRingtonePermission(pendingType, pendingPosition);
                }
            } else{
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A background swatch of -1 leaves the control bar color alone; the text swatch goes to
     * applyTheme, which treats -1 as "use theme colors".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatchColor, int textSwatchColor) {
        if (backgroundSwatchColor != -1) {
            toolbarColor = backgroundSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A device that reports PHONE_TYPE_NONE cannot take a ringtone; if no TelephonyManager is
     * returned, the device is treated as capable.
     */
    private boolean canSetRingtone() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio339997_activity_title);
    }
}

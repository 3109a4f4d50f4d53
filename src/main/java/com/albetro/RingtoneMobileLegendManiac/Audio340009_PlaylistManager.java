/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast. Every step records its progress
 * through setStatus, which also writes it to SharedPreferences, so the static queries can read it
 * from any ContextWrapper without a service instance. The loaded or expanded playlist sits in a
 * static field shared with callers through getPlaylist and setPlaylist. EXPAND and SAVE work on
 * that field, so a LOAD or a setPlaylist call must come first. CANCEL is caught in onStartCommand
 * on the main thread, where it raises flags that the worker checks.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.albetro.RingtoneMobileLegendManiac.Playlist.PlaylistExpander;
import com.albetro.RingtoneMobileLegendManiac.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340009_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.samplestudio.RingtoneMobileLegendManiac.Audio340009.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.example.RingtoneMobileLegendManiac.Audio340009.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.RingtoneMobileLegendManiac.Audio340009.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.RingtoneMobileLegendManiac.Audio340009.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.RingtoneMobileLegendManiac.Audio340009.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.RingtoneMobileLegendManiac.Audio340009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.RingtoneMobileLegendManiac.Audio340009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.RingtoneMobileLegendManiac.Audio340009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.RingtoneMobileLegendManiac.Audio340009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.RingtoneMobileLegendManiac.Audio340009.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms is 24 hours, the freshness limit used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * a later EXPAND or SAVE in a new instance still finds it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because these fields are written on the worker thread and read on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    public Audio340009_PlaylistManager() {
        super("Audio340009_PlaylistManager");
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored string is an enum name
     * written by setStatus and is turned back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * True while a LOAD or an EXPAND is in progress, according to the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {

        PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE or an EXPAND is in progress; an EXPAND with save-after also passes through
     * SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {

        PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While saving, playlistLoader holds the writer created by savePlaylist, so it is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs before the intent is queued, so a cancel reaches a job still running
        // on the worker; the CANCEL intent is then queued too and ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the life of this instance, so any LOAD or EXPAND still queued
            // behind it is reported as cancelled.
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked so status queries see LOADING at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null
                        && !"".equals(filename)) {

                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, or
                    // LOADING if the loader was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any cancel source counts, including an expander left from an earlier EXPAND
                    // in this instance, and it wins even when a playlist was read.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcastPlaylistLoaded also stores the playlist as the shared current
                        // playlist.
                        if (playlist != null)
                            broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }

                } else {
                    // A missing or empty filename is reported as a load error with no attempt to
                    // open anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works only on the shared playlist, so a LOAD or setPlaylist must have
                // filled it.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    final String playlistId = playlist.id;

                    // A missing extra yields 0, so callers must supply all four string-array
                    // resource IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final Playlist expandedPlaylist;

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean savePlaylistAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts ends the intent here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // expand runs.
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.name);

                            if (playlistExpander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied onto the expander so the built playlist keeps
                                // the source playlist's description, image, author and version.
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.version = playlist.version;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

                            } else {
                                expandedPlaylist = null;
                            }

                        } else {
                            expandedPlaylist = null;
                        }

                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked after expand returns, so a result built before the
                    // cancel is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {

                            // broadcastPlaylistExpanded replaces the shared playlist with the
                            // expanded one before any save.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null)
                                broadcastPlaylistExpanded(expandedPlaylist);

                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING and sends its own broadcast.
                            if (savePlaylistAfter)
                                savePlaylist(expandedPlaylist, filename);

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    // No shared playlist to expand, so the error carries neither filename nor
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is currently shared; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here.
            }

        }

    }

    /**
     * Opens the file, then reads it only if its timestamp is fresh enough. With the default
     * 86,400,000 ms, a timestamp 10 hours old gives an age of 36,000,000, which passes, so the
     * playlist is read and FRESH is set. At 30 hours the age is 108,000,000, so STALE is set and
     * null returned. A timestamp later than now gives a negative age, which is also STALE. A max
     * age of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {

                // Taken before open so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // If open was cancelled, status stays LOADING and null is returned;
                // onHandleIntent's cancel check reports it.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    long ageSinceLoaded = now - playlistLoader.timestamp;

                    if (maxAgeMillis <= 0 || (ageSinceLoaded >= 0 && ageSinceLoaded <= maxAgeMillis)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces playlistLoader with a writer for the given playlist. A null playlist, or a null or
     * empty filename, skips writing and falls through to ERROR_SAVING with an error broadcast, as
     * does an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean success = false;

        if (playlist != null
                && filename != null
                && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                success = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }

        if (success) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);

        } else {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }

    }

    /**
     * commit writes synchronously, so the new status is visible to getStatus callers as soon as
     * this returns. Blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }

    }

    /**
     * The playlist is stored before broadcasting so receivers that call getPlaylist find it; the
     * intent itself carries only the filename.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    /**
     * The expanded playlist is stored before broadcasting; the intent carries only its ID.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(intent);
    }

}

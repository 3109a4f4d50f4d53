/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a broadcast with a status name
 * plus a filename or playlist id. Progress is kept in the volatile status field and mirrored into
 * private SharedPreferences, so the static helpers can read it from any context. The loaded or
 * expanded playlist lives in a static field shared by all instances. Expand and save act on
 * whatever that field holds, so a load or setCurrentPlaylist must come first. Cancel requests
 * arrive through onStartCommand on the main thread and flag the running loader or expander.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339997_PlaylistManager extends IntentService {

    /**
     * Last status passed to saveStatus; broadcastError and onDestroy read it. It is volatile
     * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy only reaches the most recent
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created per expand request and kept afterwards, so its cancelled state is still checked by
     * later load requests.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared here, so every later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance; it is replaced only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    static final String ACTION_LOAD = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.action.CANCEL";
    static final String BROADCAST_ERROR = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.albetro.RingtoneMobileLegendManiac.Audio339997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String EXTRA_FILENAME = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_PERSISTENCE_FILE = "com.example.RingtoneMobileLegendManiac.Audio339997.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * 24 * 3600 * 1000 = 86,400,000, small enough to compute in int arithmetic before widening to
     * long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24*3600*1000; // 24 hours

    public Audio339997_PlaylistManager () {
        super("Audio339997_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading (ContextWrapper pContext) {
        final PlaylistStatus lStatus = readStatus(pContext);
        return (lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving (ContextWrapper pContext) {
        final PlaylistStatus lStatus = readStatus(pContext);
        return (lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding (ContextWrapper pContext) {
        final PlaylistStatus lStatus = readStatus(pContext);
        return (lStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored value is always an enum name
     * written by saveStatus, so valueOf finds a constant.
     */
    static PlaylistStatus readStatus (ContextWrapper pContext) {
        PlaylistStatus lStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences lPrefs = pContext.getSharedPreferences(PLAYLIST_MANAGER_PERSISTENCE_FILE,MODE_PRIVATE);
        if (lPrefs != null && lPrefs.contains(PREFS_KEY_STATUS)) {
            final String lStatusName = lPrefs.getString(PREFS_KEY_STATUS,PlaylistStatus.UNKNOWN.name());
            lStatus = PlaylistStatus.valueOf(lStatusName);
        }
        return lStatus;
    }

    static void setCurrentPlaylist(Playlist pCurrentPlaylist) {
        currentPlaylist = pCurrentPlaylist;
    }

    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows,
     * and readStatus callers see it.
     */
    private void saveStatus (PlaylistStatus pStatus) {
        status = pStatus;
        final SharedPreferences lPrefs = getSharedPreferences(PLAYLIST_MANAGER_PERSISTENCE_FILE,MODE_PRIVATE);
        if (lPrefs != null) {
            final SharedPreferences.Editor lEditor = lPrefs.edit();
            if (lEditor != null) {
                lEditor.putString(PREFS_KEY_STATUS,pStatus.name());
                lEditor.commit();
            }
        }
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public int onStartCommand (Intent pIntent, int pFlags, int pStartId) {
        if (pIntent != null) {
            final String lAction = pIntent.getAction();
            if (ACTION_CANCEL.equals(lAction)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(pIntent,pFlags,pStartId);
    }

    @Override
    protected void onHandleIntent (Intent pIntent) {
        if (pIntent != null) {
            final String lAction = pIntent.getAction();
            if (ACTION_LOAD.equals(lAction)) {
                // Saved before any work, so isLoading reports true for the whole load.
                saveStatus(PlaylistStatus.LOADING);
                final String lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
                // With no extra the 24-hour default applies; zero or a negative value turns off
                // the age check in loadPlaylist.
                final long lMaxAgeMillisecs = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
                Playlist lLoadedPlaylist = null;
                if (lFilename != null && !"".equals(lFilename)) {
                    lLoadedPlaylist = loadPlaylist(lFilename,lMaxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so a playlist already
                    // read is dropped and CANCELLED_LOADING overwrites the status loadPlaylist
                    // left.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(lFilename,null);
                    } else {
                        if (lLoadedPlaylist != null) {
                            if (lLoadedPlaylist != null) {
                                final Intent lIntent = new Intent();
                                lIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // On success the status left by loadPlaylist is FRESH, but this
                                // broadcast carries only the filename.
                                currentPlaylist = lLoadedPlaylist;
                                lIntent.putExtra(EXTRA_FILENAME,lFilename);
                                sendBroadcast(lIntent);
                            }
                        } else {
                            final Intent lIntent = new Intent();
                            lIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            lIntent.putExtra(EXTRA_STATUS,status.name());
                            lIntent.putExtra(EXTRA_FILENAME,lFilename);
                            sendBroadcast(lIntent);
                        }
                    }
                } else {
                    // A null or empty filename fails at once without touching the loader.
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lFilename,null);
                }
            } else if (ACTION_EXPAND.equals(lAction)) {
                // EXPANDING makes both isLoading and isSaving true until a final status is saved.
                saveStatus(PlaylistStatus.EXPANDING);
                final Playlist lPlaylist = currentPlaylist;
                String lPlaylistId = null;
                Playlist lExpandedPlaylist = null;
                if (lPlaylist != null) {
                    lPlaylistId = lPlaylist.id;
                    // Each id must name a string array resource, since getStringArray throws
                    // Resources.NotFoundException for an id without one, including the default 0.
                    final int lFilesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int lTitlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int lDescriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int lTrackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the extra is true and the filename is not empty; a
                    // null filename passes this test but savePlaylist then ends with ERROR_SAVING.
                    final boolean lSaveAfterExpanding = (!"".equals(lFilename) ? pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) : false);
                    if (!cancelled) {
                        if (lPlaylist != null) {
                            final Resources lResources = getResources();
                            if (lResources != null) {
                                expander = new Playlist.PlaylistExpander(lPlaylist.id,lPlaylist.name);
                                if (expander != null) {
                                    final String[] lFiles = lResources.getStringArray(lFilesResId);
                                    final String[] lTitles = lResources.getStringArray(lTitlesResId);
                                    final String[] lDescriptions = lResources.getStringArray(lDescriptionsResId);
                                    final String[] lTrackTypes = lResources.getStringArray(lTrackTypesResId);
                                    // The expander copies the metadata of the current playlist, so
                                    // the expanded playlist keeps its id, name, description,
                                    // artwork, category and author.
                                    expander.description = lPlaylist.description;
                                    expander.artwork = lPlaylist.artwork;
                                    expander.category = lPlaylist.category;
                                    expander.author = lPlaylist.author;
                                    // The four arrays are handed to expand together, and build
                                    // turns the expander into the new playlist.
                                    lExpandedPlaylist = expander.expand(lFiles,lTitles,lDescriptions,lTrackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A cancel that arrived before expansion started ends the request here
                        // without building anything.
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,lPlaylist.id);
                        lExpandedPlaylist = null;
                        return;
                    }
                    // A cancel during expand wins over any result expand produced.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,lPlaylistId);
                    } else if (lExpandedPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (lExpandedPlaylist != null) {
                            final Intent lIntent = new Intent();
                            lIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = lExpandedPlaylist;
                            lIntent.putExtra(EXTRA_PLAYLIST_ID,lExpandedPlaylist.id);
                            sendBroadcast(lIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or ERROR_SAVING.
                        if (lSaveAfterExpanding) {
                            savePlaylist(lExpandedPlaylist,lFilename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,lPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and the
                    // error carries neither filename nor id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(lAction)) {
                saveStatus(PlaylistStatus.SAVING);
                final Playlist lPlaylist = currentPlaylist;
                final String lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename makes savePlaylist end with
                // ERROR_SAVING.
                savePlaylist(lPlaylist,lFilename);
            } else if (ACTION_CANCEL.equals(lAction)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file to read its timestamp, checks its age, and reads the playlist only when it is
     * fresh. The status it leaves is FRESH, STALE, NOT_FOUND or ERROR_LOADING; after a plain
     * cancel it stays LOADING.
     */
    private Playlist loadPlaylist (String pFilename, long pMaxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist lLoadedPlaylist = null;
        try {
            // Taken before open, so the time spent opening does not add to the file's age.
            final long lNow = System.currentTimeMillis();
            loader.open(this, pFilename);
            if (loader.isCancelled() || loader.hasFailed()) {
                lLoadedPlaylist = null;
                if (loader.hasFailed()) saveStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                // stale; a timestamp in the future gives a negative age and is also stale.
                final long lFileAgeMillisecs = lNow - loader.timestamp;
                if (pMaxAgeMillisecs > 0 && (lFileAgeMillisecs < 0 || lFileAgeMillisecs > pMaxAgeMillisecs)) {
                    saveStatus(PlaylistStatus.STALE);
                    lLoadedPlaylist = null;
                } else {
                    lLoadedPlaylist = loader.read(this);
                    saveStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it.
            saveStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
        }
        return lLoadedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING, otherwise writes
     * through a loader built from the playlist and broadcasts SAVED or ERROR_SAVING.
     */
    private void savePlaylist (Playlist pPlaylistToSave, String pFilename) {
        if (pPlaylistToSave == null || pFilename == null || "".equals(pFilename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename,null);
            return;
        }
        // The SAVING status keeps onDestroy from cancelling this loader while it writes.
        saveStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so a cancel request or onDestroy can reach the writing
        // loader.
        loader = new Playlist.PlaylistLoader(pPlaylistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this,pFilename);
            saveStatus(PlaylistStatus.SAVED);
            final Intent lIntent = new Intent();
            lIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            lIntent.addCategory(Intent.CATEGORY_DEFAULT);
            lIntent.putExtra(EXTRA_FILENAME,pFilename);
            sendBroadcast(lIntent);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename,null);
        }
    }

    /**
     * EXTRA_STATUS is read from the status field, so callers save the final status first; each id
     * extra is added only when non-null.
     */
    private void broadcastError (String pFilename, String pPlaylistId) {
        final Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_ERROR);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra(EXTRA_STATUS,status.name());
        if (pFilename != null) lIntent.putExtra(EXTRA_FILENAME,pFilename);
        if (pPlaylistId != null) lIntent.putExtra(EXTRA_PLAYLIST_ID,pPlaylistId);
        sendBroadcast(lIntent);
    }

    @Override
    public void onDestroy() {
        // Stop a busy loader unless a save is in progress, and stop a busy expander
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader, which is spared during
        // a save.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}

/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intent actions. onHandleIntent dispatches each action. loadPlaylist and
 * savePlaylist do the file work through a PlaylistLoader, and EXPAND builds a new playlist from
 * four string-array resources through a PlaylistExpander. Every step records a PlaylistStatus both
 * in a field and in shared preferences under "STATUS", so other components can query it through
 * the static readStatus helpers, and outcomes are announced by broadcasts. The working playlist
 * lives in a static field, which EXPAND and SAVE read and LOAD, EXPAND or setCurrentPlaylist fill.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340034_PlaylistManager extends IntentService {
    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value written by saveStatus; broadcastError and the not-loaded broadcast
     * read it, so the status must be saved before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; once true, any later LOAD or EXPAND handled by this instance
     * reports a cancelled outcome.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist survives this service instance being stopped once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist(){
        return  currentPlaylist;
    }

    /**
     * Opens the file first to learn its saved timestamp and reads the contents only if that is
     * fresh enough. With maxAgeMillis of one day (86,400,000 ms) and a timestamp 90,000,000 ms
     * old, the age exceeds the limit and STALE is saved. A timestamp in the future gives a
     * negative age and is also STALE. A maxAgeMillis of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);
                // A cancel saves no status here and leaves it to the caller; a failure is
                // ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) saveStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A saved playlist older than the allowed age is not used
                long age = currentTimeMillis - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.read(this);
                saveStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException unused) {
                saveStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return  playlist ;
    }

    /**
     * Reads the same preferences file that saveStatus writes and returns UNKNOWN when no status
     * has been stored. A stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as both loading and saving in these two checks.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty file name is rejected with ERROR_SAVING and an error
     * broadcast before any loader is created. On success the status moves from SAVING to SAVED,
     * and a PLAYLIST_SAVED broadcast carries the file name. The new loader replaces this.loader,
     * so onDestroy sees the saving loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        saveStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", fileName);

                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }

    }

    /**
     * commit writes synchronously, so a readStatus from any component after this call returns sees
     * the new value.
     */
    private void saveStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status, which is why every caller saves its status first. The file name
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks a running or pending loader as cancelled, except while the status is SAVING, so a
        // save in progress is never flagged.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio340034_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio340034_PlaylistManager");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.action.LOAD".equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                long maxAgeMillis = intent.getLongExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An absent or empty file name fails before any file is touched.
                if (fileName == null || "".equals(fileName)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation takes precedence over a loaded result. A playlist read while a
                // cancel arrived is dropped, and currentPlaylist stays unchanged. A cancelled
                // expander left over from an earlier EXPAND also makes this LOAD report
                // CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sendBroadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                }
            } else if ("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist; its id, name, file prefix, suffix, folder and
                // sort order seed the expander.
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so that error broadcasts name the source playlist.
                String playlistId = sourcePlaylist.id;
                // A missing extra leaves 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty-string test. With the flag set it still
                // triggers savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // The cancel flag is checked before any resources are read or expansion starts.
                if (this.cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander's prefix, suffix, folder and sort order are copied from
                            // the source playlist before expand runs.
                            playlistExpander.prefix = sourcePlaylist.filePrefix;
                            playlistExpander.suffix = sourcePlaylist.fileSuffix;
                            playlistExpander.folder = sourcePlaylist.folder;
                            playlistExpander.sortOrder = sourcePlaylist.sortOrder;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // Expander cancellation is checked after building. A cancelled expander yields
                // CANCELLED_EXPANDING even if a playlist was built, and currentPlaylist stays
                // unchanged.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast and before any
                            // save, so both use the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast. After a successful
                        // expand-and-save the final saved status is SAVED, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is saved here and again inside savePlaylist. With no current playlist the
                // status ends as ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else {
                "com.sampledev.RingtoneMobileLegendManiac.Audio340034.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
}

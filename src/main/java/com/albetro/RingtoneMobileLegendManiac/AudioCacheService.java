/*
 * Runs as an Android service that owns the active audio cache map and coordinates three helper
 * services. It starts AudioCacheSaver, AudioCacheLoader and FileDownloader with intents, and
 * learns their outcomes through three receivers that are registered in onCreate and unregistered
 * in onDestroy. Outcomes update the map or this service's bookkeeping, and most are also re-sent
 * as AudioCache broadcasts. Status changes reported by the map are broadcast and also forwarded to
 * one registered listener. Switching caches is sequenced: the current map is saved first, and the
 * requested file is loaded only after the saver reports back. The AudioCacheStore methods delegate
 * to whichever map is current, and fall back to empty values once onDestroy has dropped it.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.albetro.RingtoneMobileLegendManiac.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Single external listener. The forwarding listener installed on each map calls it after
     * broadcasting, so it still gets events after a cache switch replaces the map.
     */
    private StatusListener listener;
    /**
     * An empty string means no cache file is loaded or waiting. pendingFileName holds the file to
     * load once the save started by switchCache has finished.
     */
    private String currentFileName = "", pendingFileName = "";
    /**
     * Starts as a fresh map, is replaced by the map parcelled back from the loader, and is null
     * after onDestroy; every delegating method checks for that null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set when a save or load is started and cleared on its result broadcast. The file names let
     * saveCache and loadCache drop a second request for a file already in progress, and let the
     * receivers ignore results for other files.
     */
    private boolean saving, loading;
    private String savingFileName, loadingFileName;
    private final Handler handler = new Handler();

    /**
     * Receives the result of a save this service started. A broadcast whose file name does not
     * match savingFileName, such as a stale result, changes nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Set by any matching result, so the pending load runs whether the save succeeded, was
            // cancelled or failed.
            boolean loadPending = false;
            if ("com.albetro.RingtoneMobileLegendManiac.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    loadPending = true;
                }
            } else if ("com.albetro.RingtoneMobileLegendManiac.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    loadPending = true;
                }
            } else if ("com.albetro.RingtoneMobileLegendManiac.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    loadPending = true;
                }
            }
            // Once the current cache has been written out, load the one that was waiting for it.
            if (loadPending && pendingFileName != null && pendingFileName.length() > 0) {
                // Example: switchCache("b") while "a" is current sets pending to "b" and saves
                // "a". The SAVED broadcast for "a" lands here and starts loading "b".
                loadCache(pendingFileName);
                pendingFileName = "";
            }
        }
    }

    /**
     * Receives the loader's result. Only a broadcast for loadingFileName is acted on, so a late
     * result for an older request cannot replace the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.albetro.RingtoneMobileLegendManiac.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    currentFileName = fileName;
                    // The parcelled map replaces the current one outright. The old map's contents
                    // survive only if they were saved first, as switchCache arranges.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The new map object has no listener from this service, so the forwarding
                    // listener from onCreate is installed again. Without it, status changes on the
                    // loaded map would no longer be broadcast or forwarded.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String uri, final CacheState status) {
                            broadcastStatus(uri, status);
                            if (listener != null) listener.onStatusChanged(uri, status);
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.albetro.RingtoneMobileLegendManiac.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Cancelled and failed loads leave currentFileName and the old map in place.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.albetro.RingtoneMobileLegendManiac.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver with the current map and the target file name. Nothing happens for an
     * empty name, a null map, or a name already being saved; in that last case, a pending load
     * still waits on the earlier save's result.
     */
    private void saveCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME", fileName);
        // savingFileName is what the saver receiver matches results against, and what makes a
        // repeated save of the same file a no-op.
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }

    /**
     * Mirrors FileDownloader progress into the map. A broadcast whose FROM_URI is empty or missing
     * from the current map is ignored, so it cannot touch items of a map that has been switched in
     * since.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.containsItem(from)) {
                    final String path = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.TO_PATH");
                    cache.setStatus(from, CacheState.DOWNLOADING);
                    broadcastDownloading(from, path);
                }
            }
            // This is a plain if rather than an else-if, but the actions are distinct strings, so
            // at most one branch runs per broadcast.
            if ("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.containsItem(from)) {
                    final String path = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.TO_PATH");
                    cache.setDownloaded(from, true);
                    cache.setStatus(from, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", false);
                    broadcastDownloaded(from, path, autoplay);
                }
            } else if ("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.containsItem(from)) {
                    // A cancelled download only updates the status; no AudioCache broadcast is
                    // sent for it.
                    cache.setStatus(from, CacheState.CANCELLED);
                }
            } else if ("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI");
                if (from == null || from.length() <= 0 || !cache.containsItem(from)) {
                    return;
                }
                cache.setStatus(from, CacheState.ERROR);
                final String error = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE is passed on. Otherwise the generic error broadcast,
                // with an empty FILE, is sent.
                if (error != null && error.length() > 0) {
                    broadcastError(error);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Sets the download progress of the item mapped to the specified uri.
     *
     * @param uri      the cache item's uri
     * @param progress the download progress
     */
    @Override
    public final void setProgress(final String uri, final int progress) {
        if (cache != null) cache.setProgress(uri, progress);
    }

    /**
     * Like the other delegating setters, this does nothing while cache is null, which is the case
     * after onDestroy.
     */
    @Override
    public final void setProgressStatus(final String uri, final int progress, final CacheState status) {
        if (cache != null) cache.setProgressStatus(uri, progress, status);
    }

    @Override
    public final void setStatus(final String uri, final CacheState status) {
        if (cache != null) cache.setStatus(uri, status);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) cache.setPath(uri, path);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(uri, downloaded);
    }

    /**
     * Returns <code>true</code> if the cache contains an item with the specified uri,
     * <code>false</code> otherwise.
     */
    @Override
    public final boolean containsItem(final String uri) {
        return cache != null && cache.containsItem(uri);
    }

    /**
     * Returns false when no map is present, so a destroyed service reports nothing as cached.
     */
    @Override
    public final boolean isCached(final String uri) {
        return cache != null && cache.isCached(uri);
    }

    /**
     * Returns the {@link CacheItem} mapped to the specified uri, or an empty {@link CacheItem} if
     * cache is null.
     */
    @Override
    public final CacheItem getItem(final String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * NONE is returned for every uri when no map is present.
     */
    @Override
    public final CacheState getStatus(final String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheState.NONE;
    }

    /**
     * Returns the cache's directory, or an empty string if cache is null.
     */
    @Override
    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Returns the path of the specified cache entry, or an empty string if cache is null.
     */
    @Override
    public final String getPath(final String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        } else {
            return "";
        }
    }

    @Override
    public final String getTempPath(final String uri) {
        if (cache != null) {
            return cache.getTempPath(uri);
        } else {
            return "";
        }
    }

    /**
     * download relies on this result to choose the file the downloader writes to. An empty string
     * comes back when no map is present.
     */
    @Override
    public final String generatePath(final String uri) {
        if (cache != null) {
            return cache.generatePath(uri);
        } else {
            return "";
        }
    }

    /**
     * Replaces rather than adds, so there is one external listener at a time. Null removes it,
     * because the forwarding code checks for null before calling.
     */
    @Override
    public final void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Starts AudioCacheLoader for the file. A repeated request for the file already loading is
     * dropped, and the map is not touched until the LOADED broadcast arrives.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);
        // Clearing a matching pendingFileName here stops the saver receiver from loading the same
        // file a second time after a direct load request.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * With nothing loaded yet, it loads straight away. For a different file, it records the
     * request and saves the current map first. For the current file, it drops any pending switch.
     * Calling it again before the save finishes only replaces pendingFileName, because saveCache
     * ignores the repeated save, so the latest request is the one loaded.
     */
    public final void switchCache(final String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (currentFileName == null || currentFileName.length() == 0) {
            loadCache(fileName);
            return;
        }
        if (!fileName.equals(currentFileName)) {
            // Save the current cache first; the new one is loaded once saving has finished.
            pendingFileName = fileName;
            saveCache(currentFileName);
        } else {
            pendingFileName = "";
        }
    }

    /**
     * Returns true when the file is already cached or a download was started. Returns false when
     * the map is missing, the uri is empty, or storage is not writable.
     */
    public final boolean download(final String from, final boolean overwrite, final boolean autoplay) {
        if (cache == null || from == null || from.length() <= 0) {
            return false;
        }
        // Example: with overwrite false, an item whose map entry says cached but whose file has
        // been removed fails the exists check below. It is then downloaded again rather than
        // reported as already in cache.
        if (!overwrite && cache.isCached(from)) {
            final String path = cache.getPath(from);
            // Confirm the file is really cached
            final File file = new File(path);
            if (file.exists()) {
                cache.setStatus(from, CacheState.READY);
                broadcastAlreadyInCache(from, path, autoplay);
                return true;
            }
        }
        if (CacheSettings.isStorageWritable()) {
            cache.setStatus(from, CacheState.QUEUED);
            final File dir = new File(cache.getDirectory());
            // Makes sure the cache directory exists before the downloader writes into it; the
            // result of mkdirs is not checked.
            dir.mkdirs();
            // Refresh the item's path with the generated one from now on.
            final String path = cache.generatePath(from);
            cache.setPath(from, path);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", from);
            // Read back after setPath, so this is the freshly generated path.
            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.TO_PATH", cache.getPath(from));
            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", autoplay);
            // The OVERWRITE extra sent to the downloader is false whatever this method's overwrite
            // argument is.
            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.albetro.RingtoneMobileLegendManiac.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Cancels the download associated with {@code uri} if it is currently downloading.
     *
     * @param uri the to-be-canceled download's uri
     */
    public final void cancelDownload(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        final CacheState status = cache.getStatus(uri);
        if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.albetro.RingtoneMobileLegendManiac.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns false unless the map, the uri and writable storage are present and the item is
     * cached. Otherwise it returns true, even though the delete may still be running or, with an
     * empty path, nothing was done.
     */
    public final boolean deleteItem(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CacheSettings.isStorageWritable() || !cache.isCached(uri)) {
            return false;
        }
        final String path = cache.getPath(uri);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                // The callback goes through the delegating setters when it runs, so it updates
                // whichever map is active at that time, and none once onDestroy has dropped it. A
                // failure is sent as an AudioCache ERROR with the path in the message and the uri
                // in FILE.
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleted(final boolean success) {
                        if (success) {
                            setDownloaded(uri, false);
                            setStatus(uri, CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            final String message = getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILE", uri);
                            sendBroadcast(intent);
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the item is reset synchronously and no DELETED
                // broadcast is sent.
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheState.READY);
            }
        }
        return true;
    }

    final void broadcastLoaded(final String fileName) {
        // Broadcast that the cache store has been loaded.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Report the file name of the loaded cache store.
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers work with the string form.
     */
    final void broadcastStatus(final String uri, final CacheState status) {
        // Broadcast the item's status change.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Report the status for this item.
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.STATUS", status.name());
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Used for loader and saver failures and for download errors without a message. FILE is empty
     * and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        // Broadcast that an error has occurred.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastDownloading(final String from, final String to) {
        // Broadcast that the item is downloading.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Report the source uri and destination path.
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", from);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String from, final String to, final boolean autoplay) {
        // Broadcast that the item has been downloaded.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Report the source uri and destination path.
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", from);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.TO_PATH", to);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(final String from, final String to, final boolean autoplay) {
        // Broadcast that the item is already in the cache.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Report the source uri and destination path.
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", from);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.TO_PATH", to);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(final String from, final String to) {
        // Broadcast that the item's file has been deleted.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Report the source uri and destination path.
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI", from);
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; the file name tells receivers which store was
     * affected.
     */
    final void broadcastCancelled(final String fileName) {
        // Broadcast that loading or saving the cache store was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Report the file name of the cache store.
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastSaved(final String fileName) {
        // Broadcast that the cache store has been saved.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Report the file name of the saved cache store.
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Carries no FILE extra, unlike the no-argument variant and the delete-failure broadcast.
     */
    final void broadcastError(final String message) {
        // Broadcast that an error has occurred.
        Intent intent = new Intent();
        intent.setAction("com.albetro.RingtoneMobileLegendManiac.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Report the error message.
        intent.putExtra("com.albetro.RingtoneMobileLegendManiac.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * From API 33 (TIRAMISU), receivers are registered with RECEIVER_NOT_EXPORTED so broadcasts
     * from other apps do not reach them. Earlier versions have no such flag and use the
     * two-argument call.
     */
    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Each call returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Gives this service a map of its own, replacing null or the shared EMPTY instance before
        // the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change the map reports is broadcast, then handed to the external listener
        // if one is set.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String uri, final CacheState status) {
                broadcastStatus(uri, status);
                if (listener != null) listener.onStatusChanged(uri, status);
            }
        });
        // Each receiver is created and registered only if not already present, so none is
        // registered twice.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.albetro.RingtoneMobileLegendManiac.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // A freshly registered receiver starts with no save in progress, so a result for
                // an earlier save no longer matches.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.albetro.RingtoneMobileLegendManiac.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.albetro.RingtoneMobileLegendManiac.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every start intent is expected to carry an action. START only brings the service up.
        final String action = intent.getAction();
        if (action.equals("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME falls back to the default store file, the same one
                // that load uses.
                fileName = "com.albetro.RingtoneMobileLegendManiac_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.albetro.RingtoneMobileLegendManiac_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.albetro.RingtoneMobileLegendManiac.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.albetro.RingtoneMobileLegendManiac.extra.AUTOPLAY", false);
            // The boolean result of download is not reported back to whoever sent the intent.
            download(from, overwrite, autoplay);
        } else if (action.equals("com.albetro.RingtoneMobileLegendManiac.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.extra.FROM_URI");
            deleteItem(from);
        }
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from the save started below, or from
        // downloads still running, reach no receiver of this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The current map is saved under its file name before it is dropped. saveCache returns
        // early on a null cache, so this call must come before the field is cleared. With no file
        // loaded, currentFileName is empty and nothing is saved.
        saveCache(currentFileName);
        // Detaching the listener stops the map from calling back into the destroyed service.
        if (cache != null) cache.setListener(null);
        cache = null;
    }
}

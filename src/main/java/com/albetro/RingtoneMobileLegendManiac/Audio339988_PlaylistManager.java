/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread, driven by LOAD,
 * EXPAND and SAVE action intents, and reports each outcome by broadcast. Every step records a
 * PlaylistStatus through setStatus, both in a field and under key STATUS in a private
 * SharedPreferences file; the static getStatus, isLoading, isSaving and isExpanding read that file
 * back from any context. A loaded or expanded playlist goes into a static field that EXPAND and
 * SAVE then work from, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is caught
 * in onStartCommand on the main thread, and it flags the loader, the expander and the cancelled
 * field.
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

public class Audio339988_PlaylistManager
extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist=null;

  /**
   * Replaced by each load or save; volatile because onStartCommand and onDestroy run on the main
   * thread and mark it cancelled while the worker thread may still be using it.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Mirrors the value setStatus last wrote; broadcastError and the not-loaded broadcast send its
   * name, so a status must be set before either is sent.
   */
  private volatile PlaylistStatus status;

  /**
   * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
   * before expanding.
   */
  private volatile boolean cancelled;

  public Audio339988_PlaylistManager()
  {
    super("Audio339988_PlaylistManager");
    // Each new instance starts at UNKNOWN in memory, while the preferences file may still hold the
    // status written by an earlier instance.
    this.status=PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
   * open leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long now = System.currentTimeMillis();
        // now is taken before open, so the age is measured from the moment loading began.
        this.loader.open(this, fileName);
        if (!this.loader.isCancelled() && !this.loader.hasFailed())
        {
          // Example with the default max age of one day (86,400,000 ms): a file stamped 90,000,000
          // ms before now is STALE. A maxAgeMillis of zero or less skips the check, and any age is
          // accepted.
          long age = now - this.loader.timestamp;
          // a negative age also counts as stale
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // The file is read only after it passes the age check, so a stale file is never parsed.
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          return playlist;
        }
        if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both exceptions reach this point, and null is returned; the caller then sends
      // PLAYLIST_NOT_LOADED carrying NOT_FOUND or ERROR_LOADING.
      setStatus(failureStatus);
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Same file and key that setStatus writes; valueOf needs the stored string to be a
    // PlaylistStatus constant name, which is the form setStatus stores.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager", MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS"))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Lets other code supply the playlist that a later EXPAND or SAVE works on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty file name, skips the save and falls through to
    // ERROR_SAVING and an error broadcast.
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      // SAVE has already set SAVING, but the save-after-expand path arrives here with EXPANDED, so
      // it is set again.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached on invalid input or after an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  // keeps the status in memory and in the shared preferences so other components can query it
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a getStatus call made just after this returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status sent is whatever was last set, so callers set the failure status before calling
    // this.
    errorIntent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    // EXPANDING counts as loading as well.
    return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    // EXPANDING counts as saving as well.
    return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone; a pending or running load is marked cancelled, and a
    // pending or running expand is cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME");
      // With no max-age extra, one day applies.
      long maxAgeMillis = intent.getLongExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if (fileName != null && !"".equals(fileName))
      {
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Any cancellation, whether the service flag, the loader or the expander, overrides the
        // result, and even a loaded playlist is then dropped and reported as CANCELLED_LOADING.
        if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
        {
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This is set before the broadcast, so receivers calling getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(loadedIntent);
            return;
          }
          // The status sent says why nothing was loaded, for example STALE or NOT_FOUND as set in
          // loadPlaylist.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // A missing or empty file name ends here without any attempt to open a file.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // A local copy of the static field, so the checks and the expand below all use the same
      // playlist.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // Each of these ids is passed to getStringArray, and the four arrays go together into
      // expand.
      int filesResId = intent.getIntExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME");
      // An empty file name turns saving off; a null one passes this check, but savePlaylist then
      // rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        expandedPlaylist = null;
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expanded playlist keeps the source's id and name.
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander currentExpander = this.expander;
            // author, language, genre and artwork come across from the source unchanged.
            currentExpander.author = sourcePlaylist.author;
            currentExpander.language = sourcePlaylist.language;
            currentExpander.genre = sourcePlaylist.genre;
            currentExpander.artwork = sourcePlaylist.artwork;
            expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // This is checked again after building, since a cancel can land while expand runs.
      if (this.expander != null && this.expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As on the LOAD path, the field is set before the broadcast so receivers can read the new
        // playlist.
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        sendBroadcast(expandedIntent);
        // The save runs after the expanded broadcast, so the stored status passes from EXPANDED to
        // SAVING and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, fileName);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current; if none is set, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.sampledev.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && "com.sampledev.RingtoneMobileLegendManiac.Audio339988.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      // onStartCommand runs on the main thread before the intent is queued, so this can reach a
      // load or expand already running on the worker.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}

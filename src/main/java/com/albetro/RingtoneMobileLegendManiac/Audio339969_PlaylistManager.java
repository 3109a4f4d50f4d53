/*
 * Runs load, expand and save requests for a playlist one intent at a time on the IntentService
 * worker thread, keeping the last loaded or expanded playlist in a static field that EXPAND and
 * SAVE then use. Each step writes a status to the service's private SharedPreferences, which other
 * components poll through getStatus and the is* helpers, and results go out as broadcasts carrying
 * FILENAME, STATUS or PLAYLIST_ID extras. A CANCEL intent is caught in onStartCommand and flags
 * the running loader or expander, and the worker then reports the cancellation. EXPAND can chain
 * straight into a save.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339969_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; it is set by a successful LOAD, a successful
	 * EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Not reset anywhere in this class, so once a CANCEL arrives it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last value given to setStatus, read by the broadcasts and by
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio339969_PlaylistManager() {
		super("Audio339969_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure or staleness and leaves the reason in status, with FRESH
	 * only when the file was read.
	 */
	private Playlist loadPlaylist(String filename, long freshnessWindowMilliSecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				
				// A cancel without failure sets no status here; onHandleIntent sees
				// storage.isCancelled and reports CANCELLED_LOADING.
				if (storage.isCancelled() || storage.hasFailed()) {
					if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				} else {
					// Example: with the default window of 86,400,000 ms, a file stamped 90,000,000
					// ms ago gives age 90,000,000, above the window, so it is STALE; a window of 0
					// or less skips the check.
					long age = now - storage.timestamp;
					
					// A stored playlist older than the allowed age (or dated in the future) is stale
					if (freshnessWindowMilliSecs > 0L
							&& (age < 0L || age > freshnessWindowMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				playlist = storage.read(this);
				setStatus(PlaylistStatus.FRESH);
				
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; the stored string always comes from
	 * setStatus via name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(
				"com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS"))
			currentStatus = PlaylistStatus.valueOf(sp.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return currentStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so a caller waiting on either treats an
	 * expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
	 * broadcast; only an IOException from save reaches the error tail below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set here as well as in the SAVE branch because the save-after-expanding path enters
		// directly, and onDestroy relies on SAVING to leave a save running.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		
		if (storage == null) {
			return;
		}
		
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Loads and expansions still running or pending are cancelled, but a loader is not marked
	 * cancelled while the status is SAVING.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isRunning() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME");
				// A missing MAX_AGE extra means one day; 0 or less accepts any age.
				long freshnessWindowMilliSecs = intent.getLongExtra(
						"com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, freshnessWindowMilliSecs);
				
				// A CANCEL arriving mid-load only flips flags, so it is turned into
				// CANCELLED_LOADING here; an expander cancelled by an earlier EXPAND in this
				// instance also counts.
				if (cancelled
						|| (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent intentLoaded = new Intent();
						intentLoaded.setAction("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						
						intentLoaded.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intentLoaded);
					}
				} else {
					Intent intentNotLoaded = new Intent();
					intentNotLoaded.setAction("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever reason loadPlaylist recorded, such as STALE or NOT_FOUND.
					intentNotLoaded.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS", status.name());
					intentNotLoaded.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentNotLoaded);
				}
				
			} else if ("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// the error broadcast has neither filename nor id.
				Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				
				playlistId = oldPlaylist.id;
				
				// The caller must supply all four ids as string-array resources; a missing extra
				// defaults to 0, which getStringArray rejects with Resources.NotFoundException.
				filesResId = intent.getIntExtra(
						"com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra(
						"com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra(
						"com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra(
						"com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty test, since "".equals(null) is false, and
				// savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(
						"com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources r = getResources();
					
					if (r != null) {
						this.expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.name);
						
						if (this.expander != null) {
							files = r.getStringArray(filesResId);
							titles = r.getStringArray(titlesResId);
							descriptions = r.getStringArray(descriptionsResId);
							trackTypes = r.getStringArray(trackTypesResId);
							// Copying the four timestamps makes the expanded playlist keep the old
							// one's dates.
							this.expander.createdAt = oldPlaylist.createdAt;
							this.expander.fetchedAt = oldPlaylist.fetchedAt;
							this.expander.expiresAt = oldPlaylist.expiresAt;
							this.expander.modifiedAt = oldPlaylist.modifiedAt;
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// On cancel, currentPlaylist keeps the old playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						Intent intentExpanded = new Intent();
						intentExpanded.setAction("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						intentExpanded.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(intentExpanded);
					}
					
					// Runs after the EXPANDED broadcast in the same worker call, so status moves
					// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if ("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; null ends in ERROR_SAVING inside
				// savePlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				
			} else if ("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a request still
		// inside onHandleIntent; the CANCEL intent is still passed to super.
		if (intent != null && "com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = this.getSharedPreferences(
				"com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager",
				MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the in-memory status, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.albetro.RingtoneMobileLegendManiac.Audio339969.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.albetro.RingtoneMobileLegendManiac.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}
}

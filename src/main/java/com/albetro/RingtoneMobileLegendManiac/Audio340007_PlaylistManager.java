/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. A loaded or expanded playlist
 * is kept in the static currentPlaylist. Expand and save requests read that playlist, so an expand
 * needs an earlier load or a call to setCurrentPlaylist. Each stage writes its PlaylistStatus to a
 * volatile field and to private shared preferences, where other components poll it through
 * readStatus and the is* helpers. Cancel intents are caught in onStartCommand on the main thread,
 * so they can flag the running loader or expander while the worker is still busy.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A helper service for asynchronously, loading, expanding, and saving playlists.
 *
 */
public class Audio340007_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent dispatches on these actions, except CANCEL, which takes effect in
	 * onStartCommand.
	 */
	public static final String
		ACTION_LOAD = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager.action.CANCEL";

	/**
	 * EXTRA_STATUS carries the PlaylistStatus name on error and not-loaded broadcasts.
	 */
	public static final String
		EXTRA_MAX_AGE_MILLISECS = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILENAME = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = "com.example.RingtoneMobileLegendManiac.PlaylistManager.extra.STATUS";

	public static final String
		BROADCAST_PLAYLIST_LOADED = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager.broadcast.ERROR";

	/**
	 * These name the preferences file and the key in it that holds the status as an enum name.
	 */
	private static final String STATUS_NAME = "com.example.RingtoneMobileLegendManiac.Audio340007.PlaylistManager";
	private static final String STATUS_PROPERTY = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with callers of the getter and
	 * setter.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The three fields below are volatile because the worker thread writes them and onStartCommand
	 * or onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;

	/**
	 * This in-memory copy is what broadcastError and the not-loaded broadcast send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio340007_PlaylistManager() {
		super("Audio340007_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that matches no enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PROPERTY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PROPERTY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns null when the load was cancelled or failed, when the file is too old (STALE), or on
	 * I/O failure. maxAge <= 0 turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so age is measured from when this request started.
				long timestamp = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancel leaves the status to the caller; a failure is ERROR_LOADING.
					if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// With the default one-day maxAge of 86,400,000 ms, a file stamped 30 hours
				// earlier has an age of 108,000,000 and is STALE. A timestamp in the future gives
				// a negative age, which is also STALE.
				long age = timestamp - loader.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				// FRESH is set only after read returns without throwing.
				updateStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// With a missing playlist or filename, the error broadcast carries no filename extra when
		// filename is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// The loader is stored in the field so that onDestroy can see it; onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent finishedIntent = new Intent();
			finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			finishedIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(finishedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the status is stored before any broadcast that follows,
		// and receivers calling readStatus see it.
		SharedPreferences prefs = getSharedPreferences(STATUS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PROPERTY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers must set the status first, because the broadcast copies the current field.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio340007_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio340007_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and as saving below, because an expand may save its
		// result afterwards.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio340007_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so tearing down the service does not interrupt
		// a write in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age is one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH as its side effect.
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation can come from the flag, a cancelled loader, or an expander
				// cancelled earlier.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent finishedIntent = new Intent();
						finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers can fetch it
						// with getCurrentPlaylist.
						currentPlaylist = playlist;
						finishedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(finishedIntent);
					}
				} else {
					Intent notFoundIntent = new Intent();
					notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					notFoundIntent.putExtra(EXTRA_STATUS, status.name());
					notFoundIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notFoundIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before the source is checked, so pollers see the request as
				// busy at once.
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				String id = null;
				int filesResId;
				int titlesResId;
				int descsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfter;
				Playlist playlist = null;
				if (source != null) {
					id = source.id;
					// Resource ids default to 0; getStringArray throws Resources.NotFoundException
					// for an id that does not exist.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source's timestamp, size, name and source are copied, so the
								// expanded playlist keeps the origin and age of the loaded one.
								expander.timestamp = source.timestamp;
								expander.sourceSize = source.sourceSize;
								expander.sourceName = source.sourceName;
								expander.source = source.source;
								playlist = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A cancel from onStartCommand can arrive while expand runs; its result is then
				// dropped, even if one was built.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent finishedIntent = new Intent();
						finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast and
						// before the save, so the save writes the expanded list.
						currentPlaylist = playlist;
						finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(finishedIntent);
					}
					// The save runs next on the same worker thread, so its SAVED or error
					// broadcast comes after EXPANDED.
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING and broadcasts an
				// error.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancelling reaches the request
		// in progress. The intent is still passed to super, and onHandleIntent ignores it later.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

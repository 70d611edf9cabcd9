/*
 * Runs playlist loading, expansion and saving as queued background jobs, one intent at a time on
 * the IntentService worker thread. A single static current playlist is shared by every job and by
 * the static accessors: a successful load or expand replaces it, and a save writes it to a file.
 * Each step stores a status both in a field and in SharedPreferences, so other components can ask
 * about progress through the static status checks without a service instance. Results are sent as
 * in-process local broadcasts. A cancel request is handled at once on the main thread in
 * onStartCommand, and the worker checks for it after a job's blocking steps.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590158671_f5eb6c4700_PlaylistManager extends IntentService {

	/**
	 * The action strings, and the broadcast strings below, all begin with the SHARED_PREFERENCES
	 * value followed by a dot. The extras do not, so getActionPrefix matches actions and
	 * broadcasts only.
	 */
	public static final String ACTION_EXPAND = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager.broadcast.ERROR";

	/**
	 * Sent when a load ends without a playlist and without being cancelled. The status extra gives
	 * the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private LocalBroadcastManager broadcastManager;

	public static final String SHARED_PREFERENCES = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158671_f5eb6c4700.PlaylistManager";

	public static final String EXTRA_FILENAME = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent the limit is one day. A value of 0 or less turns off the age check
	 * entirely.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.PLAYLIST_ID";

	public static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance within the process and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Only ever set to true, so every later job handled by this same instance sees the
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field rather than a local so that cancel and onDestroy can reach the load or save
	 * that is in progress.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1590158671_f5eb6c4700_PlaylistManager() {
		super("Audioplayer_1590158671_f5eb6c4700_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is written. Loads and expansions are
		// cancelled when the service is destroyed.
		if (this.status != LoadStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LoadStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The age limit is read before the filename is validated, because the same default
			// applies to every load.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist newPlaylist = loadPlaylist(filename, maxAge);
			// Checked after loadPlaylist returns, because a cancelled load sets no status there. A
			// cancelled expander left over from an earlier EXPAND in this instance also sends a
			// load down this path.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newPlaylist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else if (newPlaylist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only on success, so a failed or stale load keeps
				// the previous one.
				currentPlaylist = newPlaylist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current at this moment. If there is none, savePlaylist
			// reports ERROR_SAVING.
			setStatus(LoadStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);
			Playlist newPlaylist = null;
			// A snapshot taken here means setCurrentPlaylist on another thread cannot change the
			// source during expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = sourcePlaylist.id;
			Resources resources = null;
			String [] files = null;
			String [] titles = null;
			String [] descriptions = null;
			String [] trackTypes = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename still passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				resources = getResources();
				if (resources != null) {
					// Stored in the field before building, so a cancel arriving during addTracks
					// or build can stop it.
					expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.title
					);
					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.category = sourcePlaylist.category;
						expander.author = sourcePlaylist.author;
						expander.description = sourcePlaylist.description;
						expander.coverImage = sourcePlaylist.coverImage;

						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancellation during building is reported with the source playlist's id, not with
			// the id of a partial result.
			if (expander != null && expander.isCancelled()) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist == null) {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(LoadStatus.EXPANDED);
			// AudioService is given the expanded playlist before currentPlaylist is replaced.
			AudioService.playlistExpanded(newPlaylist);
			if (newPlaylist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			// Saving comes after the EXPANDED broadcast and overwrites the EXPANDED status with
			// SAVING and then SAVED or ERROR_SAVING.
			if (saveAfter) {
				savePlaylist(newPlaylist, filename);
			}
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. Otherwise it converts the stored enum
	 * name back with valueOf.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				result = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Both copies must be updated. The field feeds the broadcasts, and the preference feeds
	 * readStatus callers in other components.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_KEY, newStatus);
	}

	private void writeStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * This check and the two below read the persisted status, so callers in other components get
	 * an answer without holding a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * The status extra carries the reason for the error. The filename and playlist id are added
	 * only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Also used after expansion, which is why SAVING is set again here even though the SAVE action
	 * already set it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		// Replaces any earlier loader, so a later cancel reaches this save.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
	 * set for each case except cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return result;
		}
		try {
			// The time is taken before open, so a slow read does not make the file look older.
			// Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms old,
			// the age is greater than the limit and the status becomes STALE. A timestamp in the
			// future gives a negative age and is also STALE.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(LoadStatus.STALE);
				} else {
					result = loader.toPlaylist(this);
					setStatus(LoadStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent sends the LOADED
					// broadcast and sets the shared playlist.
					AudioService.playlistLoaded(result);
				}
			} else if (loader.isFailed()) {
				setStatus(LoadStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1590158671_f5eb6c4700_PlaylistManager.class
		);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the saved file is used no matter how old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public static String getActionPrefix() {
		return SHARED_PREFERENCES + ".";
	}
}

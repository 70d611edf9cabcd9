/*
 * Background service that loads a playlist file, builds an expanded playlist from string-array
 * resources, or writes a playlist to a file. Each request moves a LoadStatus through steps such as
 * LOADING then FRESH, or EXPANDING, EXPANDED, SAVING, SAVED. Every step is also written to shared
 * preferences, so readStatus works from any context. A finished load or expand replaces the static
 * current playlist before its broadcast goes out. A CANCEL intent marks the active loader or
 * expander on the main thread, and the worker checks those flags after each step, reporting a
 * CANCELLED status instead of a result.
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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is stored in shared preferences, and results go out as local broadcasts whose
 * actions start with the prefix below.
 */
public class Audioplayer_1590158673_cca60e707e_PlaylistManager extends IntentService
{
	/**
	 * Static, so activities and AudioService can read the playlist without binding. Every
	 * successful load or expand broadcast replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * The reader or writer in use. It is replaced at each load and save so that a cancel reaches
	 * the current one.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set only while expanding. It stays set afterwards, so the load check in onHandleIntent also
	 * looks at it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so later requests handled by this instance
	 * also report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; // Send this when an error is detected

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Preference file holding the last status, so other components can query progress through
	 * readStatus.
	 */
	private static final String STATUS_FILENAME = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Receivers can match broadcast actions against this, since BROADCAST_PREFIX starts with it.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Written from the main thread as well as from the worker's broadcasts. The last write wins.
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Reads the stored status rather than a live field. The result still holds after the service
	 * has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);

		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Like isLoadingOrExpanding, it reads the stored status, not the live field.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * True once the last request ended in a save, so a screen that stops need not save the same
	 * playlist again.
	 */
	static boolean isSaved(ContextWrapper context)
	{
		return readStatus(context) == LoadStatus.SAVED;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);

		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * commit() blocks the worker thread until the status is written to disk.
	 */
	private void writeStatus(String key, LoadStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);

		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();

			if ( editor != null )
			{
				// Stores the enum name, which readStatus turns back into a LoadStatus with
				// valueOf.
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		// Uses the caller's context, so it reads the same private file that writeStatus writes.
		SharedPreferences preferences = context.getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);

		if ( preferences != null && preferences.contains(STATUS_KEY) )
			status = LoadStatus.valueOf(preferences.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));

		return status;
	}

	public Audioplayer_1590158673_cca60e707e_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1590158673_cca60e707e_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Local broadcasts reach only receivers inside this app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If we're getting destroyed in the middle of loading/expanding, 
		// assume cancelling was requested
		if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()) )
			loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;

		// cancel is only called while the expander is still running or waiting to run.
		if ( expander != null && (expander.isRunning() || expander.isPending()) )
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Keeps the field and the stored copy in step. broadcastError sends the field's value.
	 */
	private void setStatus(LoadStatus newStatus)
	{
		status = newStatus;
		writeStatus(STATUS_KEY, newStatus);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			// Intents with an unknown action fall through every branch and do nothing.
			final String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) )
			{
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 86400000 ms, which is 24 hours.
				// createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename) )
				{
					// A missing or empty filename fails at once, without creating a loader.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading because a cancel can arrive during the read. Once
					// cancelled, CANCELLED_LOADING is reported even if a playlist was read.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled()) )
					{
						if (playlist != null)
							broadcastPlaylistLoaded(filename, playlist);
						else
						{
							// Here status still holds what loadPlaylist set, such as NOT_FOUND or
							// STALE, and listeners receive it in EXTRA_STATUS.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
				// Set before checking for a playlist, so isExpanding is true even when the request
				// then fails.
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// what is being expanded.
				final Playlist playlistToExpand = currentPlaylist;
				// These defaults stay in effect when there is no current playlist. In that case
				// the error broadcast has neither id nor filename.
				String playlistID = null;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (playlistToExpand != null)
				{
					playlistID = playlistToExpand.id;
					// All four ids must name string arrays. A missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResID =
						intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResID =
						intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID =
						intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID =
						intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) )
						saveAfterExpanding = true;

					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if ( playlistToExpand != null )
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Stored in the field before any work starts, so a cancel arriving
							// during addTracks can reach it.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

							if ( expander != null )
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// The expanded playlist keeps the original's author, category,
								// description and cover; only its tracks come from the resources.
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.description = playlistToExpand.description;
								expander.coverImage = playlistToExpand.coverImage;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Precedence is: no playlist, then cancellation, then success. A cancelled
				// expander wins even if a playlist was built.
				if (playlistToExpand == null)
				{
					// With no current playlist the expander is never created, so this branch
					// always wins the precedence.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else if (expander != null && expander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (playlist != null)
				{
					setStatus(LoadStatus.EXPANDED);
					// AudioService is told about the expanded playlist. The broadcast makes it
					// current.
					AudioService.playlistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);

					// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if ( ACTION_SAVE.equals(action) )
			{
				// savePlaylist sets SAVING again. Both writes are needed, because a rejected
				// playlist or filename skips the second one.
				setStatus(LoadStatus.SAVING);
				// Saves the static current playlist. If none has been loaded or expanded, the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ( ACTION_CANCEL.equals(action) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread as soon as an intent arrives, while onHandleIntent
	 * waits behind the running job. Cancelling is therefore done here, so it can reach the work in
	 * progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			// The flag is read by onHandleIntent on the worker thread, which is why the field is
			// volatile.
			cancelled = true;

			if ( loader != null )
				loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;

			if ( expander != null )
				expander.cancel();

			// stopSelf with no start id ends the service even if other intents are queued.
			// onDestroy then runs and cancels anything still active.
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued. onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds the intent that starts a LOAD request for the given file name.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590158673_cca60e707e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 turns off the staleness check, so any existing file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable. The status
	 * records which.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Each load gets a fresh reader, so a cancel flag left on an earlier one does not carry
		// over.
		loader = new Playlist.PlaylistFile();

		if ( loader != null )
		{
			try // Try loading an existing file
			{
				// Taken before open, so the time spent reading does not count toward the file's
				// age.
				long nowMillis = System.currentTimeMillis();
				// Throws FileNotFoundException when the file does not exist, which leads to
				// NOT_FOUND.
				loader.open(this, playlistFilename);

				if (!loader.isCancelled() && !loader.isFailed() )
				{
					boolean valid = true;
					// Example: a timestamp of 1000 and a now of 5000 give an age of 4000 ms.
					long ageMillis = nowMillis - loader.timestamp;

					// Example: a file written 25 hours ago with a limit of 86400000 has an age of
					// 90000000, so it is STALE. A timestamp in the future (negative age) is also
					// STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis) )
					{
						valid = false;
						setStatus(LoadStatus.STALE);
					}

					if (valid)
					{
						// FRESH is set only after the conversion returns. An IOException from it
						// leads to ERROR_LOADING instead.
						playlist = loader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService gets the playlist before the LOADED broadcast is sent from
						// onHandleIntent.
						AudioService.playlistLoaded(playlist);
					}
				}
				else if ( loader.isFailed() )
					setStatus(LoadStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING.
	 * Replacing loader here means a later cancel or onDestroy targets this writer.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename) )
		{
			setStatus(LoadStatus.SAVING);
			// The writer is built from the playlist that is about to be written.
			loader = new Playlist.PlaylistFile(playlist);

			if ( loader == null )
				return;

			try
			{
				loader.write(this, filename);
				setStatus(LoadStatus.SAVED);
				// The SAVED broadcast is sent only after write returns without throwing.
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached when the input is rejected or the write throws. The error broadcast carries the
		// filename, which may be null.
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Report the playlist has been loaded.
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		// A null playlist sends nothing and leaves the current playlist as it was.
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so receivers calling getCurrentPlaylist see the loaded
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the playlist becomes current before receivers are told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Carries only the filename. The playlist id is not included.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Report an error
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the field's value, so each caller must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());

		// The filename and id extras are added only when given, so receivers must allow them to be
		// missing.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(intent);
	}
}

/*
 * Runs playlist loading, expansion and saving as queued work on one worker thread, with the
 * intent's action choosing the job. Each job records its progress as a LoadStatus, kept both in a
 * field and in a private SharedPreferences file, so the static isLoading, isSaving and isExpanding
 * checks can answer from any context without the service instance. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The playlist last loaded
 * or expanded sits in a static field, which expansion and saving then read. Cancel intents act in
 * onStartCommand, before queueing, by flagging the current file handler and expander.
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

public class Audioplayer_1590158695_3b2473be77_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String PREF_FILE = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives service instances. It is set after a successful load or expansion, or
     * through setCurrentPlaylist, and it is the input of ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * replaces this handler for each load or save. Setting its mode to CANCELLED is how a running
     * open is told to stop.
     */
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after loading and before
     * expanding; nothing in this class clears it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1590158695_3b2473be77_PlaylistManager() {
        super("Audioplayer_1590158695_3b2473be77_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check, so the saved file loads however old it is.
     * An intent without this extra would instead get a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590158695_3b2473be77_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale file (STALE), a missing file (NOT_FOUND) or an IOException
     * (ERROR_LOADING), and for a file that is not a saved playlist (ERROR_LOADING). It also
     * returns null, without changing the status, when open() reports cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        LoadStatus loadStatus;
        Playlist playlist = null;
        // A new handler for each call, so a cancel from onStartCommand reaches the one currently
        // in use.
        this.fileHandler = new Playlist.PlaylistFile();
        if (this.fileHandler == null) {
            return playlist;
        }
        try {
            // The time is taken before open(), so age is measured from the request. With a one-day
            // limit (86,400,000 ms), a file saved 3,600,000 ms earlier is FRESH. A file saved
            // 90,000,000 ms earlier, or stamped later than now (a negative age), is STALE.
            long time = System.currentTimeMillis();
            this.fileHandler.open(this, filename);
            if (!this.fileHandler.isCancelled() && !this.fileHandler.isFailed()) {
                long savedTime = this.fileHandler.timestamp;
                // A non-positive max age disables the staleness check
                if (maxAgeMillis <= 0 || time - savedTime >= 0 && time - savedTime <= maxAgeMillis) {
                    playlist = this.fileHandler.toPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told before returning; the static currentPlaylist is set by
                    // onHandleIntent only after its cancellation check.
                    AudioService.playlistLoaded(playlist);
                    return playlist;
                }
                setStatus(LoadStatus.STALE);
                return playlist;
            }
            // A cancelled open leaves the status at LOADING here; the caller then sees isCancelled
            // and records CANCELLED_LOADING.
            if (this.fileHandler.isFailed())
                setStatus(LoadStatus.ERROR_LOADING);
            return playlist;
        } catch (FileNotFoundException e) {
            loadStatus = LoadStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            loadStatus = LoadStatus.ERROR_LOADING;
        }
        setStatus(loadStatus);
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key was never written. valueOf
     * throws for any string that is not a LoadStatus name, and saveStatus keeps to that rule by
     * writing name().
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_KEY_STATUS)) {
            return LoadStatus.UNKNOWN;
        }
        return LoadStatus.valueOf(prefs.getString(PREF_KEY_STATUS, LoadStatus.UNKNOWN.name()));
    }

    /**
     * Shared prefix for every action and broadcast name, so senders and receivers must match it
     * exactly.
     */
    public static String getActionPrefix() {
        return "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a fresh PlaylistFile. A null playlist, a null or empty filename,
     * or an IOException all end in ERROR_SAVING and an error broadcast carrying the filename.
     * Success records SAVED before broadcasting.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            this.fileHandler = new Playlist.PlaylistFile(playlist);
            if (this.fileHandler == null) {
                return;
            }
            try {
                this.fileHandler.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step. The
     * field feeds broadcast extras; the preference feeds the static queries.
     */
    private void setStatus(LoadStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows on this thread.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failure status first.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        // EXPANDING counts here and in isSaving as well, so a running expansion reports both
        // loading and saving as busy.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below relies on this, and onCreate runs before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a load or save in progress as cancelled, unless the status is SAVING, so a save
        // already under way is not cut short.
        if (!(this.status == LoadStatus.SAVING || this.fileHandler == null || (!this.fileHandler.isLoading() && !this.fileHandler.isSaving()))) {
            this.fileHandler.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to one day (86,400,000 ms).
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over whatever status loadPlaylist set, even a FRESH load, and
                // is reported as CANCELLED_LOADING through the error broadcast.
                if (this.cancelled || ((this.fileHandler != null && this.fileHandler.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers that call getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell a stale file from a missing one.
                    statusIntent.putExtra(EXTRA_STATUS, this.status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(statusIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist currentPlaylist = Audioplayer_1590158695_3b2473be77_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each id must name a string array resource. The four arrays supply the files,
                    // titles, descriptions and track types handed to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string. A null
                    // filename passes this test, and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts stops here, with the current
                    // playlist's id in the error broadcast.
                    if (this.cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                // Carry the playlist's metadata over to the expanded playlist
                                this.expander.author = currentPlaylist.author;
                                this.expander.coverImage = currentPlaylist.coverImage;
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                expandedPlaylist = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build shows up on the expander and
                    // is reported even if a playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // Receives the expanded playlist before the static field is swapped
                        // below.
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1590158695_3b2473be77_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist is loaded, so the error carries no id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves the static current playlist; with none loaded, savePlaylist records
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread rather than queued, because the worker stays busy with
        // the job being cancelled until it ends. The volatile fields let that job see the request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileHandler != null) {
                this.fileHandler.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}

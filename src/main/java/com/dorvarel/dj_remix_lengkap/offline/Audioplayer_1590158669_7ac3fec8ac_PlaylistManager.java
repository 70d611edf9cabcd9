/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome through local broadcasts and records a LoadStatus in SharedPreferences, so other
 * components can poll progress through the static is/get helpers. LOAD reads a file through
 * Playlist.PlaylistFile, checks its age and publishes the result as the static current playlist.
 * EXPAND rebuilds that current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it; SAVE writes the current playlist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, because onHandleIntent handles queued
 * intents one at a time and a cancel queued behind a long load would come too late.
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

public class Audioplayer_1590158669_7ac3fec8ac_PlaylistManager
        extends IntentService {

    /**
     * Set in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives a single service instance within the process; EXPAND and SAVE both
     * start from it, so one of them run before any successful LOAD or EXPAND finds it null and
     * reports an error.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing here resets it, but a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, kept in step by setStatus; onDestroy and the
     * broadcasts read it.
     */
    private volatile LoadStatus status =
            LoadStatus.UNKNOWN;

    /**
     * Volatile so a cancel from the main thread reaches whichever loader is running. savePlaylist
     * replaces it with a writer, so it may hold either a reader or a writer.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1590158669_7ac3fec8ac_PlaylistManager() {
        super("Audioplayer_1590158669_7ac3fec8ac_PlaylistManager");
    }

    /**
     * Counts EXPANDING as loading too; reads the persisted value, so callers need no reference to
     * the service.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final LoadStatus status =
                getStatus(contextWrapper);
        return status == LoadStatus.LOADING || status ==
                LoadStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. putStatus stores value.name(), so the
     * stored string converts back through valueOf.
     */
    static LoadStatus getStatus(final ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager",
                           Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS")) {
            return LoadStatus.valueOf(
                        sharedPreferences.getString(
                                "STATUS",
                                   LoadStatus.UNKNOWN.name()));
        } else
            return LoadStatus.UNKNOWN;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final LoadStatus status =
                getStatus(contextWrapper);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * Also reports true while EXPANDING, since an expansion may end in a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final LoadStatus status =
                getStatus(contextWrapper);
        return status == LoadStatus.SAVING || status ==
                LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * Non-CANCEL intents pass straight through. For CANCEL, the flag and the loader or expander
     * are marked at once, before the worker thread reaches the intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    // The LOAD branch and loadPlaylist test isCancelled() after the read returns
                    // and then report CANCELLED_LOADING.
                    playlistLoader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent; CANCEL does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write can finish. An active load or a save
        // started under another status is marked cancelled; the expander is cancelled in either
        // case.
        if (this.status !=
                LoadStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isLoading() ||
                     playlistLoader.isSaving())) {
                playlistLoader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                 playlistExpander.isPending())) playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Always updates the field and the stored value together. commit writes synchronously, so a
     * getStatus call elsewhere sees the change as soon as this returns.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final LoadStatus value) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager",
                            Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Persisted before reading so isLoading reports true for the whole read.
                setStatus(LoadStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing. For example, with 86,400,000 ms
                // and a file stamped two days ago, the age of 172,800,000 exceeds it and
                // loadPlaylist returns null with STALE. createLoadIntent passes 0, which turns the
                // check off.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                                       DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked before the success path so a playlist that finishes loading as a
                    // cancel arrives is dropped. CANCELLED_LOADING then replaces whatever
                    // loadPlaylist stored.
                    if (this.cancelled ||
                            playlistLoader != null &&
                            playlistLoader.isCancelled() ||
                            playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The playlist becomes current before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // status still holds the reason loadPlaylist set, such as STALE or
                        // NOT_FOUND, and is sent as EXTRA_STATUS.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A null or empty filename is rejected without touching storage.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                // Works on the current playlist, which a LOAD or an earlier EXPAND must have set.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expansion succeeds.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                   false);
                    Playlist expandedPlaylist = null;
                    // A cancel that lands before this point skips building the expander entirely.
                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the tracks are added, so a CANCEL during
                            // addTracks can reach it through onStartCommand.
                            this.playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                final String[] files = resources
                                        .getStringArray(filesId);
                                final String[] titles = resources
                                        .getStringArray(titlesId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesId);
                                // The expander starts from the id and title only, so the remaining
                                // metadata is copied across from the source playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.coverImage = playlist.coverImage;
                                expandedPlaylist =
                                        playlistExpander.addTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // An expansion cancelled while running is discarded even if build returned a
                    // playlist.
                    if (this.playlistExpander != null &&
                            this.playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // AudioService is told first, then the playlist becomes current and
                        // PLAYLIST_EXPANDED goes out. The optional save follows, so its
                        // PLAYLIST_SAVED or ERROR broadcast comes after, and status moves on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);

                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    // Without a current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist handles a null current playlist or an empty filename by reporting
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service. The maximum age of 0 means a file of any
     * age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadPlaylistIntent = new Intent(Audioplayer_1590158669_7ac3fec8ac_PlaylistManager.LOAD,
                                             null,
                                             context,
                                             Audioplayer_1590158669_7ac3fec8ac_PlaylistManager.class);
        loadPlaylistIntent.putExtra(Audioplayer_1590158669_7ac3fec8ac_PlaylistManager.EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(Audioplayer_1590158669_7ac3fec8ac_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    /**
     * Returns null on a stale, cancelled, failed or missing file; the status it leaves says which.
     * A fresh loader is made on each call and kept in the field so a cancel can reach it. On
     * cancellation the status stays LOADING, and the caller detects it with isCancelled.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        playlistLoader =
                new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before open, so age is measured from when the request started. A negative
                // age means the stamp lies in the future, and that is treated as stale too.
                final long timeNow = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = timeNow - playlistLoader.timestamp;
                    if (maxAgeMilliSecs > 0 &&
                            (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService hears of the playlist here, before the LOAD branch makes it
                    // current and broadcasts it.
                    AudioService.playlistLoaded(playlist);
                } else if (playlistLoader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first; a
                // missing file therefore reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path except a successful write falls through to ERROR_SAVING and an error broadcast;
     * the early return on success skips them. The writer replaces playlistLoader, so onDestroy and
     * CANCEL act on it.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is read when the broadcast is sent, so callers must call setStatus first. The
     * filename and id are added only when present, so receivers must allow for either being
     * missing.
     */
    private void broadcastError(final String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Carries only the filename; receivers use getCurrentPlaylist for the content.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }


    /**
     * Action and broadcast names share the prefix that getActionPrefix returns, while the EXTRA_
     * keys use a shorter prefix without the class segment.
     */
    private static final String LOAD =
            "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.action.LOAD";
    private static final String CANCEL =
            "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED =
            "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Key for the file to read or write, used by LOAD, EXPAND and SAVE and echoed back in the
     * result broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.STATUS";

    private static final String EXPAND =
            "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_EXPANDED =
            "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * These four keys carry resource ids of string arrays. A missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent for every failure and cancellation, with EXTRA_STATUS telling them apart.
     */
    private static final String ERROR =
            "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.broadcast.ERROR";

    private static final String SAVE =
            "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_SAVED =
            "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Matches the start of every action and broadcast name above but not the EXTRA_ keys, so
     * callers outside this class can recognise this service's broadcasts without the private
     * constants.
     */
    public static String getActionPrefix() {
        return "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158669_7ac3fec8ac.PlaylistManager.";
    }
}

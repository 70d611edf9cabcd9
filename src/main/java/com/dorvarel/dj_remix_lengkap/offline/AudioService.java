/*
 * Owns one MediaPlayer at a time and a State that moves from Stopped to Preparing to Playing and
 * Paused and back to Stopped. Each state is copied into the playlist's playerState and broadcast
 * on every change. PLAY, PAUSE, STOP, NEXT and PREVIOUS arrive in onStartCommand, and a PLAY for a
 * list not yet held registers a one-time receiver and fires the list's load intent. Each track
 * opens from assets, from a downloaded copy found through the bound AudioCacheService, or from its
 * URL, and is prepared in the background. Playlist managers on worker threads hand in new lists
 * through static methods that post to the main thread.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist. Screens bind to it through ServiceBinder and drive it with
 * start intents; every change goes out as a local broadcast that their AudioServiceReceiver reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.dorvarel.dj_remix_lengkap.offline.";
    /**
     * Example: ACTION_PLAY is "com.dorvarel.dj_remix_lengkap.offline.audio.action.PLAY". The
     * get…Action methods below return these strings.
     */
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The managers name the loaded list's id under their own extra prefix. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The running service, so the playlist managers can hand it a reloaded list without binding.
     * Set and cleared on the main thread.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds; the screens clear it before they
     * start a track of their own choosing, and NEXT and PREVIOUS start theirs at 0.
     */
    public int resumePosition;

    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Set from EXTRA_PLAYER_TYPE as an ordinal and sent back in every STATE_CHANGED broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only while the current track is read directly from an http(s) URL with no downloaded
     * copy.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /** Whether playback restarts by itself when audio focus comes back after a short loss. */
    private boolean autoResume;
    private LocalBroadcastManager broadcastManager;
    /** Bound for the whole life of this service, to play downloaded copies. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder that is not a ServiceBinder leaves cacheService null, and downloadedCopy
            // then always falls back to the URL.
            cacheService = binder instanceof ServiceBinder ? (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** A PLAY for a list that is still being loaded: the list's id and the track to play. */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * The receiver plays only if this is set before the PLAYLIST_LOADED broadcast arrives.
     */
    private Playlist pendingPlaylist;
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * A manager read this list from its file; a running service holding or waiting for the list
     * with the same id takes it over.
     */
    static void playlistLoaded(Playlist playlist) {
        refreshRunning(playlist);
    }

    /**
     * A manager is about to hand out the expansion of this list; a running service holding the
     * list with the same id takes it over.
     */
    static void playlistExpanded(Playlist playlist) {
        refreshRunning(playlist);
    }

    /**
     * The managers call from their worker thread; the service's fields belong to the main thread.
     */
    private static void refreshRunning(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the task runs, so a service destroyed in the meantime is
                // skipped.
                if (instance != null) {
                    instance.refreshPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Keeps the current track and modes of the held list. A list with no tracks has nothing to
     * offer and is ignored.
     */
    private void refreshPlaylist(Playlist newPlaylist) {
        if (newPlaylist.size() == 0) {
            return;
        }
        // Checked before the same-list test, so a list being waited for is captured even while
        // another list, or none, is held.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylist = newPlaylist;
        }
        // Example: a different object that isSameAs accepts replaces the held list. The held
        // object itself, or a list that isSameAs rejects, is ignored.
        if (playlist == null || newPlaylist == playlist || !playlist.isSameAs(newPlaylist)) {
            return;
        }
        // The current track is looked up by item in the new list; without a current item, the old
        // index is carried over.
        newPlaylist.setCurrentIndex(currentItem != null ? newPlaylist.indexOf(currentItem) : playlist.getCurrentIndex());
        newPlaylist.shuffleMode = playlist.shuffleMode;
        newPlaylist.repeatMode = playlist.repeatMode;
        // The new list also takes the player state, so readers of the list see the same state as
        // before.
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service when needed. cacheService stays null until
        // onServiceConnected, so tracks started earlier play from their URL.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a refresh posted during destruction finds no instance.
        instance = null;
        // Unregisters any pending load receiver before the service goes away.
        clearPending();
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A null intent or a missing action is ignored. START_NOT_STICKY means the system does
            // not recreate the service after killing it.
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // The extra is an ordinal into PlayerType.values(), the same form setState writes.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
        }
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false, nothing changes and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                resumePosition = 0;
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                resumePosition = 0;
                startTrack();
            }
        }
        // ACTION_START only brings the service up, so it outlives the screens' bindings.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player or the state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean hasTrack() {
        return state != State.Stopped && currentItem != null;
    }

    /**
     * True while the track plays from its URL rather than from the assets or a downloaded copy.
     */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * -1 while no prepared track gives a position.
     */
    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track; a track still preparing starts at the position once ready.
     */
    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
        } else if (state == State.Preparing) {
            resumePosition = position;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * A PLAY that names a list the service does not hold waits for that list: it fires the load
     * intent it carries and plays once the manager whose prefix it names reports the list loaded.
     * Otherwise a paused current track resumes, and any other track starts.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without a TRACK_INDEX extra, the held list's current track is used, or 0 when no list is
        // held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        // Example: a PLAY for id "B" while list "A" is held goes to waitForPlaylist. A PLAY with
        // no id uses the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index out of range falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resumes only when paused on the very track asked for. Any other case starts the track
        // again, from 0 or from resumePosition.
        if (state == State.Paused && playlist.getItem(index).isSameItem(currentItem)) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without both extras the list cannot be loaded, so the request is dropped without a
        // broadcast.
        if (managerPrefix == null || loadIntent == null) {
            return;
        }
        // Only one wait runs at a time: a newer PLAY replaces an earlier pending one.
        clearPending();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // pendingPlaylistId is non-null here, because clearPending unregisters this
                // receiver whenever it clears the id.
                if (pendingPlaylist != null && pendingPlaylistId.equals(broadcast.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))) {
                    Playlist loaded = pendingPlaylist;
                    int trackIndex = pendingIndex;
                    // Cleared before the track starts, so this receiver acts only once.
                    clearPending();
                    loaded.setCurrentIndex(loaded.isValidIndex(trackIndex) ? trackIndex : 0);
                    playlist = loaded;
                    startTrack();
                }
            }
        };
        // Example: a prefix "p." listens for "p.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The title shows as the now-playing text while the list loads.
        setNowPlayingText(title != null ? title : "");
        try {
            // The receiver is registered before send, so a load that finishes at once is not
            // missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            broadcastError(title);
        }
    }

    private void clearPending() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        pendingPlaylistId = null;
        pendingPlaylist = null;
    }

    /**
     * Prepares the playlist's current track: a bundled asset, else the downloaded copy when the
     * cache holds one, else the URL itself.
     */
    private void startTrack() {
        // The old player is released first, so two tracks never play together.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            return;
        }
        // TRACK_CHANGED goes out before preparation, so screens update even if the track then
        // fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // An empty or missing title falls back to the URI.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
                // folder, "a.mp3".
                String fileName = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // Closed right after setDataSource, whether it succeeded or failed.
                    descriptor.close();
                }
            } else {
                String copy = downloadedCopy(currentItem.uri);
                player.setDataSource(copy != null ? copy : currentItem.uri);
                // Streaming means an http(s) URL read directly. A local file path or a downloaded
                // copy does not count.
                streaming = copy == null && currentItem.isRemote();
            }
            setState(State.Preparing);
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + currentItem.uri, e);
            // Stopped is broadcast before the error, so receivers see the state change first.
            stop();
            broadcastError(nowPlayingText);
        }
    }

    /**
     * The cache's flag alone is not trusted: the file may have been deleted since.
     */
    private String downloadedCopy(String uri) {
        if (cacheService != null && cacheService.isItemDownloaded(uri)) {
            String path = cacheService.getItemPath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Example: a resumePosition of 42000 seeks to 42 s before playback starts, then resets to
        // 0 so the next track starts at the beginning.
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
            resumePosition = 0;
        }
        resume();
    }

    private void resume() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // PAUSE in any state other than Playing is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    /**
     * Keeps the playlist's cursor, so PLAY starts the same track again.
     */
    private void stop() {
        releasePlayer();
        streaming = false;
        // No STATE_CHANGED is sent when already stopped, so repeated stops send nothing.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Moves on by the repeat mode: ONE_TRACK plays the same track again, ALL_TRACKS wraps after
     * the last, OFF stops there.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    /**
     * Remembers how far the track got, so playing it again (say, once a dropped stream is back)
     * continues there; another track (NEXT, PREVIOUS, or one a screen picks) starts at 0.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        // Read before stop releases the player. The -1 for no position becomes 0.
        resumePosition = Math.max(0, getCurrentPosition());
        String text = nowPlayingText;
        stop();
        broadcastError(text);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        // The position is read from the player after the seek.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mediaPlayer.getCurrentPosition());
        broadcast(intent);
    }

    /**
     * A short loss (a call, a notification) pauses and, if nothing else is asked meanwhile,
     * resumes when focus returns; a lasting loss only pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                resume();
            }
            // Cleared on every gain, so a later gain cannot undo a pause that the user chose.
            autoResume = false;
        } else if (state == State.Playing) {
            // Example: LOSS_TRANSIENT sets autoResume and pauses; a lasting LOSS pauses with
            // autoResume false.
            autoResume = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            pause();
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the held list, which refreshPlaylist then passes on to a list that
            // replaces it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // The player type goes out as its ordinal, the form onStartCommand reads back.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String title) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        // Example: the title "Song" fills the argument of the audio_error_playing format.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT matches the category that the filters registered in this code add.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

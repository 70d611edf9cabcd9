package com.dorvarel.dj_remix_lengkap.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces make the activity the click target for the transport buttons and mode
 * indicators, the row-tap callback of PlaylistAdapter, and the source of each row's long-press
 * context menu.
 */
public class Audioplayer_1590158695_3b2473be77 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuHandler {

    /**
     * Both playlist paths set this id, the resource-built one in onCreate and the skeleton handed
     * to the playlist manager in expandPlaylist, so identity checks against the service's playlist
     * see them as the same list.
     */
    protected static final String PLAYLIST_ID = "Audioplayer_1590158695_3b2473be77/playlist_3";
    /**
     * Passed as EXTRA_FILENAME for load, expand and save requests, so the playlist manager reads
     * and writes one file for this player.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1590158695_3b2473be77_playlist.json";

    /**
     * Keys in the shared preferences from getAudioPreferences; the value is the enum constant's
     * name(), which loadSavedShuffleMode and loadSavedRepeatMode turn back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Actions understood by the playlist manager service; the EXTRA_ constants below carry the
     * file name, maximum age, resource array ids and the save-after-expanding flag with them.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts sent back by the playlist manager; onStart registers PlaylistManagerReceiver for
     * all five through the local broadcast manager.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158695_3b2473be77.PlaylistManager.broadcast.ERROR";

    /**
     * Extras shared with AudioService, AudioCacheService and the intents wrapped in PendingIntents
     * for download-and-play.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dorvarel.dj_remix_lengkap.offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dorvarel.dj_remix_lengkap.offline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvarel.dj_remix_lengkap.offline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dorvarel.dj_remix_lengkap.offline.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.dorvarel.dj_remix_lengkap.offline.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dorvarel.dj_remix_lengkap.offline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.dorvarel.dj_remix_lengkap.offline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.dorvarel.dj_remix_lengkap.offline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dorvarel.dj_remix_lengkap.offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dorvarel.dj_remix_lengkap.offline.extra.ERROR_MESSAGE";

    /**
     * PLAY is the action of the PendingIntent fired after a download-and-play finishes; START is
     * only used for binding in onStart; the cache actions are sent when AudioCacheService is not
     * bound.
     */
    private static final String ACTION_AUDIO_PLAY = "com.dorvarel.dj_remix_lengkap.offline.audio.action.PLAY";
    private static final String ACTION_AUDIO_START = "com.dorvarel.dj_remix_lengkap.offline.audio.action.START";
    private static final String ACTION_CACHE_DOWNLOAD = "com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.DELETE";

    /**
     * Broadcasts from the audio service; AudioServiceReceiver drops every one of them unless
     * isPlayingThisPlaylist() is true.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.dorvarel.dj_remix_lengkap.offline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dorvarel.dj_remix_lengkap.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dorvarel.dj_remix_lengkap.offline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dorvarel.dj_remix_lengkap.offline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dorvarel.dj_remix_lengkap.offline.broadcast.ERROR";

    /**
     * Extras read by SetRingtoneService: the AudioItem parcel, the playlist's folder and one of
     * the SET_TYPE_ values.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.ERROR";

    private static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Request codes for the permission flow; each also names the sound type to set, so
     * onRequestPermissionsResult can choose the RingtoneManager type from the code alone.
     */
    private static final int CHANGE_RINGTONE_REQUEST = 1;
    private static final int CHANGE_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int CHANGE_ALARM_SOUND_REQUEST = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Aliases of the RingtoneManager types; getRingtoneTypeLabel accepts only these three and
     * throws for any other value.
     */
    private static final int SET_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int SET_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private static final int SET_TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;

    /**
     * Group ids of context-menu entries; the entry's item id carries the playlist position, and
     * onContextItemSelected dispatches on the group.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_PLAY_ALT_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION_GROUP = 18;
    private static final int CONTEXT_MENU_REMOVE_CACHE_GROUP = 19;

    /**
     * One day; onCreate and onRestart send it as EXTRA_MAX_AGE_MILLISECS with a load request,
     * while onCreate sends 0 instead when the track info dialog is being shown or restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    private static boolean enabled = true;
    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * checks it for null because the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; when null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Fields for the track info dialog (id 2): fillTrackInfo writes them, onPrepareDialog displays
     * them and onSaveInstanceState/onCreate carry them across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); non-null on restore makes
     * onCreate treat the track info as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * Loader running for the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoLoader pendingLoader;
    /**
     * Volatile so a write from another thread is seen by differsFromLastBadStreamUri; kept across
     * recreation under its own bundle key.
     */
    volatile String lastBadStreamUri;

    /**
     * True when the playlist must come from the playlist manager rather than straight from
     * resources; decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and consumed once by onServiceConnected or updateTrackList, where it
     * makes the first track play.
     */
    private boolean loadTrackOnStart;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar's refresh item whose action view shows progress while the playlist expands; null
     * when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the action view later; saved across recreation.
     */
    private boolean progressRefreshPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;
    private AsyncLoadTask.AudioCacheStatusListener cacheStateListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resolved once in onCreate via AppInfo and used for the brand name in share text fallbacks.
     */
    int brandId = -1;

    /**
     * Request code and track index waiting for a permission answer; -1 in both means nothing is
     * pending, and every exit of the flow resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused by showToast so each new message replaces the one shown.
     */
    private Toast toast = null;

    /**
     * ARGB colours for active controls and for inactive mode indicators; applyColorTheme replaces
     * them from the toolbar swatch or theme.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;

    /**
     * serviceBound is set by the connection callback; bindRequested marks a bind already in flight
     * so onStart and playTrack do not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconShown = true;

    private boolean timeVisible = false;
    private final Handler handler = new Handler();

    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the activity to the player; on connection it syncs the seek bar, then reconciles
     * the playlists before running any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; the result can be null, which later
            // checks cover.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar reflects whatever the
            // service already holds.
            updateSeekBar();
            // A paused player of this playlist makes the current time blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // Reconciliation needs both sides; when the local playlist has not loaded yet,
            // PlaylistManagerReceiver does this work later through syncPlaylistWithService.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty playlist that is the same list, the
                // service's instance is adopted so both sides share its current index and state; a
                // different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist, so it receives this one; resume position
                    // is cleared and auto-resume turned off so nothing restarts on its own.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A requested auto-play track wins over loadTrackOnStart; both flags are cleared
                // so the play happens once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    loadTrackOnStart = false;
                } else if (loadTrackOnStart) {
                    playTrack(0);
                    loadTrackOnStart = false;
                }
            }
            // Indicators are refreshed last because getShuffleMode and getRepeatMode may fall back
            // to the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service; on connection it selects the shared cache file and then merges
     * this player's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1590158695_3b2473be77_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the listener with the connection keeps it from pointing at a dead service.
            cacheStateListener = null;
        }
    };

    // toggles the current time view on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The visibility is applied first and the flag flipped after, so successive ticks
            // alternate visible and invisible until showCurrentTimeView stops the timer and forces
            // the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the player once a second and moves the seek bar and current time; it reposts itself
     * only while the service is playing, so it stops on pause or stop and updateSeekBar restarts
     * it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the player has none, so the time label shows "0:00"
                    // instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared checker with the "material" key to decide whether the toolbar can
     * navigate up.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audioplayer_1590158695_3b2473be77_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lower-casing "Audio" yields "audio", so the result is always "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator and
     * stores it; the stored value is what getRepeatMode reads first, so it outlives both
     * playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // set in audio service
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        // set in playlist
        if (playlist != null) playlist.repeatMode = repeatMode;

        // change indicator
        updateRepeatIndicator(repeatMode);

        // remember mode in shared preferences
        SharedPreferences sharedPreferences = getAudioPreferences();
        // commit() writes synchronously, so a getRepeatMode call right after sees the new mode.
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefEditor.commit();
            }
        }

        // give user feedback
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * indicator and stores the mode in preferences for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // change it in current playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reorders the list immediately; switching back to SEQUENTIAL
            // only changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // change it in audioService playlist
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        // The service may hold the same instance adopted in onServiceConnected or a separate copy,
        // which is why the order check below guards a second shuffle.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            // only shuffle the service playlist if its order differs from the current one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.hasSameOrder(playlist)))
                audioPlaylist.shuffle();
        }

        // change indicator
        updateShuffleIndicator(shuffleMode);

        // save the current mode in shared preferences
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefEditor.commit();
            }
        }

        // give user feedback
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Reads both modes through the getters, so stored preferences take precedence over the
     * playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Looks the seek bar up lazily because onStop clears the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's local path; a missing service or empty name gives false without touching the disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Background pass that makes the cache service's per-track flags and statuses agree with the
     * files on disk and with the player, then redraws the list if anything changed; activity must
     * be assigned before execute because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audioplayer_1590158695_3b2473be77 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Reads the activity's fields from the worker thread; the loop re-reads
            // activity.playlist on each step and stops early once the task is cancelled.
            Playlist playlist = activity.playlist;
            boolean playlistChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean resumeQueuedEnabled = CacheSettings.isAutoQueueEnabled();
                if (activity.audioService != null) {
                    // synchronize states between audio cache service and the playlist items
                    boolean trackIsSynced = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = trackIsSynced ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isServiceItem = item.isSameItem(serviceItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A downloaded flag without a usable file (caching off or file gone)
                            // is cleared so the row no longer shows as cached.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                playlistChanged = true;
                            }

                            // Uses the status of the CacheItem fetched above; with auto-queue
                            // enabled, queued remote tracks that are not live streams are queued
                            // again.
                            CacheItem.Status status = cacheItem.status;
                            if (resumeQueuedEnabled && status == CacheItem.Status.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!trackIsSynced || !isServiceItem)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                playlistChanged = true;
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live player; a stopped player leaves its status as it was.
                        if (trackIsSynced && isServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // synchronize download states only
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // Consistent items skip to the next track so they do not mark the
                                // list as changed.
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            }
            // if playlistChanged is true the list will be refreshed
            return playlistChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The redraw is skipped when cancelled or when nothing changed, which avoids needless
            // full-list rebinds.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();

        // Play button
        if (viewId == R.id.play) {
            // resume playback
            if (audioService != null) {
                // Hands the local playlist to the service before starting it, so the index sent
                // below refers to this list; with no playlist the index is 0.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1590158695_3b2473be77");
            }

        // Pause button
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        // Stop button
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        // Previous button
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local cursor moves and the rows are redrawn to show the new current item.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        // Next button
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL advance mode tells the playlist the step came from the user rather than
                // the end of a track.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        // Shuffle Indicator
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click always toggles between the
            // two.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        // Repeat Indicator
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode each time.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1590158695_3b2473be77");
    }

    /**
     * Called with the loaded item and stream metadata; it clears the pending load state and posts
     * the dialog work to handler, which was created with the activity, so the dialogs are touched
     * from the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, and the scroll position is reset so a new track opens at the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadStreamUri.
     */
    private boolean differsFromLastBadStreamUri(String url) { return url != null && !url.equals(lastBadStreamUri); }

    /**
     * Builds the texts for the info dialog; only the metadata object that is neither null nor the
     * shared empty instance (compared by identity) adds stream details.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // With a stream title, the dialog title becomes the item title, a blank line, then the
            // stream title, for example "My Station", empty line, "Live Set".
            String line = System.getProperty("line.separator");
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = item.title + line + line + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // One line each for online/offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined with the platform line separator.
            trackInfoShoutcast =
                    getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + line +
                    getString(R.string.metadata_current_listeners, metadata.listeners, metadata.uniqueListeners) + line +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections for
        // this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Fills a row's long-press menu; each entry uses the row position as its item id so
     * onContextItemSelected knows which track was chosen.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int itemPosition) {
        // Invalid positions or no playlist leave the menu empty; a null item keeps the generic
        // header and drops the track info entry.
        if (playlist == null) return;
        if (!playlist.isValidIndex(itemPosition)) return;
        AudioItem selectedItem = playlist.getItem(itemPosition);
        if (selectedItem != null) {
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(CONTEXT_MENU_TRACK_INFO_GROUP, itemPosition, 0,
                    R.string.audio_context_menu_track_info);
        } else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry needs a phone service as well as the enabled flag.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            contextMenu.add(CONTEXT_MENU_RINGTONE_GROUP, itemPosition, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, itemPosition, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_ALARM_SOUND_GROUP, itemPosition, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_SHARE_GROUP, itemPosition, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Shows exactly one of play and pause; pause only when the caller says playing and the service
     * is playing this playlist, so a different playlist in the service shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText mirrors the title even when the view is missing, because AudioServiceReceiver and
     * updateSeekBar compare against it and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the shuffle icon in the inactive tint; SHUFFLE keeps
     * the current icon and only switches to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the accent colour while
     * OFF uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) return;
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * If the menu item exists its action view is expanded now; otherwise the request is remembered
     * in progressRefreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshPending = false;
        } else progressRefreshPending = true;
    }

    /**
     * Collapses the progress view and drops any pending request, so a menu created later will not
     * show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshPending = false;
    }

    /**
     * Share is pinned to the toolbar with its icon when shareIconShown, otherwise removed; refresh
     * is kept only when needRefreshAction, and a deferred refresh progress is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // activate refresh if a load is pending
            if (progressRefreshPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload receives the inflater and menu, with true as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so they reflect changes made with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem subItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat defaults to the "off" entry for OFF and for any mode not listed.
                int subMenuItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subMenuItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuItem = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(subMenuItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; handled controls whether the base class also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls only when the service plays this playlist and has a track, putting the
                // current row at the top.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so updateTrackList can restore it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1590158695_3b2473be77");
                handled = true;
                break;
            }

            // The repeat entries only count as handled when a playlist exists; otherwise the base
            // class gets them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Share text prefers the service's now-playing text unless it equals the "no track"
            // text, then appends the item URI when it is shareable; without a track it describes
            // the local current item.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasShareableUrl()) {
                        if (text.length() > 0) text += " ";
                        text += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // The last fallback shares the brand name through the same "listening to"
                // template.
                if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getBrandName(this, brandId));

                // create share activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Item id -1 carries no track position and goes to the base class; otherwise the group picks
     * the action and the id is the playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItemIndex = item.getItemId();
        if (selectedItemIndex == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_TRACK_INFO_GROUP:
                // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts
                // the matching loader.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(selectedItemIndex);
                    if (infoItem != null) {
                        trackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE_GROUP:
                if (ringtoneMenuEnabled) {
                    // When settings can be written the flow goes straight to the storage
                    // permission; otherwise the user is sent to the system write-settings page
                    // first and onActivityResult resumes the flow.
                    if (canWriteSettings())
                        requestStoragePermissionForSound(CHANGE_RINGTONE_REQUEST, selectedItemIndex);
                    else
                        requestWriteSettingsPermission(CHANGE_RINGTONE_REQUEST, selectedItemIndex);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionForSound(CHANGE_NOTIFICATION_SOUND_REQUEST, selectedItemIndex);
                    else
                        requestWriteSettingsPermission(CHANGE_NOTIFICATION_SOUND_REQUEST, selectedItemIndex);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionForSound(CHANGE_ALARM_SOUND_REQUEST, selectedItemIndex);
                    else requestWriteSettingsPermission(CHANGE_ALARM_SOUND_REQUEST, selectedItemIndex);
                }
                break;

            // Builds the share intent from describeTrack; a missing item or playlist shows a toast
            // and no intent is started.
            case CONTEXT_MENU_SHARE_GROUP:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(selectedItemIndex);
                        if (itemToShare != null) {
                            String text = describeTrack(itemToShare);
                            if (text.length() == 0) text = getString(R.string.listening_to,
                                    AppInfo.getBrandName(this, brandId));

                            // create share activity
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;

            // Downloads a remote, non-live track and starts playback when it finishes: the cache
            // service fires a PendingIntent that restarts AudioService with the track index,
            // playlist id, playlist manager prefix, title and a nested PendingIntent that reloads
            // the saved playlist.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP: {
                if (playlist == null) break;
                AudioItem itemToLoad = playlist.getItem(selectedItemIndex);
                if (itemToLoad == null || !itemToLoad.isRemote() || itemToLoad.type.isLiveStream()) break;
                int requestCode = RequestCodeGenerator.next();
                String title = itemToLoad.title;
                Intent startIntent = new Intent(ACTION_AUDIO_PLAY, null,
                        this, AudioService.class);
                startIntent.putExtra(EXTRA_TRACK_INDEX, selectedItemIndex);
                startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                if (playlist != null) {
                    startIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                }
                startIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                        Audioplayer_1590158695_3b2473be77_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    startIntent.putExtra(EXTRA_TITLE, title);
                Intent loadIntent = Audioplayer_1590158695_3b2473be77_PlaylistManager.createLoadIntent(this,
                        PLAYLIST_FILENAME);
                startIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                // The load and start PendingIntents get separate codes from RequestCodeGenerator.next().
                // PendingIntents are matched by intent and request code, not extras, and with
                // flags 0 an existing match keeps its old extras.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                // Without the PendingIntent nothing could start playback after the download, so
                // the action stops with a toast.
                if (pendingIntent == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service gets the download call directly; otherwise the service is
                // started with the URI, an autoplay flag and the PendingIntent as extras.
                if (audioCacheService != null) {
                    audioCacheService.download(itemToLoad.uri, false, true, pendingIntent);
                } else {
                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, itemToLoad.uri);
                    intent.putExtra(EXTRA_AUTOPLAY, true);
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1590158695_3b2473be77");
                break;
            }

            // Only remote tracks that are not live streams are downloaded; without autoplay the
            // file is just queued.
            case CONTEXT_MENU_DOWNLOAD_GROUP: {
                if (playlist == null) break;
                AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                if (selectedItem == null || !selectedItem.isRemote() || selectedItem.type.isLiveStream()) break;
                if (audioCacheService == null) {
                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                    intent.putExtra(EXTRA_AUTOPLAY, false);
                    startService(intent);
                } else audioCacheService.queueDownload(selectedItem.uri);
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP: {
                if (playlist == null || audioCacheService == null) break;
                AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                if (selectedItem != null) audioCacheService.cancelDownload(selectedItem.uri);
                break;
            }

            case CONTEXT_MENU_PLAY_GROUP:
            case CONTEXT_MENU_PLAY_ALT_GROUP:
                playTrack(selectedItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1590158695_3b2473be77");
                break;

            // Pause and stop act only when the chosen row is the current item of the playlist the
            // service holds; other rows are ignored.
            case CONTEXT_MENU_PAUSE_GROUP: {
                if (audioService == null || playlist == null) break;
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedItemIndex);
                if (isCurrent) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_STOP_GROUP: {
                if (audioService == null || playlist == null) break;
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedItemIndex);
                if (isCurrent) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // For the current track the player seeks to 0 and the stored progress is cleared; for
            // any other row only the cache's stored progress is cleared, which needs the cache
            // service.
            case CONTEXT_MENU_RESET_POSITION_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedItemIndex);
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(selectedItemIndex), 0);
                        }
                        updateView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(selectedItemIndex), 0);
                        updateView = true;
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Removes the cached file through the bound service, or by starting it with
            // ACTION_CACHE_DELETE.
            case CONTEXT_MENU_REMOVE_CACHE_GROUP: {
                if (playlist == null) break;
                AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                if (selectedItem == null) break;
                if (audioCacheService == null) {
                    Intent intent = new Intent(ACTION_CACHE_DELETE, null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                    startService(intent);
                } else audioCacheService.deleteItem(selectedItem.uri);
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reaches here and reports the item as consumed; unknown groups
        // returned through the default branch.
        return true;
    }

    /**
     * Builds share text from an item: details in parentheses after the title in album, artist,
     * year order, then the URI if shareable. Example: title "Song", album "A", artist "B", no
     * year, shareable URI u gives "Song (A, B) u", then wrapped in the "listening to" string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // add details
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while list position and player
     * state use the activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dorvarel.dj_remix_lengkap.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; because loadSavedShuffleMode returns SEQUENTIAL when the key is
     * absent, the playlist and service fallbacks apply only if the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sharedPreferences = getAudioPreferences();
        return sharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedPreferences = getAudioPreferences();
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, restores the saved scroll
     * position, then runs a pending auto-play once.
     */
    private void updateTrackList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1590158695_3b2473be77));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // restore track list position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // check if we should auto play a track
            if (autoPlayTrack >= 0) {
                // Auto-play starts only when the player is stopped, or paused on a different
                // playlist, so playback of this playlist is not interrupted; autoPlayTrack is
                // cleared either way.
                boolean trackSelected = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackSelected)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play track the method returns early unless loadTrackOnStart asks
                // for the first track under the same conditions.
                if (!loadTrackOnStart) return;
                boolean trackSelected = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackSelected)) {
                    playTrack(0);
                }
            }
            loadTrackOnStart = false;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Names the sound type for toast messages; any value other than the three SET_TYPE_ constants
     * throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case SET_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case SET_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case SET_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays: a skeleton
     * playlist with this id and the current modes is handed over first, so it is ready when the
     * service starts, and the result comes back as BROADCAST_PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null,
                getApplicationContext(), Audioplayer_1590158695_3b2473be77_PlaylistManager.class);
        // set up playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // hand over playlist to playlist manager
        Audioplayer_1590158695_3b2473be77_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audioplayer_1590158695_3b2473be77_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audioplayer_1590158695_3b2473be77_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1590158695_3b2473be77_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1590158695_3b2473be77_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save the expanded playlist itself, which is why the EXPANDED branch
        // of PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Shows refresh progress until the EXPANDED or ERROR_EXPANDING broadcast arrives.
        showRefreshAction();
    }

    /**
     * The current playlist is handed to the manager before its service starts, so the save writes
     * this list to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null,
                this, Audioplayer_1590158695_3b2473be77_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audioplayer_1590158695_3b2473be77_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from the service's broadcasts; every broadcast is ignored unless
     * the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and clears the title, except that a title equal
                    // to the "no track" text is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing goes through updateSeekBar, which also restarts the once-a-second
                    // progress polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;

                    // Paused shows play and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play state marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results: loaded or expanded playlists replace the local one and
     * are synced into the service, a missing saved playlist triggers an expansion, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // playlist has been loaded, show it
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                // Modes come from preferences and override whatever the loaded file carried, so
                // the user's choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1590158695_3b2473be77_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updateTrackList();

                    updateModeIndicators();

                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // if no playlist has been loaded, expand now
                Audioplayer_1590158695_3b2473be77.this.expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // playlist has been expanded, show it
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1590158695_3b2473be77_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updateTrackList();

                    updateModeIndicators();

                    // Same as the loaded case but without savePlaylist, because expandPlaylist
                    // asked the manager to save after expanding; the refresh progress ends either
                    // way.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (status != null) {
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current track and player state over to a new playlist, then hands the
     * new playlist to the service; does nothing without a service or a new playlist.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;
        Playlist existingPlaylist = audioService.getPlaylist();
        if (existingPlaylist != null) {
            Playlist.isDebugEnabled();

            // Callers assign playlist to the new list first, so this compares the service's
            // playlist with it; the index is only carried over when they differ in content but are
            // the same list by identity.
            if (!existingPlaylist.matches(playlist)) {
                // only synchronize if the service is using this playlist
                if (!existingPlaylist.isSameAs(newPlaylist)) return;

                // get position of current track in the audioService playlist
                int currentTrackIndex = existingPlaylist.getCurrentIndex();
                // The service's stored index is trusted only if its item is the item actually
                // playing; otherwise the playing item is searched in the new list, first as an
                // item and then by URI. Example: service index 3 points at another item, the
                // playing item is found at 5, so the new playlist's current index becomes 5.
                if (currentTrackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentTrackIndex),
                        audioService.getCurrentItem())) {
                    // search for the streaming audio item in the new playlist
                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null) {
                        currentTrackIndex = newPlaylist.indexOf(streamingItem);

                        // fall back to searching by file name
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = newPlaylist.indexOfUri(streamingItem.uri);
                        }
                    } else currentTrackIndex = -1;
                }

                if (newPlaylist.isValidIndex(currentTrackIndex))
                    newPlaylist.setCurrentIndex(currentTrackIndex);
            }

            // synchronize the player state
            newPlaylist.playerState = audioService.getState();
        }

        // hand over playlist to audio service
        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

    /**
     * Selects the track locally, then plays it only when the adapter has an item at that position
     * and the service is connected; invalid positions change only the local index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again; the seek bar
            // update then happens in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAgeMillis tells it how old the saved
     * file may be, and the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null,
                this, Audioplayer_1590158695_3b2473be77_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument;
     * cancelling the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pending request and track are stored first because the answer comes back later through
     * onRequestPermissionsResult, which reads them. The request code doubles as the sound type:
     * CHANGE_RINGTONE_REQUEST for ringtone, CHANGE_NOTIFICATION_SOUND_REQUEST for notification,
     * CHANGE_ALARM_SOUND_REQUEST for alarm.
     */
    private void requestStoragePermissionForSound(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = trackIndex;
        // Without the storage permission, either a rationale dialog asks first or the system
        // request starts directly; both use permissionRequest as the request code and finish in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1590158695_3b2473be77.this,
                                                new String[]{WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, permissionRequest);
            return;
        }

        // permission already granted, immediately start ringtone service
        switch (permissionRequest) {
            case CHANGE_RINGTONE_REQUEST:
                startSetRingtoneService(trackIndex, SET_TYPE_RINGTONE);
                break;
            case CHANGE_NOTIFICATION_SOUND_REQUEST:
                startSetRingtoneService(trackIndex, SET_TYPE_NOTIFICATION_SOUND);
                break;
            case CHANGE_ALARM_SOUND_REQUEST:
                startSetRingtoneService(trackIndex, SET_TYPE_ALARM_SOUND);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The result carries no track, so the index stored in pendingPermissionTrack is used; the
     * pending state is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CHANGE_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, SET_TYPE_RINGTONE);
                }
                break;

            case CHANGE_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, SET_TYPE_NOTIFICATION_SOUND);
                }
                break;

            case CHANGE_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, SET_TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the request, then asks the user to open the system page that grants this package
     * write-settings access; returning from it lands in onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // open our settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:" + Audioplayer_1590158695_3b2473be77.this.getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * After the write-settings page, a granted permission continues to the storage step with the
     * stored request and track; a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if we came back from settings
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    requestStoragePermissionForSound(pendingPermissionRequest, pendingPermissionTrack);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones only, a phone service, showing a toast for the first that fails; only then
     * starts SetRingtoneService with the item, folder and sound type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // check if we have sdcard read/write access
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audioplayer_1590158695_3b2473be77.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() &&
                            ringtoneType == SET_TYPE_RINGTONE) {
                        Toast.makeText(Audioplayer_1590158695_3b2473be77.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // create intent to start ringtone service
                    Intent setRingtoneIntent = new Intent(Audioplayer_1590158695_3b2473be77.this,
                            SetRingtoneService.class);
                    setRingtoneIntent.putExtra(EXTRA_AUDIO_ITEM, item);
                    setRingtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    setRingtoneIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);

                    startService(setRingtoneIntent);
                } else Toast.makeText(Audioplayer_1590158695_3b2473be77.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(Audioplayer_1590158695_3b2473be77.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else Toast.makeText(Audioplayer_1590158695_3b2473be77.this, getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * True only when both service and playlist exist and the service holds the same list by
     * playlist identity.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M) writing system settings needs no separate grant, so it is always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * mutedColor -1 means no swatch colour, leaving the controls' background unchanged; the accent
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int swatchAccentColor) {
        // apply swatch color if enabled
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null)
                controlsContainer.setBackgroundColor(toolbarColor);
        }

        // apply accent color
        applyColorTheme(swatchAccentColor);
    }

    /**
     * With -1 the accent is taken from the toolbar theme's text colour, and kept as before if no
     * such theme exists; any other value is used directly.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            // detect accent color if toolbar theme is active
            int theme = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = DisplayUtils.getTextColor(DisplayUtils.getThemedContext(this, theme));
            }
        } else this.accentColor = color;

        // derive icon tint
        iconTint = this.accentColor;
        int theme = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconTint = DisplayUtils.getInactiveColor(DisplayUtils.getThemedContext(this, theme), this.accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(this.accentColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(this.accentColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is active.
        if (shuffleIcon != null) shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        TextView durationLabel = (TextView) findViewById(R.id.time_total);
        if (durationLabel != null) durationLabel.setTextColor(this.accentColor);
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the player; it looks the
     * seek bar up every time because onStop drops the reference.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // The seek bar range is the track duration, so progress values are playback
                // positions.
                if (audioService.hasTrack()) {
                    // get total length
                    seekBar.setMax(audioService.getDuration());

                    // set default track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // update seek bar
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // update total time
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" rather than a formatted value.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second polling only while playing; progressRunnable keeps
                    // reposting itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, so programmatic updates from polling and
                        // broadcasts do not feed back into the player; the time label still
                        // follows the drag if another playlist is playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // update playing/paused buttons
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Without this playlist in the service the bar is disabled and everything shows the
            // empty state, then the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeView();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the blink and forces the time visible; it does nothing until currentTimeView has been
     * looked up.
     */
    private void showCurrentTimeView() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to the top (0).
     */
    protected void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible (-1), together with
     * the playlist's player state name and current index.
     */
    protected void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Sets up views and listeners, restores saved dialog and refresh state, then either requests
     * the playlist from the manager or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590158695_3b2473be77_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the music_controls layout gives its root view, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        // initialize recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandId == -1) brandId = AppInfo.getBrandId(this);

        boolean restoringTrackInfo;
        // Restores the track info dialog state, the refresh progress flags and the status text
        // saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            // restore pending track info
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info request in progress counts as restoring track info, which changes the
            // maximum age used for the playlist load below.
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // check if we should auto play a track
        final Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        loadTrackOnStart = false;
        // When no load is running, an expandable playlist is requested from the manager and shows
        // the refresh action; otherwise the playlist is built from resources right away.
        if (!Audioplayer_1590158695_3b2473be77_PlaylistManager.isLoading(this)) {
            // no playlist is being loaded, check if we should load one first
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1590158695_3b2473be77_track_types,
                    R.array.Audioplayer_1590158695_3b2473be77_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally, but 0 while track info is shown or
                // restored.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // build playlist from resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_ID;
                builder.fromResources(this,
                        R.array.Audioplayer_1590158695_3b2473be77_track_files,
                        R.array.Audioplayer_1590158695_3b2473be77_track_titles,
                        R.array.Audioplayer_1590158695_3b2473be77_track_descriptions,
                        R.array.Audioplayer_1590158695_3b2473be77_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                updateTrackList();
            }
        } else {
            // playlist manager is still loading
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590158695_3b2473be77_track_types,
                        R.array.Audioplayer_1590158695_3b2473be77_track_files);
            if (Audioplayer_1590158695_3b2473be77_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // set volume control force to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // create ads
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 derives the accent from the toolbar theme until a swatch arrives.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track info, dialog 3 is the progress shown while info loads; other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo, so the dialog
                                        // is not reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader and removes the dialog,
                        // so it is built fresh next time; it is removed only when a loader was
                        // pending.
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills each section and hides the empty ones; for dialog 3 it starts the
     * loader that suits the item, whose listener later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is no longer meant to be showing or its view was
            // not inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // restore the scroll position once the layout is done
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried for stream metadata instead of file tags.
                if (item.type.isLiveStream()) {
                    // Live streams are queried only when the URL is non-null and differs from
                    // lastBadStreamUri. Otherwise the info dialog opens at once with empty metadata.
                    if (differsFromLastBadStreamUri(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastLoadTask loadTask = new ShoutcastLoadTask(new Audioplayer_1590158695_3b2473be77_StreamMetadataListener(this, item));
                        pendingLoader = loadTask;
                        loadTask.execute(new String[]{item.uri});
                        return;
                    }
                    handler.post(new Audioplayer_1590158695_3b2473be77_ShowItemInfo(this, item));
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new Audioplayer_1590158695_3b2473be77_TrackInfoListener(this, item);
                // Assets are read through a file descriptor from the APK's assets. Example: folder
                // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
                // "a.mp3".
                if (item.isAsset()) {
                    AssetLoadTask loader = new AssetLoadTask(listener);
                    pendingLoader = loader;
                    try {
                        String songPath = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + songPath : songPath;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1590158695_3b2473be77_ShowTrackInfoError(this));
                        }
                        return;
                    }
                }
                // Any other item has its tags read from its URI.
                MetadataLoadTask loader = new MetadataLoadTask(listener);
                pendingLoader = loader;
                loader.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to load, so the progress dialog is removed and a toast
            // shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audioplayer_1590158695_3b2473be77.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // create toast if one wasn't set before
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stops a running info loader and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reads the player type, binds to the player unless a bind is active or pending, registers the
     * three receivers once each, then syncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // load custom player preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // bind service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent(ACTION_AUDIO_START, null,
                    this, AudioService.class);
            playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // create audio service receiver if needed
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // create ringtone service receiver if needed
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // create playlist manager receiver if needed
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // get proper player state
        updateSeekBar();
    }

    /**
     * Stores the track info state and refresh flags that onCreate reads back; the scroll offset is
     * taken only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, an EXPANDED status expands again; a SAVED status reloads the
     * file, honouring the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            // check if a playlist expansion has been requested
            LoadStatus loadingStatus = Audioplayer_1590158695_3b2473be77_PlaylistManager.readStatus(this);
            if (loadingStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadingStatus == LoadStatus.SAVED) {
                // reload the saved playlist in case it has been changed
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache sync,
     * unbinds, unregisters the receivers and drops cached views so onStart finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save playlist so in case of changes it can be reloaded
        if (playlistExpandable && !Audioplayer_1590158695_3b2473be77_PlaylistManager.isSaving(this))
            savePlaylist();

        // stop background task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind service
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Stores the scroll position on every pause so the next updateTrackList restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // remember list view position for next time
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}

/*
 * Drives an audio player screen: it builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and hands playback to AudioService by binding to it and sending it intent
 * actions through startService. When the track arrays are expandable, the playlist comes from the
 * PlaylistManager service, which the activity asks to load, expand or save and which answers
 * through local broadcasts caught by PlaylistManagerReceiver; otherwise onCreate builds it
 * straight from resources. AudioServiceReceiver turns the service's state, position and
 * now-playing broadcasts into seek bar, time, title and button updates, but only while the service
 * holds this playlist. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local and the service playlist. Context-menu selections set a track as ringtone,
 * notification or alarm sound after permission steps, share it, show its metadata in a dialog, or
 * drive AudioCacheService downloads.
 */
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * callback target for PlaylistAdapter; setupList hands this activity to the adapter's constructor
 * for those roles.
 */
public class Audioplayer_1590158673_cca60e707e extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuHandler {

    /**
     * Also the prefix of the playlist and cache file names below, so those names are tied to this
     * activity's tag; for example PLAYLIST_FILENAME is the tag followed by "_playlist.json".
     */
    private static final String TAG = "Audioplayer_1590158673_cca60e707e";

    /**
     * Name of the file the playlist manager loads, expands into and saves; loadPlaylistFile,
     * expandPlaylist, savePlaylistFile and the download branch of onContextItemSelected all pass
     * this same name.
     */
    private static final String PLAYLIST_FILENAME = TAG + "_playlist.json";
    /**
     * Per-activity cache file that audioCacheConnection hands to mergeAndDelete once the cache
     * service connects, after selecting the shared "audio_cache.dat".
     */
    private static final String CACHE_FILENAME = TAG + "_cache.dat";

    /**
     * Shared-preferences file for the shuffle and repeat modes; the list scroll index and player
     * state go instead to getPreferences, the activity's own preferences file.
     */
    private static final String STORE_NAME = "com.dorvarel.dj_remix_lengkap.offline" + ".AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before
     * widening to long. onCreate and onRestart pass it as the playlist file's maximum age, and
     * onCreate passes 0 instead while track info is showing or being restored.
     */
    private static final long MAX_CACHE_AGE_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Codes 1 to 3 serve twice: as the request code passed to requestPermissions, so
     * onRequestPermissionsResult can tell which sound type was asked for, and as the selector in
     * requestStorageAndSetAs that maps to a RingtoneManager type.
     */
    private static final int CHANGE_RINGTONE_REQUEST = 1;
    private static final int CHANGE_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int CHANGE_ALARM_SOUND_REQUEST = 3;
    /**
     * Marks pendingRequestCode and pendingItemIndex as holding no request; every path that ends or
     * abandons a permission flow resets both to it.
     */
    private static final int NO_REQUEST = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * sound-setting flow.
     */
    private static final int CHANGE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog: the info
     * dialog and the spinner shown while info loads.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One checker shared by every instance of this activity, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Content view of the track-info dialog, created once in onCreateDialog and kept so
     * onPrepareDialog and onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved with the instance state, restored through a posted
     * scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the info dialog; loadTrackInfo fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog hides each section whose field is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the spinner dialog is shown, consumed by
     * onPrepareDialog, and cleared when the info arrives, fails or is cancelled. It is parcelled
     * into the saved state so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata loader, kept so cancelling the spinner dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Stream URI for which no live metadata query is made; declared volatile so a value written on
     * another thread is seen by the main thread that reads it in differsFromLastBadStreamUri.
     */
    volatile String lastBadStreamUri;

    /**
     * Service reference taken from the binder on connect; null until then and again after
     * onDestroy, so each use checks it.
     */
    private AudioService audioService;
    private Playlist playlist;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called; onStart uses both to avoid binding twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set only by audioCacheConnection; several context-menu actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Receivers for local broadcasts, created and registered in onStart and unregistered and
     * nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Looked up again by updateControls on each call and nulled in onStop.
     */
    private SeekBar seekBar;

    /**
     * True when the track arrays need expanding by the playlist manager, in which case the
     * playlist arrives through PlaylistManagerReceiver rather than being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track start once both the playlist and the service are ready;
     * onServiceConnected and setupList check it after the more specific autoPlayTrack.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Menu item that carries the refresh spinner; null when the menu has not been created yet or
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks for the spinner to start once refreshMenuItem exists; saved with the instance state so
     * a rotation during expansion keeps the spinner.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needsRefresh;

    /**
     * True while the info dialog is meant to be on screen; onPrepareDialog fills the dialog only
     * when it is set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;

    private int toolbarColor;
    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo, and the share fallbacks use it
     * for the brand name.
     */
    int brandId = -1;
    /**
     * Sound type and playlist index carried across the permission dialogs, the settings screen and
     * the permission result callback.
     */
    private int pendingRequestCode = NO_REQUEST;
    private int pendingItemIndex = NO_REQUEST;

    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncLoadTask attachedTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast reused by showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * Tints for control icons and labels; applyThemeColors replaces both from the toolbar theme or
     * a palette color, and the mode indicators switch between them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Gate which entries populateContextMenu offers and which onContextItemSelected still honours,
     * so a disabled entry is refused even if its group id arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Whether the options menu shows a share action; when false the item is removed from the menu.
     */
    private boolean shareOptionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    /**
     * Visibility the blinker applies on its next tick; each tick applies it and then flips it, so
     * the current-time label alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Blinks the current-time label while playback is paused. Starting from timeVisible false, the
     * first tick hides the label and sets the flag to true, the next shows it and sets it back to
     * false, and so on.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from loader callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index to start, read from the launching intent's "AutoPlayTrack" extra; -1 means none,
     * and it is reset to -1 once used so it fires only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService: on connect it refreshes the controls, reconciles which
     * playlist the service holds, and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for that
            // reference yielding null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the controls before the reconciliation below; a paused service that holds
            // this playlist also starts the blinking time label.
            updateControls();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }
            // With nothing loaded in the service, it is given this playlist. With the same
            // playlist already loaded, this activity adopts the service's instance, so both share
            // the current index and state, and points the adapter at it. A different playlist is
            // left alone, so opening this screen does not interrupt other playback.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean noActivePlaylist = activePlaylist == null || activePlaylist.size() == 0;
                if (noActivePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // An explicit track from the intent takes priority over the generic auto-play
                // request; both flags are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs last so the indicators can fall back to the service's modes when no playlist
            // exists.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; on connect it selects the shared cache file and
     * passes this activity's cache file to mergeAndDelete.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Also forgets attachedTask when the cache service goes away.
            attachedTask = null;
        }
    };

    /**
     * Updates the seek bar and current-time label from the service, then reposts itself 1000 ms
     * later while the service is playing; once playback stops, the chain ends after one last
     * update. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Yields "audio_event": "Audio" lower-cased is "audio", followed by "_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the local playlist to the position and, when the adapter has an item there and the
     * service is known, hands the playlist to the service and sends its play action with the track
     * index. trackTitleView is cleared so the next setTrackTitle looks the view up again. Without
     * a live binding the same intent is used to bind, so onServiceConnected refreshes the
     * controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so a position outside the adapter's list gives no
        // item and nothing is sent to the service.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // The play action and the target class come from the service instance itself.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            trackTitleView = null;
            if (this.serviceBound) {
                updateControls();
            } else {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Called by PlaylistAdapter when a row is tapped; negative positions, such as
     * RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // The analytics event is logged after the play request, whether or not playTrack sent
        // anything.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1590158673_cca60e707e");
    }

    /**
     * Each entry's group id selects the action and its item id carries the playlist position;
     * onContextItemSelected decodes both. Nothing is added for an index outside the playlist, and
     * the info entry appears only when the item exists.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the playlist
     * index. An item id of -1 and any unknown group go to the superclass; groups 11 to 19 cover
     * cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // set when a track starts playing, so that the play event is logged
        boolean trackPlayed = false;
        switch (item.getGroupId()) {
        // Track info: remembering the track and showing the spinner dialog is enough, because
        // onPrepareDialog for that dialog starts the loader.
        case 6: {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }
            break;
        // Setting a sound needs two grants in order: the system write-settings permission first,
        // then external storage. Without the first, requestSettingsAndSetAs asks for it and
        // onActivityResult later resumes with requestStorageAndSetAs.
        case 1: {
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageAndSetAs(CHANGE_RINGTONE_REQUEST, index);
                } else {
                    requestSettingsAndSetAs(CHANGE_RINGTONE_REQUEST, index);
                }
            }
        }
            break;
        case 2: {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageAndSetAs(CHANGE_NOTIFICATION_SOUND_REQUEST, index);
                } else {
                    requestSettingsAndSetAs(CHANGE_NOTIFICATION_SOUND_REQUEST, index);
                }
            }
        }
            break;
        case 3: {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageAndSetAs(CHANGE_ALARM_SOUND_REQUEST, index);
                } else {
                    requestSettingsAndSetAs(CHANGE_ALARM_SOUND_REQUEST, index);
                }
            }
        }
            break;
        // Share: builds plain text from describeTrack, falling back to a brand message if that
        // text is empty, and reports an absent playlist or item with a toast instead of sharing.
        case 4: {
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                String text = "";
                if (playlist != null) {
                    AudioItem result = playlist.getItem(index);
                    if (result != null) {
                        text = describeTrack(result);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppInfo.getBrandName(this, brandId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
        }
            break;
        case 11: {
            // download the track and play it when the download is done
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                // Only remote tracks that are not live streams can be downloaded. The play intent
                // is wrapped in a PendingIntent with a fresh request code, which keeps it distinct
                // from earlier PendingIntents built for the same action and component; the
                // download is told to fire it on completion, along with a second PendingIntent
                // that reloads this playlist file.
                if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                    int requestCode = RequestCodeGenerator.next();
                    String title = track.title;
                    Intent intent = new Intent("com.dorvarel.dj_remix_lengkap.offline.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1590158673_cca60e707e_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TITLE", title);
                    }
                    Intent loadIntent = Audioplayer_1590158673_cca60e707e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    PendingIntent onFinish = PendingIntent.getService(this, requestCode, intent, 0);
                    if (onFinish != null) {
                        // When the cache service is bound the download is requested directly;
                        // otherwise the DOWNLOAD action starts the service with the URI, the
                        // auto-play flag and the PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, onFinish);
                        } else {
                            Intent serviceIntent = new Intent("com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY_INTENT", onFinish);
                            startService(serviceIntent);
                        }
                        // Counts as a play for analytics even though playback starts only when the
                        // download finishes.
                        trackPlayed = true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
            break;
        // Queues a download without auto-play, for the same remote non-live tracks as group 11.
        case 12: {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                    Intent serviceIntent;
                    if (audioCacheService == null) {
                        serviceIntent = new Intent("com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    } else {
                        audioCacheService.queueDownload(track.uri);
                    }
                }
            }
        }
            break;
        // Cancelling needs the bound cache service; without it the selection does nothing.
        case 13: {
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
        }
            break;
        // Both groups simply play the selected track.
        case 14:
        case 15: {
            playTrack(index);
            trackPlayed = true;
        }
            break;
        // Pause and stop act only when the service holds this playlist and the selected row is its
        // current track, so they never affect another list's playback.
        case 16: {
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
            break;
        case 17: {
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(serviceIntent);
            }
        }
            break;
        // Restarts progress: for the current track of this playlist the service seeks to 0 and the
        // stored progress is reset; for any other track only the stored progress is reset, which
        // needs the cache service. The list is redrawn only if something changed.
        case 18: {
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getItemKey(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService
                            .setItemProgress(playlist.getItemKey(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
            break;
        // Deletes the cached copy, directly through the bound service or by starting it with the
        // DELETE action.
        case 19: {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    if (audioCacheService == null) {
                        Intent serviceIntent = new Intent("com.dorvarel.dj_remix_lengkap.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.FROM_URI", track.uri);
                        startService(serviceIntent);
                    } else {
                        audioCacheService.deleteItem(track.uri);
                    }
                }
            }
        }
            break;
        default: {
            return super.onContextItemSelected(item);
        }
        }
        // Only the download-and-play and play groups set trackPlayed, so only they log a play.
        if (trackPlayed) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audioplayer_1590158673_cca60e707e");
        }
        // Every handled group reports the selection as consumed, even when its preconditions
        // failed and nothing happened.
        return true;
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service as intent actions;
     * previous and next go to the service only when it holds this playlist, otherwise they move
     * the local index and redraw the list. The shuffle indicator toggles and the repeat indicator
     * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
        } else {
            int controlId = v.getId();
            if (controlId == R.id.play) {
                // Play gives the service this playlist and starts at its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.TRACK_INDEX", idx);
                    serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1590158673_cca60e707e");
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (controlId == R.id.prev) {
                // audioService is used without its own null check because isPlayingThisPlaylist is
                // true only when audioService is non-null.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (controlId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (controlId == R.id.indicator_shuffle) {
                // The toggle starts from the effective mode, so a saved preference decides the
                // direction.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (controlId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * Looks the label up lazily and caches it; a layout without the view makes this a no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets up the screen: inflates the controls, wires the listeners, restores saved dialog and
     * spinner state, then obtains the playlist either by asking the playlist manager or by
     * building it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590158673_cca60e707e_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {

            // View.NO_ID as the inflated id leaves the inflated layout with its own root id
            // instead of giving it the stub's inflatedId.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            // If inflation yields nothing, the stub is hidden.
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        View targetView = findViewById(R.id.indicator_shuffle);
        if (targetView != null) {
            targetView.setOnClickListener(this);
        }

        targetView = findViewById(R.id.indicator_repeat);
        if (targetView != null) {
            targetView.setOnClickListener(this);
        }

        // The list view is required here; setHasFixedSize tells RecyclerView that its own size
        // does not depend on the adapter's contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandId == -1) {
            brandId = AppInfo.getBrandId(this);
        }

        // restoringTrackInfo marks a recreation while track info was being fetched; together with
        // showingTrackInfo it forces a fresh playlist load below with a maximum age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState; "LastBad7Html" is the
            // key under which lastBadStreamUri is stored.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts back the last title text, which updateControls may replace once the service
                // connects.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every creation.
        autoPlayPending = false;

        // If the playlist manager is idle, an expandable playlist is loaded from its file and the
        // result comes back later as a broadcast, while a fixed playlist is built here from the
        // resource arrays and shown at once. If the manager is already loading or expanding,
        // nothing is started; the result arrives through PlaylistManagerReceiver, and the spinner
        // shows if expansion is in progress.
        if (!Audioplayer_1590158673_cca60e707e_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590158673_cca60e707e_track_types, R.array.Audioplayer_1590158673_cca60e707e_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                long maxCacheAgeMillis = MAX_CACHE_AGE_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxCacheAgeMillis = 0;
                }
                loadPlaylistFile(maxCacheAgeMillis);
            } else {
                // The same id is given in expandPlaylist, so both ways of building this list name
                // it alike.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audioplayer_1590158673_cca60e707e/playlist_2";
                builder = builder.fromResources(this, R.array.Audioplayer_1590158673_cca60e707e_track_files, R.array.Audioplayer_1590158673_cca60e707e_track_titles, R.array.Audioplayer_1590158673_cca60e707e_track_descriptions, R.array.Audioplayer_1590158673_cca60e707e_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        } else {
            // On a fresh start the flags are set here, since the load branch above was skipped;
            // after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590158673_cca60e707e_track_types, R.array.Audioplayer_1590158673_cca60e707e_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audioplayer_1590158673_cca60e707e_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the screen rotation at creation in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's last status picks the step:
     * EXPANDED requests a new expansion, SAVED reloads the file with the one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdLoader.reset();
        LoadStatus status = Audioplayer_1590158673_cca60e707e_PlaylistManager.readStatus(this);
        if (status == LoadStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == LoadStatus.SAVED) {
            loadPlaylistFile(MAX_CACHE_AGE_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollAndState();
        retainingInstance = false;
    }

    /**
     * Cancels a running info loader and drops the pending track and service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll position is read live only while it is showing; otherwise no scroll
     * entry is written, and onCreate then reads 0 as the default.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is parcelled so onCreate can tell a fetch was in progress and restart it.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once per start, registers the three local broadcast receivers,
     * and refreshes the controls. Each receiver is created only when null, which pairs with onStop
     * unregistering and nulling it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action only labels the binding intent; bindService does not deliver it
            // through onStartCommand.
            Intent intent = new Intent("com.dorvarel.dj_remix_lengkap.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent within this process
        // reach these receivers.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dorvarel.dj_remix_lengkap.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvarel.dj_remix_lengkap.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvarel.dj_remix_lengkap.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvarel.dj_remix_lengkap.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvarel.dj_remix_lengkap.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start audioService is still null, so this shows the empty state until
        // onServiceConnected refreshes again.
        updateControls();
    }

    /**
     * Saves an expandable playlist the manager has not saved, cancels the cache task, unbinds from
     * the service, unregisters all receivers, and drops cached views so the next start looks them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1590158673_cca60e707e_PlaylistManager.isSaved(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);

            cacheTask = null;
        }
        // Unbinding follows every bind, whether or not `onServiceConnected` has come yet or the
        // service has disconnected since.
        if (serviceBound || this.serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the indeterminate spinner shown while track info loads. Cancelling it cancels the
     * loader, clears the pending track and removes the dialog, so the next showDialog builds a new
     * one and onPrepareDialog starts a new fetch. Nothing happens on cancel if no loader is
     * running.
     */
    private ProgressDialog setupProgressDialog(int dialogId) {
        ProgressDialog dialog = new ProgressDialog(this);
        switch (dialogId) {
        case DIALOG_GETTING_TRACK_INFO: {
            String message = getString(R.string.getting_track_info);
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);

                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        }
        }
        return dialog;
    }

    /**
     * Creates each managed dialog once; the activity then reuses it, and onPrepareDialog refreshes
     * it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
        case DIALOG_TRACK_INFO: {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
        }
            break;
        case DIALOG_GETTING_TRACK_INFO: {
            dialog = setupProgressDialog(DIALOG_GETTING_TRACK_INFO);
        }
            break;
        default: {
            dialog = super.onCreateDialog(dialogId);
        }
            break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; for the spinner dialog,
     * starts the matching loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows a placeholder instead of hiding the section, so the
                        // title line is present whenever the dialog is filled.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(trackInfoTitle);
                        }
                    }

                    // Artist, album, year, stream and description sections repeat one pattern:
                    // heading, divider line and text are hidden together when the field is null or
                    // empty, and shown together otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored by a posted runnable, so it runs after the
                            // dialog has laid out and the content has a height to scroll in.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the right loader for the pending track. Live streams query the stream only
            // when its URI differs from `lastBadStreamUri`; otherwise empty data is shown at once.
            // Assets are read through a file descriptor, and everything else through
            // `MetadataLoadTask`.
            // The dialog is removed, not left spinning, when there is no pending track.
            if (pendingTrack != null) {
                final AudioItem track = pendingTrack;
                if (track.type.isLiveStream()) {
                    if (differsFromLastBadStreamUri(track.uri)) {
                        pendingTrack = track;
                        ShoutcastLoadTask.StreamMetadataListener listener = new Audioplayer_1590158673_cca60e707e_StreamMetadataListener(this, track);
                        ShoutcastLoadTask loader = new ShoutcastLoadTask(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[] {track.uri});
                    } else {
                        handler.post(new Audioplayer_1590158673_cca60e707e_ShowItemInfo(this, track));
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoListener listener = new Audioplayer_1590158673_cca60e707e_TrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        trackInfoTask = task;

                        try {
                            String fileName = track.uri;
                            // Asset paths are relative to the playlist's folder when it has one;
                            // for a folder "music" and a URI "a.mp3" the file opened is
                            // "music/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + track.uri;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1590158673_cca60e707e_ShowTrackInfoError(this));
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {track.uri});
                    }
                }
            } else {
                // The removal is posted rather than done inline because onPrepareDialog runs while
                // the dialog is being shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True only for a non-null URI other than lastBadStreamUri: with lastBadStreamUri "a", the URI
     * "b" gives true, while "a" or null gives false.
     */
    private boolean differsFromLastBadStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Completes an info fetch: clears the loader and pending track, then on the handler's thread
     * removes the spinner, fills the fields and shows the info dialog. showingTrackInfo must be
     * set before showDialog, because onPrepareDialog fills the dialog only when it is true; the
     * scroll is reset so new info opens at the top.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata shoutcastData) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    loadTrackInfo(track, shoutcastData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadStreamUri(track.uri);
                }
            });
        }
    }

    private void loadTrackInfo(AudioItem item, StreamMetadata shoutcastData) {
        // Only the exact instance from `StreamMetadata.empty()`, or null, counts as "no stream data".
        // Then the stream section is empty.
        if (shoutcastData == null || shoutcastData == StreamMetadata.empty()) {
            // Without stream data only the item title is used and the stream section is emptied,
            // which hides it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is appended after a blank line: an item titled "Radio" with
            // stream title "Song" gives "Radio", an empty line, then "Song".
            trackInfoTitle = shoutcastData.getTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + shoutcastData.getTitle()) : item.title;
            // A status of 0 reads as offline and any other value as online; listener counts, peak,
            // maximum and bitrate follow, one per line.
            String status = getString(shoutcastData.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
            trackInfoShoutcast = status + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            shoutcastData.listeners,
                            shoutcastData.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                            shoutcastData.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                            shoutcastData.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                            shoutcastData.bitrate);
        }
        // Artist, album and year are cleared on every load, so those sections stay hidden; only
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu is shown, so the checks follow changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resourceId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (mode) {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                case ONE_TRACK:
                    resourceId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resourceId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, shows share as a permanent action or removes it, and keeps the
     * refresh item only when a refresh is possible. If a spinner was requested before the menu
     * existed, it starts now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu; the shuffle entries leave handled false so the superclass also
     * sees them, and repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        case R.id.goto_current_track:
            // Scrolls the current track to the top only when the service is on this playlist and
            // has a track; otherwise a toast says there is none.
            if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        // Refresh saves the scroll position, then asks the manager to expand the playlist again;
        // the new list arrives as a PLAYLIST_EXPANDED broadcast.
        case R.id.refresh:
            saveScrollAndState();
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audioplayer_1590158673_cca60e707e");
            break;
        // Share text comes from the service's now-playing text plus a shareable URL when it has a
        // track, otherwise from the local current item via describeTrack, and an empty result
        // falls back to a brand message. For now-playing text "Song" and a shareable URI "u", the
        // text is the listening_to format of "Song", a space, then "u".
        case R.id.share:
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getBrandName(this, brandId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text as the listening_to format applied to the title with any artist, album and
     * year in parentheses, then a shareable URL. For title "Song", artist "A", no album and year
     * "2001" the inner text is "Song (A, 2001)". Without a title the URI alone is used, and a null
     * item yields the format applied to an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    title = info;
                }

                // The URL is appended after a space, and only when the item reports a shareable
                // URL.
                if (item.hasShareableUrl()) {
                    String url = item.uri;
                    if (title.length() > 0)
                        title += " ";
                    title += url;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590158673_cca60e707e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Supplies the layout the base activity installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared parentChecker whether a parent screen can be reached, passing the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load, the same call
     * onCreate makes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * Uses a palette result: a vibrant color other than -1 becomes the controls' background, and
     * the primary color is passed on to tint the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Sets activeColor from the given color, or from the toolbar theme's text color when the color
     * is -1, then derives inactiveColor from it through the theme. If the color is -1 and there is
     * no toolbar theme, the previous activeColor stays. Playback controls and time labels get the
     * active color; the shuffle and repeat indicators start inactive until updateModeIndicators
     * runs.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = DisplayUtils.getTextColor(DisplayUtils.getThemedContext(this, themeRes));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int themeRes = DisplayUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = DisplayUtils.getInactiveColor(DisplayUtils.getThemedContext(this, themeRes), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Creates the list adapter on first use and afterwards only gives it the current playlist,
     * then restores the scroll position. Pending auto-play starts only when the service is
     * stopped, or paused on another playlist, so it does not restart this list's playback; the
     * request is cleared either way.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layoutResource = R.layout.audio_list_row_audioplayer_1590158673_cca60e707e;
            PlaylistAdapter adapter = new PlaylistAdapter(Audioplayer_1590158673_cca60e707e.this, this, this, playlist,
                    layoutResource);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences(STORE_NAME,
                MODE_PRIVATE);
    }

    /**
     * The saved preference wins over the playlist and the service. Since getSavedShuffleMode
     * returns a mode whenever a preferences store exists, falling back to SEQUENTIAL when nothing
     * was saved, the other sources are used only when there is no store.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws for a stored string that is not a ShuffleMode name, so only values
     * written by setShuffleMode belong under this key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences store = getPreferencesStore();
        Playlist.ShuffleMode mode = null;
        if (store != null) {
            String value = store.getString(
                    KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL
                            .name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Same as getSavedShuffleMode for the repeat key, with OFF as the default name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences store = getPreferencesStore();
        Playlist.RepeatMode mode = null;
        if (store != null) {
            String value = store.getString(
                    KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, stores it, and
     * shows the message if one is given. The service's list is reshuffled only when its order
     * differs from the local one, or when there is no local list, so a shared instance that was
     * just shuffled is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String message) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(value);

        SharedPreferences store = getPreferencesStore();
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, value.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps as setShuffleMode for the repeat mode: service, local playlist, indicator,
     * preference, optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIndicator(value);

        SharedPreferences store = getPreferencesStore();
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, value.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Syncs both indicators with the effective modes from getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shuffle on keeps the current icon and tints it with activeColor; sequential and any other
     * mode reset the icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SHUFFLE:
                indicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted active;
     * OFF and other modes use the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(DisplayUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                indicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Scrolls to the first fully visible index saved by saveScrollAndState, or to 0 when none was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences store = getPreferences(MODE_PRIVATE);
        if (store != null) {
            int index = store.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity's own preferences.
     */
    private void saveScrollAndState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences store = getPreferences(MODE_PRIVATE);
            if (store != null) {
                SharedPreferences.Editor editor = store.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME with the given maximum age;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies, the latter by expanding.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.action.LOAD", null, this, Audioplayer_1590158673_cca60e707e_PlaylistManager.class);
        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registers an empty playlist with this list's id and current modes as the manager's current
     * playlist, then starts the EXPAND action with the four resource arrays and asks for the
     * result to be saved to PLAYLIST_FILENAME. The spinner starts here and stops when
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590158673_cca60e707e_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audioplayer_1590158673_cca60e707e/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1590158673_cca60e707e_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590158673_cca60e707e_track_files);
        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590158673_cca60e707e_track_titles);
        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590158673_cca60e707e_track_descriptions);
        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590158673_cca60e707e_track_types);
        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.action.SAVE", null, this, Audioplayer_1590158673_cca60e707e_PlaylistManager.class);
        intent.putExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1590158673_cca60e707e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner() {
        // without a menu item yet, remember to start once the menu is created
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Treats an absent TelephonyManager as telephony being present; only a phone type of
     * PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of setting a sound: stores the request, then sets the sound at once when storage
     * access is granted, or requests it, first through a rationale dialog when the system asks for
     * one. The stored code doubles as the permission request code so onRequestPermissionsResult
     * knows which sound type to set.
     */
    private void requestStorageAndSetAs(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat
                                            .requestPermissions(
                                                    Audioplayer_1590158673_cca60e707e.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining or dismissing clears the pending request so a
                                    // later result cannot act on it.
                                    pendingRequestCode = NO_REQUEST;
                                    pendingItemIndex = NO_REQUEST;

                                    break;
                                default:
                                    pendingRequestCode = NO_REQUEST;
                                    pendingItemIndex = NO_REQUEST;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = NO_REQUEST;
                                pendingItemIndex = NO_REQUEST;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already granted: the code maps to a RingtoneManager type and the pending
            // request is cleared right away.
            switch (requestCode) {
            case CHANGE_RINGTONE_REQUEST:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CHANGE_NOTIFICATION_SOUND_REQUEST:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CHANGE_ALARM_SOUND_REQUEST:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = NO_REQUEST;
            pendingItemIndex = NO_REQUEST;
        }
    }

    /**
     * First step of setting a sound: after confirmation, opens the system screen that lets the
     * user allow this package to write settings; the answer comes back in onActivityResult under
     * CHANGE_SETTINGS_REQUEST.
     */
    private void requestSettingsAndSetAs(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dorvarel.dj_remix_lengkap.offline"));
                            startActivityForResult(intent, CHANGE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = NO_REQUEST;
                            pendingItemIndex = NO_REQUEST;

                            break;
                        default:
                            pendingRequestCode = NO_REQUEST;
                            pendingItemIndex = NO_REQUEST;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = NO_REQUEST;
                        pendingItemIndex = NO_REQUEST;
                    }
                });
    }

    /**
     * Shows an OK/Cancel dialog; one listener serves both buttons and tells them apart by the
     * which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending,
     * continues with the storage step; otherwise drops the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != NO_REQUEST && pendingItemIndex != NO_REQUEST) {
                    requestStorageAndSetAs(pendingRequestCode, pendingItemIndex);

                }
            } else {
                pendingRequestCode = NO_REQUEST;
                pendingItemIndex = NO_REQUEST;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound type that matches the request code when the first grant result is granted,
     * using the stored pendingItemIndex; the pending state is cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case CHANGE_RINGTONE_REQUEST: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
            break;
        case CHANGE_NOTIFICATION_SOUND_REQUEST: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
            break;
        case CHANGE_ALARM_SOUND_REQUEST: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
        }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = NO_REQUEST;
        pendingItemIndex = NO_REQUEST;
    }

    /**
     * Before Android 6.0 (M) writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Sends the selected item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. Refused with a toast when external storage is not mounted, the index
     * gives no item, the item is a live stream, or a ringtone is asked for on a device without
     * telephony.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            String ringtoneType = getTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneType),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String ringtoneType = getTypeName(type);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneType),
                            Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED, so a read-only mount, which reports its own
     * state, does not pass.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is absent, so the text survives in the saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);

        }
    }

    /**
     * Stops the blinker and makes the label visible, since the blink may have stopped while it was
     * hidden. Does nothing until the label has been looked up.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Zeros the seek bar, looking it up if needed, and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the cache service is bound and its local path for the entry exists on disk; an
     * empty or null path gives false without a file check. Called from PlaylistCacheTask's
     * background thread.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Shows pause instead of play only when playback is running and the service holds this
     * playlist; in every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlayingThis = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Rebuilds the control state from the service. Without a service, or with another playlist in
     * the service, everything resets to "no track" and the list redraws. Otherwise the seek bar
     * spans the track duration, shows the position, starts progressUpdater while playing, and gets
     * a listener that seeks only for user drags.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The now-playing text replaces the title only when no title is shown yet or
                    // the placeholder is shown, so an error or status text already displayed is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows "0:00"; otherwise it is formatted by TimeFormatter.
                    duration = audioService.getDuration();
                    String durationTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(durationTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress changes come with fromUser false and are ignored;
                        // user drags seek only when the service still holds this playlist, though
                        // the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service's playlist is the same as this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reuses one toast, setting its text each time, so repeated mode toggles replace the message
     * instead of creating a toast per tap. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors AudioService broadcasts into the controls, but ignores every broadcast while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvarel.dj_remix_lengkap.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.STATE");
                intent.getIntExtra("com.dorvarel.dj_remix_lengkap.offline.extra.PLAYER_TYPE", 0);

                // State names go through Enum.valueOf, so the service must send exact
                // AudioService.State names; an absent extra throws as well.
                switch (AudioService.State.valueOf(stateName)) {
                // Stopped zeros the progress and blanks the title unless the placeholder is
                // already shown.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    resetTimeBlink();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing already shows the pause button and the new title, before playback
                // begins.
                case Preparing:

                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    break;
                // Playing refreshes everything through updateControls, which also restarts
                // progressUpdater.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    resetTimeBlink();

                    break;
                // Paused shows play and starts blinking the time label.
                case Paused: {
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
                    break;
                default:
                    break;
                }
                // The list is redrawn after any state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dorvarel.dj_remix_lengkap.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label directly.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dorvarel.dj_remix_lengkap.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dorvarel.dj_remix_lengkap.offline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty text shows the placeholder; while the service is stopped and a real
                // title is shown, the text becomes blank, matching the Stopped case above.
                String text = intent
                        .getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.dorvarel.dj_remix_lengkap.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvarel.dj_remix_lengkap.offline.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR, since the condition reduces to the action being ERROR;
                // TRACK_CHANGED falls through every branch. A non-null message replaces the title.
                String error = intent
                        .getStringExtra("com.dorvarel.dj_remix_lengkap.offline.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with the saved modes, sync it with the service and redisplay it; LOADED
     * also saves the file and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED
     * starts an expansion, SAVED is ignored, and ERROR with an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            final boolean notLoaded = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action);
            final boolean saved = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action);
            final boolean expanded = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action);
            final boolean error = "com.dorvarel.dj_remix_lengkap.offline.Audioplayer_1590158673_cca60e707e.PlaylistManager.broadcast.ERROR"
                    .equals(action);

            boolean playing = false;

            // playing is decided against the playlist held before the swap below: the new list
            // goes to the service when the service has no playlist or the same one.
            if (loaded) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playing = true;
                    }
                }
                // Modes are read before the swap and reapplied, so a freshly loaded list keeps the
                // user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audioplayer_1590158673_cca60e707e_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    setupList();
                    updateModeIndicators();
                    // The loaded list is written back to the playlist file.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if (notLoaded) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if (expanded) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playing = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audioplayer_1590158673_cca60e707e_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    setupList();
                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!saved && error) {
                String status = intent
                        .getStringExtra("com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // `valueOf` throws for a status string that is not a `LoadStatus` name, so
                    // the manager must send exact enum names.
                    LoadStatus playlistStatus = LoadStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles the service's playlist with source and hands source to the service. When the
     * service holds a different playlist the method returns without touching it. When it holds the
     * same list in a different form, source's current index follows the service's current track:
     * the service's index is kept if it still points at that track, otherwise the track is found
     * in source by item, then by URI. A track at 3 in the service found at 4 in source makes 4
     * current.
     */
    private void syncPlaylist(Playlist source) {
        if (audioService != null && source != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Compares against the field playlist; both callers pass that same playlist as
                // source.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(source)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = source.indexOf(item);
                            if (index == -1) {
                                index = source.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (source.isValidIndex(index)) {
                        source.setCurrentIndex(index);
                    }
                }

                // The service's state is copied onto source whenever the service has a playlist.
                source.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, giving it source.
            audioService.setPlaylist(source);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when the service is
     * known, with playback. owner has no constructor argument and must be set before execute. Runs
     * off the main thread and stops early when cancelled; the result tells onPostExecute whether
     * to redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audioplayer_1590158673_cca60e707e owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean dataChanged = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoQueueEnabled = CacheSettings.isAutoQueueEnabled();
                if (owner.audioService != null) {
                    boolean isActiveList = owner.playlist.isSameAs(owner.audioService
                            .getPlaylist());
                    // For a list the service is not playing, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem curItem = isActiveList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurItem = item.isSameItem(curItem);
                            if (owner.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(fromUri);
                                // A downloaded flag is cleared when the file does not exist, and
                                // also whenever caching is disabled, because fileExists then stays
                                // false.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        fileExists = owner
                                                .isCachedFile(cacheItem.fileName);
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(
                                                fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        fileExists = owner
                                                .isCachedFile(cacheItem.fileName);
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(
                                                fromUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.Status downloadStatus = cacheItem.status;
                                // With auto-queue on, items already QUEUED are queued again if
                                // remote and not live; a PLAYING or STREAMING mark on anything
                                // other than the active current item becomes STOPPED.
                                if (autoQueueEnabled
                                        && downloadStatus == CacheItem.Status.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService
                                                    .queueDownload(item.uri);
                                        }
                                    }
                                } else if (downloadStatus == CacheItem.Status.PLAYING
                                        || downloadStatus == CacheItem.Status.STREAMING) {
                                    if (!isActiveList || !isCurItem) {
                                        owner.audioCacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.Status.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The active current item is marked STREAMING or PLAYING while
                            // playing, PAUSED while paused, and left as is otherwise.
                            if (isActiveList && isCurItem) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.Status cacheStatus = owner.audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING;
                                    owner.audioCacheService.setItemStatus(fromUri,
                                            cacheStatus);
                                    dataChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback statuses are not
                    // touched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        fileExists = owner
                                                .isCachedFile(cacheItem.fileName);
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(
                                                fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        fileExists = owner
                                                .isCachedFile(cacheItem.fileName);
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(
                                                fromUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Skips the redraw when the task was cancelled or nothing changed.
            boolean dataChanged = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (dataChanged && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}

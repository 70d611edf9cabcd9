/*
 * Runs AudioService under Robolectric. bindService() binds a live instance, gives it a resource
 * playlist with id "list", and logs every service broadcast as its action name followed by its
 * extras' values. send() delivers a start intent and idles. idle() advances the main looper's
 * clock so that playback positions move. takeBroadcasts() returns the log as one string and clears
 * it.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The playback service, bound as the screens bind it and driven by the start intents they send:
 * play, pause, stop, next, previous and seek, a track's end under each repeat mode, a failing
 * track, streaming a URL or playing its downloaded copy, and a PLAY that waits for a manager to
 * load its list. ShadowMediaPlayer stands for the device's player, each source one second long.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.dorvarel.dj_remix_lengkap.offline.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is an action suffix plus any STATE, NOW_PLAYING_TEXT, SEEK_POSITION and
     * ERROR_MESSAGE values, e.g. "STATE_CHANGED Playing".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    /**
     * Rises by one with every send(), as successive start ids do on a device.
     */
    private int startId;

    @Before
    public void bindService() {
        // No preparation delay, so with a 1000 ms length a track ends after 1000 ms of clock
        // advanced by idle().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix and "broadcast.", so only the action's last part remains.
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(PREFIX + "extra." + extra)) {
                        name += " " + intent.getExtras().get(PREFIX + "extra." + extra);
                    }
                }
                broadcasts.add(name);
            }
        }, filter);
        service = bind();
        Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Audioplayer_1590158673_cca60e707e_track_files,
                R.array.Audioplayer_1590158673_cca60e707e_track_titles, R.array.Audioplayer_1590158673_cca60e707e_track_descriptions,
                R.array.Audioplayer_1590158673_cca60e707e_track_types);
        builder.id = "list";
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    private AudioService bind() {
        Intent start = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class, start).create().get().onBind(start);
        // Runs whatever creation posted before the instance is used.
        idle(0);
        return (AudioService) binder.serviceRef.get();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, for actions that name no track.
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, ++startId);
        idle(0);
    }

    private void idle(long millis) {
        // idleFor moves the looper's clock forward by millis and runs what falls due, which also
        // moves the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String takeBroadcasts() {
        // List.toString gives "[a, b]", the form the assertions compare against.
        String result = broadcasts.toString();
        broadcasts.clear();
        return result;
    }

    @Test
    public void playPauseResumeAndStop() {
        // Index 1 is the second resource entry, dj_remix_02.wav.
        send(service.getPlayAction(), 1);
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED DJ Remix 02, STATE_CHANGED Preparing, STATE_CHANGED Playing]", takeBroadcasts());
        assertEquals("dj_remix_02.wav|1000|DJ Remix 02|Playing", service.getCurrentItem().uri + "|" + service.getDuration() + "|"
                + service.getNowPlayingText() + "|" + playlist.playerState);
        assertFalse(service.isStreaming());
        idle(400);
        // Pausing at 400 ms and idling another 400 ms leaves the position at 400, because a paused
        // player's position does not advance.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        idle(400);
        assertEquals(400, service.getCurrentPosition());
        // PLAY on the paused track resumes at 400 rather than restarting; the log holds the
        // earlier Paused and then Playing.
        send(service.getPlayAction(), 1);
        assertEquals("[STATE_CHANGED Paused, STATE_CHANGED Playing]", takeBroadcasts());
        assertEquals(400, service.getCurrentPosition());
        send(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED Stopped]", takeBroadcasts());
        assertFalse(service.hasTrack());
        // With no track loaded, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndSeek() {
        send(service.getPlayAction(), 0);
        // From index 0, next, next and previous end on index 1: two steps forward, one back.
        send(service.getNextAction(), -1);
        assertEquals("dj_remix_02.wav", service.getCurrentItem().uri);
        send(service.getNextAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        takeBroadcasts();
        // seekTo is called directly, and it reports the new position in a POSITION_CHANGED
        // broadcast once the looper idles.
        service.seekTo(600);
        idle(0);
        assertEquals("[POSITION_CHANGED 600]", takeBroadcasts());
        assertEquals(600, service.getCurrentPosition());

        // The next source fails 300 ms in; the position it kept is no start for the track after it.
        AtomicInteger sources = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (sources.getAndIncrement() == 0) {
                info.scheduleErrorAtOffset(300, 1, 0);
            }
            return info;
        });
        send(service.getPlayAction(), 0);
        // 400 ms passes the error at 300 ms, which leaves the service stopped.
        idle(400);
        assertTrue(service.isStopped());
        send(service.getNextAction(), -1);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // 1100 ms passes the 1000 ms end, and ONE_TRACK restarts index 2.
        idle(1100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The restarted track ends at 2000 ms of total clock; by then ALL_TRACKS is set, so
        // playback moves on to dj_remix_01.wav.
        idle(1000);
        assertEquals("dj_remix_01.wav", service.getCurrentItem().uri);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, the end of index 2 stops playback and keeps the index.
        send(service.getPlayAction(), 2);
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aRemoteUrlIsStreamedAndItsDownloadedCopyPlayedOnceCached() throws Exception {
        // No handlers are registered; the server only gives the URLs a live local port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("remote", "Remote");
            // An empty description array is accepted for two tracks.
            builder.addTracks(new String[] {base + "/song.mp3", base + "/missing.mp3"}, new String[] {"Song", "Gone"}, new String[0],
                    new String[] {"REMOTE", "REMOTE"});
            Playlist remote = builder.build();
            service.setPlaylist(remote);
            // Setting this source throws IOException, so the second track fails on load.
            ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/missing.mp3"), new IOException("Not Found"));
            send(service.getPlayAction(), 0);
            assertTrue(service.isPlaying() && service.isStreaming());
            takeBroadcasts();
            send(service.getPlayAction(), 1);
            // A failed track still announces the change and its title, then Stopped and an ERROR
            // naming it.
            assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Gone, STATE_CHANGED Stopped, ERROR Unable to play Gone]", takeBroadcasts());

            // The cache service marks the song downloaded and its copy exists.
            AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
            // The map is registered under test_cache.dat before selectFile, so selecting uses it
            // instead of reading a file.
            AudioCacheMap map = new AudioCacheMap(10, null);
            AudioCacheService.putCacheMap("test_cache.dat", map);
            cache.selectFile("test_cache.dat");
            map.setFileName(base + "/song.mp3", "song.mp3");
            map.setDownloaded(base + "/song.mp3", true);
            File copy = new File(map.getPath(base + "/song.mp3"));
            // The copy must really exist, so its directory and an empty file are created.
            assertTrue(copy.getParentFile().mkdirs() && copy.createNewFile());
            // Binds to AudioCacheService now return this instance's binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, AudioCacheService.class), cache.onBind(null));
            // A freshly bound AudioService is used, the earlier one having been created before the
            // cache binding was registered.
            service = bind();
            service.setPlaylist(remote);
            send(service.getPlayAction(), 0);
            assertTrue(service.isPlaying());
            // Now track 0 plays from its downloaded copy, not from the URL.
            assertFalse(service.isStreaming());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPlayForAListNotHeldWaitsForItsManager() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Audioplayer_1590158673_cca60e707e_track_files,
                R.array.Audioplayer_1590158673_cca60e707e_track_titles, R.array.Audioplayer_1590158673_cca60e707e_track_descriptions,
                R.array.Audioplayer_1590158673_cca60e707e_track_types);
        builder.id = "saved";
        // Writes a playlist with id "saved" to saved.json through PlaylistFile.
        new Playlist.PlaylistFile(builder.build()).write(context, "saved.json");
        Intent load = Audioplayer_1590158673_cca60e707e_PlaylistManager.createLoadIntent(context, "saved.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "saved");
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590158673_cca60e707e_PlaylistManager.getActionPrefix());
        play.putExtra(PREFIX + "extra.TITLE", "DJ Remix 03");
        // The load intent travels as an immutable PendingIntent that the service can fire itself.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(0);
        // The service holds "list", not "saved", so it shows the given title and stays stopped
        // instead of playing.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED DJ Remix 03]", takeBroadcasts());
        assertTrue(service.isStopped());

        // The service fired the load intent it was handed (besides binding the cache service).
        Intent started = null;
        // Keeps the last recorded start with the load action and skips the others.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            started = load.getAction().equals(intent.getAction()) ? intent : started;
        }
        // Running the manager's IntentService on that intent loads saved.json; once the looper
        // idles, the service takes the list and plays index 2.
        Robolectric.buildIntentService(Audioplayer_1590158673_cca60e707e_PlaylistManager.class, started).create().handleIntent();
        idle(0);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("dj_remix_03.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}

/*
 * Drives Audioplayer_1590158695_3b2473be77 through its launcher start and checks both its views
 * and the requests it sends. run() drains the main looper and then lets AppHost perform every
 * recorded service start. host.started keeps those intents in order, starts() splits them into
 * playlist manager requests and all other starts, and managerRequests() shortens the manager's
 * actions to their last name part. Rows are picked by title through the long-press dialog, and
 * track info waits on the screen's pendingLoader. Stats servers are kept in a list so close() can
 * stop them.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The playlist screen 3b2473be77, started as the launcher starts it and driven as a user drives
 * it: its list, the playback buttons and seek bar, shuffle and repeat, track info, setting a
 * sound, sharing and going to the current track. AppHost does the system's part (the playlist
 * manager running each request at once).
 * ShadowMediaMetadataRetriever stands for the device's tag reader.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1590158695_3b2473be77Test {
    private final AppHost host = new AppHost();
    /**
     * These fields keep the app and service that host held when the instance was built, and
     * reopen() does not change them.
     */
    private final Application app = host.app;
    private final AudioService service = host.audioService;
    /**
     * The servers are collected so close() stops them even after a failed assertion.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private ActivityController<Audioplayer_1590158695_3b2473be77> controller;
    private Audioplayer_1590158695_3b2473be77 screen;

    /**
     * Closes the screen, so its receivers leave LocalBroadcastManager: that singleton outlives a
     * Robolectric test.
     */
    @After
    public void close() {
        // The null check lets a test that never opened the screen still close. The screen goes
        // before the servers.
        if (controller != null) controller.pause().stop().destroy();
        for (HttpServer server : servers) server.stop(0);
    }

    private void open() {
        // setClassName gives the launch intent an explicit component inside this app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audioplayer_1590158695_3b2473be77.class.getName());
        controller = Robolectric.buildActivity(Audioplayer_1590158695_3b2473be77.class, launch).setup();
        screen = controller.get();
        run();
    }

    private void reopen() {
        controller.pause().stop().destroy();
        // Whatever the teardown started, such as a save, runs before the record is cleared.
        // managerRequests() then shows only what the new screen asked for.
        run();
        host.started.clear();
        open();
    }

    /** Runs the main thread and every service start, as the system would, until all is quiet. */
    private void run() {
        // One pass of each: the looper first, so starts posted on the main thread are recorded
        // before deliver() runs them.
        shadowOf(Looper.getMainLooper()).idle();
        host.deliver();
    }

    /** The starts that AppHost ran for the playlist manager, or else for the other services, in order. */
    private List<Intent> starts(boolean manager) {
        List<Intent> starts = new ArrayList<>();
        for (Intent intent : host.started) {
            // Every recorded start must carry a component, because its class name decides which
            // list it joins.
            String name = intent.getComponent().getClassName();
            if (manager == name.equals(Audioplayer_1590158695_3b2473be77_PlaylistManager.class.getName())) starts.add(intent);
        }
        return starts;
    }

    /** The playlist manager's requests, by action name, in order. */
    private String managerRequests() {
        List<String> names = new ArrayList<>();
        // Only the part after the last dot is kept, so an action ending in .LOAD becomes LOAD, and
        // the list prints as [LOAD, EXPAND].
        for (Intent intent : starts(true)) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names.toString();
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String rowTitles() {
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so the titles are those of rows on screen.
        for (int i = 0; i < rows().getChildCount(); i++) {
            titles.add(((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles.toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int row, int title) {
        // The long press brings up an AlertDialog whose list holds the menu entries. Each entry is
        // matched by its resource title.
        rows().getChildAt(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().equals(app.getString(title))) {
                shadowOf(entries).performItemClick(i);
                run();
                return;
            }
        }
        fail("no entry " + app.getString(title));
    }

    private void assertPlaying(boolean playing) {
        // Play and pause swap places: exactly one of them is visible.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void launcherShowsTheExpandedListThenLoadsTheSavedOneAndRefreshes() {
        open();
        assertEquals("DJ Remix Collection", screen.getTitle().toString());
        // The bundled M3U entry stands replaced by the two tracks it lists.
        assertEquals("[DJ Remix 03, DJ Remix 01, DJ Remix 02]", rowTitles());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertPlaying(false);
        // Nothing saved yet: the screen expands the arrays and the manager saves the result.
        assertEquals("[LOAD, EXPAND]", managerRequests());

        reopen();
        // After the first run the file exists, so a fresh screen loads it and saves it again.
        assertEquals("[LOAD, SAVE]", managerRequests());
        assertEquals("[DJ Remix 03, DJ Remix 01, DJ Remix 02]", rowTitles());

        // Back from the background, the screen reloads the list that it saved on leaving.
        host.started.clear();
        controller.pause().stop();
        run();
        controller.restart().resume();
        run();
        // Stopping saves, and restarting loads and saves again, in that order.
        assertEquals("[SAVE, LOAD, SAVE]", managerRequests());

        host.started.clear();
        menu(R.id.refresh);
        assertEquals("[EXPAND]", managerRequests());
        // A refresh sends only an expand, and the manager's status for the screen ends as SAVED.
        assertEquals(LoadStatus.SAVED, Audioplayer_1590158695_3b2473be77_PlaylistManager.readStatus(screen));
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    @Test
    public void rowTapPlaysAndTheButtonsPauseResumeAndStop() {
        open();
        // Row 1 is DJ Remix 01. Its 60000 ms length shows as 1:00.
        rows().getChildAt(1).performClick();
        run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("DJ Remix 01", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(60000, seekBar.getMax());
        assertTrue(rows().getChildAt(1).isActivated());
        assertPlaying(true);

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertPlaying(false);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("DJ Remix 01", service.getCurrentItem().title);
        assertPlaying(true);

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertPlaying(false);
        // After stop the title is empty, not the No track text shown before anything played.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveOnlyTheCursorUntilTheServiceHoldsThisList() {
        // The list is built from the other screen's resource arrays under a different id. With the
        // service holding it, next and prev on this screen only move the cursor.
        Playlist.Builder other = new Playlist.Builder(app).fromResources(app, R.array.Audioplayer_1590158673_cca60e707e_track_files,
                R.array.Audioplayer_1590158673_cca60e707e_track_titles, R.array.Audioplayer_1590158673_cca60e707e_track_descriptions,
                R.array.Audioplayer_1590158673_cca60e707e_track_types);
        other.id = "other screen";
        Playlist otherList = other.build();
        service.setPlaylist(otherList);
        open();
        click(R.id.next);
        click(R.id.next);
        assertTrue(rows().getChildAt(1).isActivated());
        click(R.id.prev);
        assertTrue(rows().getChildAt(0).isActivated());
        // assertSame proves the service still holds that exact list object.
        assertSame(otherList, service.getPlaylist());
        assertEquals(AudioService.State.Stopped, service.getState());

        rows().getChildAt(0).performClick();
        run();
        // From row 0 (DJ Remix 03), next plays DJ Remix 01 and prev returns to DJ Remix 03, going
        // through the service.
        click(R.id.next);
        assertEquals("DJ Remix 01", service.getCurrentItem().title);
        assertEquals("DJ Remix 01", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("DJ Remix 03", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        rows().getChildAt(0).performClick();
        run();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        // Integer division compares whole seconds: 30000 / 1000 = 30, so a position up to 999 ms
        // past the target still passes.
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // Two taps land on repeat-all, and the service takes the new mode at once.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The options menu sets the same modes directly, here back to repeating one track.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        reopen();
        // The saved list comes back with the modes the user chose, and the service takes it.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // From ONE_TRACK, one tap moves on to repeating all songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    /** A stream server on 127.0.0.1 whose stats page is the given text; counts the requests. */
    private String streamServer(final String page, final AtomicInteger asked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html answers. The stream URL below has the same host and port, so any counted
        // hit is the screen's stats request.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] bytes = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /**
     * Asks for a row's track info and waits until its loader has answered. Robolectric prepares a
     * managed dialog only when it makes it, where a device prepares it on every show, so the info
     * dialog of the row before is dropped first.
     */
    private View trackInfo(int row) throws InterruptedException {
        // Each call polls pendingLoader up to 1000 times at 10 ms and then returns the scroll view
        // of the latest dialog.
        screen.removeDialog(2);
        contextMenu(row, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 1000 && screen.pendingLoader != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // A hidden field gives null, the same rule as the first screen's check.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void trackInfoShowsTagsAndStreamStatsAndAsksAFailingStreamOnce() throws Exception {
        AtomicInteger radioAsked = new AtomicInteger();
        AtomicInteger badAsked = new AtomicInteger();
        String radio = streamServer("<html><body>12,1,40,100,9,128,Artist - Song</body></html>", radioAsked);
        String bad = streamServer("<html><body>It works!</body></html>", badAsked);
        String remote = "http://127.0.0.1:9/song.mp3";
        // The tag is registered for the remote URL's data source, so the shadow retriever answers
        // for it without any download.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Dorvarel");
        Playlist.Builder builder = new Playlist.Builder(app).addTracks(
                new String[] {"dj_remix_01.wav", "missing.wav", remote, radio, bad},
                new String[] {"Asset", "Missing", "Remote", "Radio", "Bad radio"},
                new String[] {"Bundled", "", "", "", ""},
                new String[] {"ASSET", "ASSET", "REMOTE", "LIVE_STREAM", "LIVE_STREAM"});
        // The file is saved under the screen's own PLAYLIST_ID, and the rows that follow show the
        // screen took it.
        builder.id = Audioplayer_1590158695_3b2473be77.PLAYLIST_ID;
        new Playlist.PlaylistFile(builder.build()).write(app, "Audioplayer_1590158695_3b2473be77_playlist.json");
        open();

        View info = trackInfo(0);
        assertEquals("Asset", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("Bundled", text(info, R.id.description_text));
        trackInfo(1);
        // An asset that does not exist ends in a toast instead of a dialog.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("DJ Dorvarel", text(trackInfo(2), R.id.artist_text));

        info = trackInfo(3);
        // Here the title lines are joined with \n.
        assertEquals("Radio\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        // A stream whose stats page fails is not asked again; its info shows at once.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(4);
            assertEquals("Bad radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
        }
        assertEquals(1, badAsked.get());
        assertEquals(bad, screen.lastBadStreamUri);
    }

    /** What the user chose on the system's write-settings screen. */
    private void writeSettings(int mode) {
        // The string name of the op is used here, not its number.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void soundsAreSetThroughTheWriteSettingsAndStoragePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starting refused sends the first sound request through the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals("[android.permission.WRITE_EXTERNAL_STORAGE]", java.util.Arrays.toString(storage.requestedPermissions));
        // After the settings step only the storage permission has been asked, and nothing has
        // started SetRingtoneService yet.
        assertTrue(starts(false).isEmpty());
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();

        // Both granted, the other two kinds start at once.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        String prefix = "com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.";
        List<String> set = new ArrayList<>();
        for (Intent intent : starts(false)) {
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            // The extras are keyed by the service's prefix plus their name.
            AudioItem item = intent.getParcelableExtra(prefix + "AUDIO_ITEM");
            set.add(item.title + " " + intent.getIntExtra(prefix + "RINGTONE_TYPE", 0));
        }
        // The numbers are the RingtoneManager types: 1 for a ringtone on row 0, 2 for a
        // notification on row 1 and 4 for an alarm on row 2.
        assertEquals("[DJ Remix 03 1, DJ Remix 01 2, DJ Remix 02 4]", set.toString());
    }

    @Test
    public void shareSendsTheRowsTrackOrWhatIsPlaying() {
        open();
        contextMenu(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The row share adds the name in brackets after the title for this track.
        assertEquals("Listening to DJ Remix 01 (DJ Dorvarel)", send.getStringExtra(Intent.EXTRA_TEXT));

        rows().getChildAt(2).performClick();
        run();
        menu(R.id.share);
        // While a track plays, the options menu shares that track.
        assertEquals("Listening to DJ Remix 02", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void goToCurrentTrackScrollsToThePlayingRow() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        screen.onTrackSelected(2);
        run();
        assertTrue(screen.layoutManager.findLastCompletelyVisibleItemPosition() < 2);
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(2, screen.layoutManager.findLastCompletelyVisibleItemPosition());
    }
}

/*
 * Drives the Audioplayer_1590158673_cca60e707e activity under Robolectric the way a user would,
 * then checks its views and the AudioService state that AppHost exposes. Each test calls open()
 * first, and close() destroys the activity afterwards. After a tap or a menu pick, host.deliver()
 * runs the service starts the screen asked for, and idle() drains work the screen posted to the
 * main looper. The track info checks poll the activity's trackInfoTask and pendingTrack fields
 * while a background loader runs. Stream stats come from throwaway HttpServer instances on
 * loopback.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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

/**
 * The playlist screen cca60e707e, driven as a user drives it, with AppHost running the playback
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1590158673_cca60e707eTest {
    /**
     * JUnit builds a fresh instance for every test method, so each test gets its own AppHost,
     * service and app.
     */
    private final AppHost host = new AppHost();
    private ActivityController<Audioplayer_1590158673_cca60e707e> controller;
    private Audioplayer_1590158673_cca60e707e activity;

    private void open() {
        // setup() takes the activity through create, start and resume. The launcher intent gives
        // it the same start as from the home screen.
        controller = Robolectric.buildActivity(Audioplayer_1590158673_cca60e707e.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // Without this, work the activity posted while starting would not have run when the first
        // assertion looks at the views.
        idle();
    }

    /** Closes the screen, so that nothing of it runs on into the next test. */
    @After
    public void close() {
        // Every test here calls open() first, so controller is set when this runs. A test that
        // reopens the screen leaves only its last controller to be torn down here.
        controller.pause().stop().destroy();
        idle();
    }

    private static void idle() {
        // idle() runs only tasks already due. Delayed tasks such as the paused-time blink need
        // idleFor to move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this only
        // works for rows on screen.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        view(id).performClick();
        // The click may start services, and deliver() runs them so their effect is visible before
        // the next check.
        host.deliver();
    }

    /** Opens the row's context menu by a long press and picks the entry of the given group. */
    private void pickFromContextMenu(int position, int group) {
        // The builder is filled by the row's createContextMenu, which asks the registered listener
        // for its entries. No menu is ever shown.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by group id, not item id. The first match wins.
            if (item.getGroupId() == group) {
                // The pick goes straight to the activity's handler, as a tap on a shown entry
                // would.
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu entry in group " + group);
    }

    private void playRow(int position) {
        row(position).performClick();
        host.deliver();
    }

    @Test
    public void opensWithItsTitleTrackRowsAndNoTrackLine() {
        open();
        assertEquals("DJ Remix Playlist", activity.getTitle().toString());
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        // getChildCount counts laid-out rows only, so 3 means all three tracks fit on the default
        // screen.
        assertEquals(3, recycler.getChildCount());
        assertEquals("DJ Remix 02", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
    }

    @Test
    public void aRowTapPlaysItsTrackAndTheControlsFollow() {
        open();
        playRow(1);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals("DJ Remix 02", host.audioService.getCurrentItem().title);
        assertEquals("DJ Remix 02", text(R.id.track_title));
        // The total time is the track length shown as minutes and seconds, and the seek bar's
        // range is the same length in milliseconds.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // Only the playing row is marked activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesAndStopEnds() {
        open();
        playRow(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The visibility before the wait is kept. After 500 ms the blink must have flipped it,
        // whichever phase it started in.
        int first = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        // Play after pause resumes the same track rather than starting another one.
        assertEquals("DJ Remix 01", host.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        // Stop lives in the options menu, so it goes through clickMenuItem, and the service start
        // still needs delivering.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliver();
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping rewinds the seek bar to 0.
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousMoveTheCursorOrThePlayingTrack() {
        // A one-track list with its own id is handed to the service before the screen opens, so
        // the service is not holding this screen's list.
        Playlist other = new Playlist.Builder(host.app).addTracks(new String[] {"dj_remix_03.wav"},
                new String[] {"Other"}, new String[0], new String[] {"ASSET"}).build();
        other.id = "other";
        host.audioService.setPlaylist(other);
        open();
        // The service holds another list: the buttons move this list's cursor only.
        click(R.id.next);
        click(R.id.next);
        // Two nexts from the start move the cursor to row 1. idle() lets the row re-bind with its
        // new activated state.
        idle();
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        idle();
        assertTrue(row(0).isActivated());
        // Moving the cursor alone never starts playback.
        assertEquals(AudioService.State.Stopped, host.audioService.getState());

        // Once one of this list's rows plays, next and prev go through the service and change the
        // playing track.
        playRow(0);
        click(R.id.next);
        assertEquals("DJ Remix 02", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        click(R.id.prev);
        assertEquals("DJ Remix 01", text(R.id.track_title));
    }

    @Test
    public void theSeekBarSeeksThePlayingTrack() {
        open();
        playRow(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would, at 30000 ms, which the time
        // label shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        // The service position may differ from the request by less than 100 ms.
        assertTrue(Math.abs(host.audioService.getCurrentPosition() - 30000) < 100);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAndTheServiceRepeats() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The first screen is torn down mid-test, so the second open() shows whether the two modes
        // were kept. close() later destroys the second screen.
        controller.pause().stop().destroy();

        open();
        playRow(2);
        Playlist playing = host.audioService.getPlaylist();
        // The modes show up on the list the service received when row 2 was played.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        String title = host.audioService.getCurrentItem().title;
        // endTrack() makes the track finish. With repeat-one, the same title plays again and
        // playback does not stop.
        host.endTrack();
        assertEquals(title, host.audioService.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, host.audioService.getState());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        host.endTrack();
        // With repeat-all and shuffle, the next track only has to differ from the one that ended.
        assertFalse(title.equals(host.audioService.getCurrentItem().title));
        assertEquals(AudioService.State.Playing, host.audioService.getState());
    }

    /** Runs the main looper until the screen's track info loader has reported. */
    private void finishTrackInfo() throws InterruptedException {
        // The loop polls up to 1000 times at 10 ms, about ten seconds. The sleep lets the loader
        // thread work, and idle() delivers what it posted. Running out of time does not fail here,
        // but the dialog checks after it will.
        for (int i = 0; i < 1000 && (activity.trackInfoTask != null || activity.pendingTrack != null); i++) {
            Thread.sleep(10);
            idle();
        }
        // A last idle runs anything the loader posted after the final check.
        idle();
    }

    private String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so assertNull means the dialog hid that line.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // The transform names every file descriptor source as asset@ plus its start offset.
        // Metadata registered under this asset's offset therefore matches the source the screen
        // opens from the asset.
        long offset = host.app.getAssets().openFd("dj_remix_01.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dorvarel");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        pickFromContextMenu(0, 6);
        finishTrackInfo();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("DJ Remix 01", dialogText(R.id.title_text));
        assertEquals("Dorvarel", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        // No album tag was registered and a bundled file is not a stream, so both lines stay
        // hidden. The description comes from the playlist.
        assertNull(dialogText(R.id.album_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("Opening beat", dialogText(R.id.description_text));
    }

    private static HttpServer statsServer(String page, AtomicInteger hits) throws Exception {
        // Port 0 takes any free port on loopback. A backlog of 0 leaves the queue length to the
        // system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers with the same page and bumps the counter, so the counter tells how
        // often the screen asked.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // The Content-Length is the body's byte count, set before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void aLoadedListsStreamShowsItsStatsAndAFailingStreamIsNotAskedAgain() throws Exception {
        AtomicInteger goodHits = new AtomicInteger();
        AtomicInteger badHits = new AtomicInteger();
        // As the expected text below shows, the first value is the listener count, the third the
        // peak, the fourth the maximum, the fifth the unique count, the sixth the bitrate and the
        // last the song.
        HttpServer good = statsServer("<html><body>5,1,10,100,4,128,Song A</body></html>", goodHits);
        // This page lacks the comma-separated values, so reading its stats fails.
        HttpServer bad = statsServer("<html><body>Not here</body></html>", badHits);
        try {
            Playlist.Builder builder = new Playlist.Builder(host.app);
            builder.id = "Audioplayer_1590158673_cca60e707e/playlist_2";
            Playlist streams = builder.addTracks(
                    new String[] {"http://127.0.0.1:" + good.getAddress().getPort() + "/;",
                            "http://127.0.0.1:" + bad.getAddress().getPort() + "/;"},
                    new String[] {"Radio", "Broken"}, new String[] {"Live", ""},
                    new String[] {"LIVE_STREAM", "LIVE_STREAM"}).build();
            // The file name is the one the load request below reads.
            new Playlist.PlaylistFile(streams).write(host.app, "Audioplayer_1590158673_cca60e707e_playlist.json");
            open();
            host.app.startService(Audioplayer_1590158673_cca60e707e_PlaylistManager.createLoadIntent(
                    host.app, "Audioplayer_1590158673_cca60e707e_playlist.json"));
            // deliver() returns an intent, and its action shows the loaded list was passed on to
            // be saved.
            Intent saved = host.deliver();
            // The loaded list is shown and saved again.
            assertTrue(saved.getAction().endsWith("PlaylistManager.action.SAVE"));
            // Row 1 shows the file's second entry, so the loaded list replaced the bundled one.
            assertEquals("Broken", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

            pickFromContextMenu(0, 6);
            finishTrackInfo();
            String lines = System.getProperty("line.separator");
            // The title line is the stream name, a blank line, then the song from the stats,
            // joined with the platform line separator.
            assertEquals("Radio" + lines + lines + "Song A", dialogText(R.id.title_text));
            assertEquals("Stream is online" + lines + "Listeners: 5 (4 unique)" + lines + "Peak listeners: 10"
                    + lines + "Max listeners: 100" + lines + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));

            // Android prepares a managed dialog on every show, Robolectric only when it creates one.
            activity.removeDialog(2);
            pickFromContextMenu(1, 6);
            finishTrackInfo();
            assertEquals("Broken", dialogText(R.id.title_text));
            // The failing stats page leaves the stream section hidden.
            assertNull(dialogText(R.id.shoutcast_text));
            // A second request for the broken stream must show the dialog without asking its
            // server again.
            pickFromContextMenu(1, 6);
            finishTrackInfo();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Broken", dialogText(R.id.title_text));
            // Each server was asked exactly once across all three requests.
            assertEquals(1, badHits.get());
            assertEquals(1, goodHits.get());
        } finally {
            // Both servers are stopped even when an assertion fails.
            good.stop(0);
            bad.stop(0);
        }
    }

    @Test
    public void aListWithNoSavedFileIsExpandedFromTheScreensArraysAndSaved() {
        open();
        // Row 2 plays first, so the later check can see the expanded list take over at that index.
        playRow(2);
        host.app.startService(Audioplayer_1590158673_cca60e707e_PlaylistManager.createLoadIntent(
                host.app, "Audioplayer_1590158673_cca60e707e_playlist.json"));
        Intent last = host.deliver();
        // No playlist file exists yet, so the load ends in an expand, which also writes the file.
        assertTrue(last.getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.app.getFileStreamPath("Audioplayer_1590158673_cca60e707e_playlist.json").isFile());
        // The expanded list takes over from the playing one at the same track.
        assertTrue(host.audioService.getPlaylist().isCurrentIndex(2));
        assertTrue(row(2).isActivated());
    }

    /** The default sound of the type, checked to be the track's copy in the type's public folder. */
    private void assertDefaultSound(int type, String folder, String fileName) throws Exception {
        // The default sound for the type is read back and looked up in MediaStore. Its display
        // name must be the asset's name, and its relative path must start with the type's public
        // folder.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(fileName, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folder));
        }
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
            // The size check relies on available() reporting the whole copy at once.
            assertEquals(host.app.getAssets().openFd(fileName).getLength(), copy.available());
        }
    }

    @Test
    public void aTrackBecomesRingtoneNotificationOrAlarmThroughBothPermissionSteps() throws Exception {
        // External storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = Process.myUid();
        // The write-settings app op starts as refused, so the first pick must send the user to the
        // system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        List<String> done = new ArrayList<>();
        // Each RINGTONE_SET local broadcast is recorded. The final count of 3 shows every set was
        // announced once.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent.getAction());
            }
        }, new IntentFilter("com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.RINGTONE_SET"));

        pickFromContextMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.dorvarel.dj_remix_lengkap.offline", settings.getDataString());
        // The op is allowed before the result arrives, as if the user had switched it on there.
        // The result then leads on to the storage permission request.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow before the callback, so a later check in the
        // activity also sees it as held.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "dj_remix_01.wav");

        // Both permissions are held now: the sound is set at once.
        pickFromContextMenu(1, 2);
        host.deliver();
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "dj_remix_02.wav");
        pickFromContextMenu(2, 3);
        host.deliver();
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "dj_remix_03.wav");
        assertEquals(3, done.size());
    }

    @Test
    public void shareTellsTheChosenTrackOrWhatIsPlaying() {
        open();
        // The share text takes the chosen row's title. Nothing needs to be playing.
        pickFromContextMenu(2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to DJ Remix 03", share.getStringExtra(Intent.EXTRA_TEXT));
        // With no current track the options menu names the app.
        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        // With no current track, the options menu share names the app.
        assertEquals("Listening to DJ Remix Lengkap Offline", share.getStringExtra(Intent.EXTRA_TEXT));

        playRow(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to DJ Remix 02", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void goToCurrentTrackScrollsToThePlayingRow() {
        open();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // Selecting the track makes it current without scrolling, as the next check shows.
        activity.onTrackSelected(2);
        host.deliver();
        assertTrue(activity.layoutManager.findLastCompletelyVisibleItemPosition() < 2);
        // Toasts are cleared, so the null check proves the second go-to showed none.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(2, activity.layoutManager.findLastCompletelyVisibleItemPosition());
    }
}

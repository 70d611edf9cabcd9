/*
 * Drives each screen's playlist manager IntentService through one shared scenario in check. It
 * reaches the manager's static current-playlist accessors by reflection and records every local
 * broadcast the manager sends. Each step handles one intent synchronously, then expect takes the
 * oldest recorded broadcast and checks its action, its STATUS extra and the STATUS kept in shared
 * preferences. The steps depend on their order: SAVE writes list.json for the later LOADs, and the
 * AudioService and the broadcast list carry state from step to step.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers that load, expand and save the screens' lists: each of the four manager
 * files is its own code, so each goes through the same requests: SAVE, LOAD fresh/stale/missing,
 * EXPAND with save-after, CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix for every manager, while actions and broadcasts use the
     * per-screen prefix that check builds.
     */
    private static final String EXTRA = "com.dorvarel.dj_remix_lengkap.offline.PlaylistManager.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in arrival order. expect removes from the front, so each expect call
     * must name the next broadcast that was sent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void cca60e707eManager() throws Exception {
        check(Audioplayer_1590158673_cca60e707e_PlaylistManager.class, "Audioplayer_1590158673_cca60e707e");
    }

    @Test
    public void sevenAc3fec8acManager() throws Exception {
        check(Audioplayer_1590158669_7ac3fec8ac_PlaylistManager.class, "Audioplayer_1590158669_7ac3fec8ac");
    }

    @Test
    public void f5eb6c4700Manager() throws Exception {
        check(Audioplayer_1590158671_f5eb6c4700_PlaylistManager.class, "Audioplayer_1590158671_f5eb6c4700");
    }

    @Test
    public void threeB2473be77Manager() throws Exception {
        check(Audioplayer_1590158695_3b2473be77_PlaylistManager.class, "Audioplayer_1590158695_3b2473be77");
    }

    private void check(Class<? extends IntentService> manager, String screen) throws Exception {
        // Every action and broadcast is namespaced per screen. For a screen named X, SAVE is the
        // action "com.dorvarel.dj_remix_lengkap.offline.X.PlaylistManager.action.SAVE".
        String prefix = "com.dorvarel.dj_remix_lengkap.offline." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        // All five broadcasts are registered, so an unexpected broadcast is recorded too and fails
        // the next expect as a wrong action.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // Every category an intent carries must appear in the filter, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Both accessors are invoked with a null receiver, so they are static. The current
        // playlist is class-wide state that outlives each service instance run creates.
        Method setPlaylist = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        Method getPlaylist = manager.getDeclaredMethod("getCurrentPlaylist");

        // Every manager saves and loads the same three-track list from the cca60e707e arrays; the
        // size check after LOAD relies on those three tracks.
        Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Audioplayer_1590158673_cca60e707e_track_files,
                R.array.Audioplayer_1590158673_cca60e707e_track_titles, R.array.Audioplayer_1590158673_cca60e707e_track_descriptions,
                R.array.Audioplayer_1590158673_cca60e707e_track_types);
        builder.id = screen + "/list";
        setPlaylist.invoke(null, builder.build());
        // SAVE ignores nothing it needs from the max age; -1 only fills the extra that loadIntent
        // always sets.
        run(manager, prefix + "action.SAVE", "list.json", -1);
        // SAVE sends no STATUS extra to check, so only the stored status is compared.
        expect(prefix, "PLAYLIST_SAVED", LoadStatus.SAVED, null);

        // A running service holding the same list takes the loaded copy over.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service gets a separately built copy with the same id and tracks. After LOAD, the
        // identity check shows it switched to the manager's loaded object.
        service.setPlaylist(builder.build());
        // A 60000 ms limit is far above the file's age, which was just written, so the load is
        // FRESH.
        run(manager, prefix + "action.LOAD", "list.json", 60000);
        Intent loaded = expect(prefix, "PLAYLIST_LOADED", LoadStatus.FRESH, null);
        Playlist playlist = (Playlist) getPlaylist.invoke(null);
        assertEquals(screen + "/list", loaded.getStringExtra(EXTRA + "extra.PLAYLIST_ID"));
        assertEquals(3, playlist.size());
        assertSame(playlist, service.getPlaylist());

        // Sleeping 5 ms makes the saved file older than the 1 ms limit of the next LOAD, so the
        // load is refused as STALE.
        Thread.sleep(5);
        run(manager, prefix + "action.LOAD", "list.json", 1);
        expect(prefix, "PLAYLIST_NOT_LOADED", LoadStatus.STALE, LoadStatus.STALE);
        // A missing file is reported as NOT_FOUND, and the STATUS extra repeats the stored status.
        run(manager, prefix + "action.LOAD", "missing.json", 0);
        expect(prefix, "PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND, LoadStatus.NOT_FOUND);
        // The file exists but does not parse as a playlist, which gives ERROR_LOADING instead of
        // NOT_FOUND.
        try (java.io.OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A max age of 0 puts no age limit on the load: the same value still gives FRESH for
        // expanded.json further down.
        run(manager, prefix + "action.LOAD", "broken.json", 0);
        expect(prefix, "PLAYLIST_NOT_LOADED", LoadStatus.ERROR_LOADING, LoadStatus.ERROR_LOADING);

        // The 3b2473be77 arrays hold a bundled M3U listing two tracks.
        Playlist.Builder shell = new Playlist.Builder(context);
        shell.id = screen + "/expanded";
        // An empty playlist under a new id becomes current, so the expansion fills it instead of
        // the saved list.
        setPlaylist.invoke(null, shell.build());
        // The running service holds an older copy of the list and takes the expansion over.
        builder.id = shell.id;
        // The builder is reused with only its id changed, so the service holds the three
        // cca60e707e tracks under the expanded id.
        service.setPlaylist(builder.build());
        Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager);
        expand.putExtra(EXTRA + "extra.FILES_RES_ID", R.array.Audioplayer_1590158695_3b2473be77_track_files);
        expand.putExtra(EXTRA + "extra.TITLES_RES_ID", R.array.Audioplayer_1590158695_3b2473be77_track_titles);
        expand.putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590158695_3b2473be77_track_descriptions);
        expand.putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590158695_3b2473be77_track_types);
        expand.putExtra(EXTRA + "extra.FILENAME", "expanded.json");
        expand.putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true);
        // handleIntent runs onHandleIntent on this thread, so every broadcast is queued before the
        // expects below.
        Robolectric.buildIntentService(manager, expand).create().handleIntent();
        // With SAVE_AFTER_EXPANDING set, EXPANDED is sent before SAVED, and both leave SAVED as
        // the stored status.
        expect(prefix, "PLAYLIST_EXPANDED", LoadStatus.SAVED, null);
        expect(prefix, "PLAYLIST_SAVED", LoadStatus.SAVED, null);
        playlist = (Playlist) getPlaylist.invoke(null);
        // The expected order comes from the 3b2473be77 arrays, and it replaces the empty shell as
        // the current playlist.
        assertEquals("[dj_remix_03.wav, dj_remix_01.wav, dj_remix_02.wav]", uris(playlist));
        assertEquals("DJ Dorvarel", playlist.getItem(1).artist);
        assertSame(playlist, service.getPlaylist());
        // Loading the file written after expanding gives the same three tracks back, which shows
        // that the save ran.
        run(manager, prefix + "action.LOAD", "expanded.json", 0);
        expect(prefix, "PLAYLIST_LOADED", LoadStatus.FRESH, null);
        assertEquals(3, ((Playlist) getPlaylist.invoke(null)).size());

        // CANCEL acts at once in onStartCommand; the load behind it ends as cancelled.
        Intent load = loadIntent(manager, prefix + "action.LOAD", "list.json", 0);
        // create() without handleIntent leaves the LOAD intent unhandled, so the cancel can arrive
        // first.
        IntentService instance = Robolectric.buildIntentService(manager, load).create().get();
        instance.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 1);
        // onHandleIntent is not public, so it is reached by reflection and run on the instance
        // that already received the CANCEL.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(instance, load);
        // A cancelled load is broadcast as ERROR, with CANCELLED_LOADING both in the extra and in
        // preferences.
        expect(prefix, "ERROR", LoadStatus.CANCELLED_LOADING, LoadStatus.CANCELLED_LOADING);
    }

    /**
     * Builds an explicit intent to the manager class, so it reaches that service with no filter
     * matching. Filename and max age are always set, even for SAVE.
     */
    private Intent loadIntent(Class<?> manager, String action, String filename, long maxAge) {
        Intent intent = new Intent(action, null, context, manager);
        intent.putExtra(EXTRA + "extra.FILENAME", filename);
        intent.putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Creates a new service instance for every call, so only the static playlist and the
     * preferences persist between steps.
     */
    private void run(Class<? extends IntentService> manager, String action, String filename, long maxAge) {
        Robolectric.buildIntentService(manager, loadIntent(manager, action, filename, maxAge)).create().handleIntent();
    }

    /**
     * The next broadcast, its STATUS extra when one is expected, and the status the manager stored.
     */
    private Intent expect(String prefix, String broadcast, LoadStatus stored, LoadStatus extra) {
        // LocalBroadcastManager delivers through the main looper, so idling it first moves pending
        // broadcasts into the list.
        shadowOf(Looper.getMainLooper()).idle();
        // If no broadcast arrived, remove throws IndexOutOfBoundsException and the test fails.
        Intent intent = broadcasts.remove(0);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        if (extra != null) {
            assertEquals(extra.name(), intent.getStringExtra(EXTRA + "extra.STATUS"));
        }
        // The preferences file is named after the prefix without its trailing dot. For screen X
        // this is "com.dorvarel.dj_remix_lengkap.offline.X.PlaylistManager".
        String preferences = prefix.substring(0, prefix.length() - 1);
        // A missing STATUS key reads as null, which never equals a status name.
        assertEquals(stored.name(), context.getSharedPreferences(preferences, Context.MODE_PRIVATE).getString("STATUS", null));
        return intent;
    }

    /**
     * Package-private and static so that PlaylistTest can compare expanded lists as one string of
     * URIs in playlist order.
     */
    static String uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris.toString();
    }
}

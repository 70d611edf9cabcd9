/*
 * Exercises Playlist and AudioItem directly, with no manager or service involved. Most tests build
 * the three-track cca60e707e list positioned on its last track, then check the result of moving,
 * shuffling, writing and reading back, or parcelling. The expansion test serves M3U and PLS text
 * from a local HTTP server on a free port and stops it in finally, before the cancellation and
 * isExpandable checks, which need no network.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * The rules the managers and the service rest on: moving under the repeat and shuffle modes, the
 * saved file, parcelling a track and expanding playlist files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts on index 2, the last of the three tracks, so every next call meets the end of the
     * list.
     */
    private Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Audioplayer_1590158673_cca60e707e_track_files,
                R.array.Audioplayer_1590158673_cca60e707e_track_titles, R.array.Audioplayer_1590158673_cca60e707e_track_descriptions,
                R.array.Audioplayer_1590158673_cca60e707e_track_types);
        builder.id = "list";
        builder.repeatMode = repeatMode;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // OFF never wraps: at the end both advance modes return false and leave the index at 2. At
        // index 0, previous also returns false.
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        assertFalse(off.next(Playlist.AdvanceMode.TRACK_ENDED));
        assertFalse(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        // ONE_TRACK repeats only when a track ends, keeping index 2. A manual next still moves on,
        // wrapping from 2 to 0.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.next(Playlist.AdvanceMode.TRACK_ENDED));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: a track end at 2 goes to 0, and previous at 0 goes back to
        // 2.
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.next(Playlist.AdvanceMode.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingAfterTheCurrentOne() {
        // Repeat is OFF so that next eventually returns false and the loop below ends.
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // The starting track counts as played. Set.add returns false on a repeat, so any track
        // returned twice fails the assert.
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceMode.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // Three distinct indexes with no repeat means every track was played exactly once.
        assertEquals(3, played.size());
    }

    @Test
    public void theSavedFileKeepsEveryField() throws Exception {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        playlist.title = "Title";
        playlist.author = "Author";
        playlist.category = "Category";
        playlist.description = "Description";
        playlist.coverImage = "cover.png";
        playlist.folder = "music";
        playlist.ownerClassName = "Owner";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling before the write means the shuffled order has to survive the file, which
        // hasSameOrder checks below.
        playlist.shuffle();
        AudioItem item = playlist.getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2020";
        new Playlist.PlaylistFile(playlist).write(context, "saved.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(context, "saved.json");
        // The timestamp is taken in milliseconds when the file is written, so it must lie within
        // the last minute.
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
        Playlist read = file.toPlaylist(context);
        // Every playlist field is joined into one string, including the modes and the current
        // index of 2.
        assertEquals("list|Title|Author|Category|Description|cover.png|music|Owner|SHUFFLE|ALL_TRACKS|2",
                read.id + "|" + read.title + "|" + read.author + "|" + read.category + "|" + read.description + "|" + read.coverImage
                        + "|" + read.folder + "|" + read.ownerClassName + "|" + read.shuffleMode + "|" + read.repeatMode + "|" + read.getCurrentIndex());
        assertTrue(read.hasSameOrder(playlist) && read.matches(playlist));
        // The extra tags set on the second item come back after reading the file.
        assertEquals(describe(item), describe(read.getItem(1)));
    }

    @Test
    public void anAudioItemSurvivesParcelling() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "Title", "Description", AudioItem.Type.REMOTE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel position at the end, so it is rewound before the creator reads
        // it.
        parcel.setDataPosition(0);
        assertEquals(describe(item), describe(AudioItem.CREATOR.createFromParcel(parcel)));
    }

    private static String describe(AudioItem item) {
        // Joins all seven fields; unset fields appear as "null" and still compare equal.
        return item.uri + "|" + item.title + "|" + item.description + "|" + item.type + "|" + item.artist + "|" + item.album + "|" + item.year;
    }

    @Test
    public void expandingReadsM3uAndPlsFilesAtUrls() throws Exception {
        // Port 0 lets the system pick a free port, which the base URL reads back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The EXTINF line names the artist and title of the relative song.mp3, which resolves
        // against the list's URL. The absolute other.mp3 URL is kept as it is.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:5,Band - Song\nsong.mp3\nhttp://127.0.0.1/other.mp3\n");
        // The PLS entries are out of order in the file, yet the result lists File1 before File2,
        // and Title2 gives the second entry its title.
        serve(server, "/list.pls", "[playlist]\nFile2=two.mp3\nTitle2=Two\nFile1=one.mp3\nNumberOfEntries=2\n");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            // An empty descriptions array is accepted. The .pls entry typed REMOTE is still
            // expanded into its two tracks.
            Playlist playlist = expander.addTracks(new String[] {base + "/list.m3u", "dj_remix_01.wav", base + "/list.pls"},
                    new String[] {"", "Bundled", ""}, new String[0], new String[] {"PLAYLIST", "ASSET", "REMOTE"}).build();
            // Tracks keep their input order: the M3U tracks, then the bundled asset, then the PLS
            // tracks.
            assertEquals("[" + base + "/song.mp3, http://127.0.0.1/other.mp3, dj_remix_01.wav, " + base + "/one.mp3, " + base + "/two.mp3]",
                    PlaylistManagerTest.uris(playlist));
            // "Band - Song" is split at " - " into artist and title, and the expanded track gets
            // the REMOTE type.
            assertEquals("Band|Song|REMOTE|Two", playlist.getItem(0).artist + "|" + playlist.getItem(0).title + "|"
                    + playlist.getItem(0).type + "|" + playlist.getItem(4).title);

            // A list that cannot be read fails the whole expansion rather than drop its tracks.
            assertNull(new Playlist.PlaylistExpander("id", "title").addTracks(new String[] {base + "/gone.m3u"},
                    new String[0], new String[0], new String[] {"PLAYLIST"}).build());
        } finally {
            server.stop(0);
        }
        // Cancelling before addTracks makes build return null, even for a single asset that needs
        // no download.
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[] {"dj_remix_01.wav"}, new String[0], new String[0], new String[] {"ASSET"}).build());
        // The 3b2473be77 arrays count as expandable; the plain cca60e707e track arrays do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1590158695_3b2473be77_track_types, R.array.Audioplayer_1590158695_3b2473be77_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1590158673_cca60e707e_track_types, R.array.Audioplayer_1590158673_cca60e707e_track_files));
    }

    private static void serve(HttpServer server, String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}

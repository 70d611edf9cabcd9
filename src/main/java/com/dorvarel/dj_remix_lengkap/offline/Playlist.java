/*
 * Holds one screen's tracks with a cursor, which next and previous move through a play order
 * shaped by the shuffle and repeat modes. Builder turns a screen's parallel resource arrays into
 * items and strips the folder the assets share. PlaylistExpander, a Builder, also reads M3U and
 * PLS files from assets or over HTTP and puts their tracks in place of each file, while volatile
 * flags let another thread watch or cancel it. PlaylistFile writes a playlist as JSON to private
 * app storage with a save time and reads it back. A volatile mode lets another thread cancel a
 * read.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, the cursor into them and the modes that move it. The screen and
 * AudioService may hold the same instance, so a mode set on one shows in the other.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous walk the stored order array instead of plain index order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only when a track ends; a manual move still goes to the next track.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the cursor moves: MANUAL for next/previous buttons, TRACK_ENDED when a track played out.
     */
    public enum AdvanceMode { MANUAL, TRACK_ENDED }

    /**
     * How the builder finds the folder of the bundled tracks. AUTOMATIC takes the parent folder
     * that every bundled track shares, so "music/a.wav" and "music/b.wav" give folder "music" and
     * uris "a.wav" and "b.wav".
     */
    public enum LoadMode { AUTOMATIC }

    /**
     * This tag is used for warnings and is also the tag whose log level isDebugEnabled checks.
     */
    private static final String TAG = "Playlist";

    /**
     * The expander is made by the managers from an id and a title alone, yet must open bundled
     * playlist files; it uses the application context that the last Builder was given.
     */
    private static Context appContext;

    /**
     * This is the identity that isSameAs and matches use. A null id never matches anything, not
     * even the same playlist.
     */
    public String id;
    public String title;
    public String author;
    public String category;
    public String description;
    public String coverImage;
    /** Asset folder of the bundled tracks, "" for the assets root. */
    public String folder = "";
    /** Class name of the screen that built the list, so playback can lead back to it. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state for the current track, which the rows show. */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Fixed when the playlist is made. build hands over a copy of the builder's list, so tracks
     * the builder adds later do not appear here.
     */
    private final List<AudioItem> items;
    /**
     * -1 means there is no current track. setCurrentIndex stores any value unchecked, so
     * getCurrentItem returns null for an index outside the list.
     */
    private int currentIndex = -1;
    /**
     * Play order while shuffling: item indexes, the track current at shuffle() first. Null until
     * shuffled, which next() then does on demand.
     */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Whether a screen's arrays hold an entry that PlaylistExpander must read (an M3U or PLS
     * file), so the screen takes the load-or-expand path instead of building the list itself.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // The types array sets the loop length. A type with no matching file is checked against
        // "", so only its type can mark it as a playlist.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if (isPlaylistFile(types[i], i < files.length ? files[i] : "")) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String type, String file) {
        // Lower-casing with a fixed locale keeps the extension test independent of the device
        // language, so "LIST.M3U" still counts. The type must equal PLAYLIST exactly once trimmed.
        String name = file.toLowerCase(Locale.US);
        return AudioItem.Type.PLAYLIST.name().equals(type.trim()) || name.endsWith(".m3u") || name.endsWith(".pls");
    }

    /**
     * The screens call this before comparing their list with the service's; it tells whether
     * that comparison should be logged.
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1 for no current track, gives null rather than an
        // exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache service keys its items by the track's uri.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // This is null when the index has no item.
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameItem decides what counts as equal, and the first match wins when the list
            // holds duplicates.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The uri comparison is exact and case-sensitive. After build, asset items hold uris
            // without the shared folder, so callers must pass them in that shortened form.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list by id, though tracks or order may differ (a reload or a refresh).
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same list with the same tracks in the same places and the same current track, so
     * nothing needs syncing.
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Size and current index are compared first, so the per-item loop runs only when both
        // already agree.
        if (playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameItem(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both play in the same order: both unshuffled, or shuffled into the same permutation (one
     * instance shared by the screen and the service).
     */
    public boolean hasSameOrder(Playlist other) {
        // Only the order arrays are compared, not shuffleMode. An order left from an earlier
        // shuffle still counts after switching back to SEQUENTIAL.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * A new random play order; the current track comes first, so every other track still plays
     * after it.
     */
    public void shuffle() {
        int count = items.size();
        int[] newOrder = new int[count];
        // The order starts as identity, 0 to count-1, before it is mixed.
        for (int i = 0; i < count; i++) {
            newOrder[i] = i;
        }
        Random random = new Random();
        // This is the Fisher-Yates shuffle. Each step swaps slot i with a random slot from 0 to i,
        // which gives every permutation the same chance.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // The current track is then swapped into slot 0. For example, order {2,0,1} with current
        // index 1 finds 1 at slot 2 and becomes {1,0,2}. With no current track (-1) no slot
        // matches and the order stays as mixed.
        for (int i = 0; i < count; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    /**
     * In SHUFFLE the stored order is reused, and a missing order or one whose length no longer
     * fits the list is made anew. Otherwise a fresh identity order is built on every call, which
     * leaves any stored shuffle order untouched.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * This is a linear search for the current index in the given order. It returns -1 when there
     * is no current track or it lies outside the list, and next then turns that into position 0.
     */
    private int playPosition(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; after the
     * last track ALL_TRACKS wraps to the first, and OFF stays put and returns false.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that played out repeats. A valid current index is also needed, so with no
        // current track ONE_TRACK still moves on.
        if (mode == AdvanceMode.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // For example, a sequential list of 3 with current index 2 gives position 3, past the end.
        // ALL_TRACKS wraps to index 0, while OFF returns false and keeps index 2. With current
        // index -1 the position is 0, so the first track in play order becomes current.
        int position = playPosition(playOrder) + 1;
        if (position >= playOrder.length) {
            // ONE_TRACK wraps at the end just like ALL_TRACKS, since only OFF stops there.
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves back in play order; before the first track it wraps to the last unless repeat is OFF.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // For example, current index -1 gives position -2. previous then returns false with repeat
        // OFF, and with any other repeat mode it wraps to the last track in play order.
        int position = playPosition(playOrder) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Builds a playlist from the four parallel string arrays of a screen.
     */
    public static class Builder {
        public String id;
        public String title;
        public String author;
        public String category;
        public String description;
        public String coverImage;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        /**
         * This list is protected so PlaylistExpander can append tracks read from playlist files
         * straight to it.
         */
        protected final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // The application context, not the screen, goes into the static field, so later
            // expander reads do not hold on to a screen. Every Builder made with a context
            // replaces it.
            appContext = context.getApplicationContext();
        }

        /**
         * PlaylistExpander uses this constructor, which leaves appContext as the last
         * context-taking Builder set it.
         */
        Builder() {
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per file; a title or description missing from a shorter array is "".
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The files array sets the track count, and titles and descriptions may be shorter.
            // trackTypes needs an entry for every file, holding an AudioItem.Type name once
            // trimmed.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.valueOf(trackTypes[i].trim())));
            }
            return this;
        }

        static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        public Playlist build() {
            // Only the list is copied, so the Builder can go on adding without changing this
            // playlist. The AudioItem objects themselves are not copied.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.coverImage = coverImage;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // With AUTOMATIC, folder is taken from the assets and their uris are shortened in
            // place.
            if (loadMode == LoadMode.AUTOMATIC) {
                playlist.folder = sharedAssetFolder(playlist.items);
            }
            return playlist;
        }

        /**
         * Strips the folder that every asset shares from their uris and returns it; "" when they
         * share none.
         */
        private static String sharedAssetFolder(List<AudioItem> items) {
            String folder = null;
            for (AudioItem item : items) {
                if (item.isAsset()) {
                    // The test is slash > 0, so an asset at the root or one whose only slash
                    // leads, such as "/a.wav", has parent "".
                    int slash = item.uri.lastIndexOf('/');
                    String parent = slash > 0 ? item.uri.substring(0, slash) : "";
                    // For example, "music/a.wav" and "music/live/b.wav" give the parents "music"
                    // and "music/live". No folder is shared, so "" is returned before any uri is
                    // touched.
                    if (folder != null && !folder.equals(parent)) {
                        return "";
                    }
                    folder = parent;
                }
            }
            // With no assets at all, folder stays null. Both that case and a root folder return ""
            // without changing any uri.
            if (folder == null || folder.length() == 0) {
                return "";
            }
            for (AudioItem item : items) {
                if (item.isAsset()) {
                    // This drops the folder and its slash. For example, "music/a.wav" with the
                    // folder "music" (5 characters) keeps everything from index 6, which is
                    // "a.wav". The uri is changed on the item object itself.
                    item.uri = item.uri.substring(folder.length() + 1);
                }
            }
            return folder;
        }
    }

    /**
     * A Builder whose addTracks replaces each M3U or PLS entry, bundled or at a URL, by the tracks
     * it lists. The managers run it on their worker thread and cancel it from the main thread.
     */
    public static class PlaylistExpander extends Builder {
        /**
         * These flags are volatile so a change made on the expanding thread is seen by the thread
         * that polls or cancels it. pending stays true until addTracks starts.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * This is set when a listed playlist file cannot be read, and build then returns null.
         */
        private boolean failed;

        /**
         * This constructor sets no context. Bundled playlist files are opened through the
         * appContext left by an earlier Builder made with a context.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * This only sets the flag. addTracks checks it before each entry, so an entry already
         * being read or downloaded still finishes.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // pending drops to false at once, so the expander counts as started even when the
            // arrays are empty.
            pending = false;
            running = true;
            try {
                // A failed file does not end the loop. Later entries are still read, and build
                // still returns null because failed stays set.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (isPlaylistFile(trackTypes[i], files[i])) {
                        try {
                            readPlaylistFile(files[i]);
                        } catch (IOException e) {
                            Log.w(TAG, "Cannot read playlist " + files[i], e);
                            failed = true;
                        }
                    } else {
                        // A plain track goes through the Builder's addTracks one entry at a time,
                        // which keeps the rule that a title or description missing from a short
                        // array becomes "".
                        super.addTracks(new String[] {files[i]}, new String[] {at(titles, i)},
                                new String[] {at(descriptions, i)}, new String[] {trackTypes[i]});
                    }
                }
            } finally {
                // This is cleared in finally, so running is false again even when an entry throws
                // something other than an IOException.
                running = false;
            }
            return this;
        }

        /**
         * Null when cancelled or when a listed playlist file could not be read, so the managers
         * report the expansion as cancelled or failed rather than hand out a partial list.
         */
        @Override
        public Playlist build() {
            return cancelled || failed ? null : super.build();
        }

        private void readPlaylistFile(String file) throws IOException {
            // Only http and https count as remote. Anything else is opened as an asset path
            // through appContext.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            String text;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                try {
                    // Any status other than 200, such as 204 or 404, becomes an IOException and
                    // marks the expansion as failed.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    text = readText(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                text = readText(appContext.getAssets().open(file));
            }
            // The parent keeps its trailing slash, so "lists/radio.m3u" gives "lists/" and a file
            // at the root gives "".
            String parent = file.lastIndexOf('/') >= 0 ? file.substring(0, file.lastIndexOf('/') + 1) : "";
            // Splitting on LF or CRLF reads files with either line ending the same way.
            String[] lines = text.split("\r?\n");
            // Only the extension decides the format, so a PLAYLIST-typed file with any other name
            // is read as M3U.
            if (file.toLowerCase(Locale.US).endsWith(".pls")) {
                readPls(lines, parent, remote);
            } else {
                readM3u(lines, parent, remote);
            }
        }

        /**
         * "#EXTINF:seconds,Artist - Title" names the entry that follows it; other # lines are
         * comments.
         */
        private void readM3u(String[] lines, String parent, boolean remote) {
            String info = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // This keeps the text after the first comma, so "#EXTINF:215,Artist - Song"
                    // gives "Artist - Song".
                    info = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    AudioItem item = listedTrack(line, parent, remote, info);
                    // The split needs " - " after at least one character. "Artist - Song" gives
                    // the artist "Artist" and the title "Song", while "Live Stream" stays whole as
                    // the title listedTrack set.
                    int dash = info != null ? info.indexOf(" - ") : -1;
                    if (dash > 0) {
                        item.artist = info.substring(0, dash);
                        item.title = info.substring(dash + 3);
                    }
                    items.add(item);
                    // info is reset after each entry, so an #EXTINF line names only the single
                    // entry right after it.
                    info = null;
                }
            }
        }

        /**
         * PLS lists "FileN=" and "TitleN=" keys; the number ties a title to its file.
         */
        private void readPls(String[] lines, String parent, boolean remote) {
            List<String> files = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (String line : lines) {
                // A line without '=', or one that starts with it, gets the key "" and matches no
                // prefix.
                int equals = line.indexOf('=');
                String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
                for (String prefix : new String[] {"file", "title"}) {
                    // The key must have something after the prefix, so "file3" is file number 3
                    // while "file" alone is skipped. Keys are lower-cased, so "File3" works too.
                    // Other keys such as "numberofentries" or "length1" are ignored.
                    if (key.startsWith(prefix) && key.length() > prefix.length()) {
                        List<String> values = prefix.equals("file") ? files : titles;
                        int number = Integer.parseInt(key.substring(prefix.length()));
                        // Each list grows with null gaps up to the number. For example, "File3="
                        // appearing first fills slots 1 and 2 with null and sets slot 3 at index
                        // 2. A repeated number keeps its last value.
                        while (values.size() < number) {
                            values.add(null);
                        }
                        values.set(number - 1, line.substring(equals + 1).trim());
                    }
                }
            }
            // Numbers with no file entry stay null and are skipped. A title applies only when a
            // file has the same number; otherwise listedTrack names the track from its uri.
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) != null) {
                    items.add(listedTrack(files.get(i), parent, remote, i < titles.size() ? titles.get(i) : null));
                }
            }
        }

        /**
         * A URL is a remote track; a relative path is taken from where the list itself lies.
         */
        private static AudioItem listedTrack(String location, String parent, boolean remote, String title) {
            boolean url = location.startsWith("http://") || location.startsWith("https://");
            // For example, "song.mp3" listed in "lists/radio.m3u" becomes the asset
            // "lists/song.mp3". In a list fetched over HTTP, the list's URL folder plus the name
            // makes a remote track.
            String uri = url ? location : parent + location;
            AudioItem.Type type = url || remote ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
            if (title == null) {
                // Without a title, the last path segment names the track, so "lists/song.mp3" is
                // titled "song.mp3".
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            return new AudioItem(uri, title, "", type);
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                // The text is always decoded as UTF-8, whatever charset a server names.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was written, so the managers
     * can tell a fresh copy from a stale one.
     */
    public static class PlaylistFile {
        public enum LoadMode { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile LoadMode mode = LoadMode.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * playlist is set only by the saving constructor and used by write, while json is set only
         * by open and used by toPlaylist. Each PlaylistFile is therefore made for one direction.
         */
        private Playlist playlist;
        private JSONObject json;

        /**
         * This constructor is for reading: call open and then toPlaylist.
         */
        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return mode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoadMode.SAVING;
        }

        public boolean isFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; text that
         * is not a saved playlist leaves the mode FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancel made before open makes it return without touching the file, and the mode
            // stays CANCELLED.
            if (mode == LoadMode.CANCELLED) {
                return;
            }
            mode = LoadMode.LOADING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                // The mode is checked before each 4 KB read, so a cancel stops the read between
                // chunks and the partial text is dropped below.
                while (mode != LoadMode.CANCELLED && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (mode == LoadMode.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(out.toString("UTF-8"));
                // A file without a numeric timestamp counts as failed, just like text that is not
                // JSON.
                timestamp = json.getLong("timestamp");
                mode = LoadMode.LOADED;
            } catch (JSONException e) {
                mode = LoadMode.FAILED;
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            // This needs a successful open first. Without one, json is null and the method throws.
            if (json == null) {
                throw new IOException("No playlist was read");
            }
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type must be present, and type must be a valid AudioItem.Type name.
                    // Title and description may be missing and then come back as null.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.description = json.optString("description", null);
                result.coverImage = json.optString("coverImage", null);
                // A missing folder becomes "", matching the field's default, rather than null.
                result.folder = json.optString("folder", "");
                result.ownerClassName = json.optString("ownerClassName", null);
                // shuffleMode, repeatMode and currentIndex are required. A missing one or an
                // unknown enum name becomes the IOException below.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("order");
                // A saved shuffle order comes back as it was. With none, order stays null and the
                // next move in SHUFFLE makes a new one.
                if (order != null) {
                    result.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.getInt(i);
                    }
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // JSON errors and bad enum names both become one IOException, so callers handle a
                // single failure type.
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes the whole file at once; the managers let a save finish even when cancelled.
         */
        public void write(Context context, String filename) throws IOException {
            // Unlike open, write does not check for CANCELLED; it overwrites that mode with SAVING
            // and carries on.
            mode = LoadMode.SAVING;
            try {
                JSONObject root = new JSONObject();
                // This is the save time in epoch milliseconds, which open reads back into
                // timestamp.
                root.put("timestamp", System.currentTimeMillis());
                // JSONObject.put with a null value removes the key, so null fields are simply
                // absent and come back as null through optString.
                root.put("id", playlist.id);
                root.put("title", playlist.title);
                root.put("author", playlist.author);
                root.put("category", playlist.category);
                root.put("description", playlist.description);
                root.put("coverImage", playlist.coverImage);
                root.put("folder", playlist.folder);
                root.put("ownerClassName", playlist.ownerClassName);
                root.put("shuffleMode", playlist.shuffleMode.name());
                root.put("repeatMode", playlist.repeatMode.name());
                root.put("currentIndex", playlist.currentIndex);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    root.put("order", order);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                root.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file. The JSON is built in full before the
                // file is opened, so a JSON error leaves the old file as it was.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                mode = LoadMode.SAVED;
            } catch (JSONException e) {
                mode = LoadMode.FAILED;
                throw new IOException(e);
            }
        }
    }
}

/*
 * Keeps per-track download records in a LinkedHashMap whose order is also the eviction order.
 * Every setter creates the record through obtain, then evict trims the map to maxSize and gives
 * each dropped downloaded copy to a FileDeleteTask. statusListener hears of state changes and
 * deleteListener of deletions, both after the lock is released. readFrom and writeTo move the
 * whole map to and from a JSON file of the form
 * {"items":[{key,fileName,downloaded,status,progress}]}, and merge joins two maps.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track URI. It holds at most maxSize records;
 * adding one more drops the oldest and deletes its copy. Screens read it from background tasks
 * while the service writes it, so every access is synchronized; listeners are called outside the
 * lock.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; AudioCacheService replaces it before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-visible, so code in this package sets it directly. notifyStatus reads it once into a
     * local before the null check.
     */
    AsyncLoadTask.AudioCacheStatusListener statusListener;
    FileDeleteListener deleteListener;
    private final int maxSize;
    /**
     * Insertion order: an updated record keeps its place, so the oldest record is the first one
     * created, not the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own folder on external storage; every cache file names its copies in it.
     */
    String getDirectory() {
        // Built on every call from the external storage root, so the path is the same whichever
        // map asks.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dorvarel.dj_remix_lengkap.offline/cache/audio").getPath();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy, so a reader on another thread sees one consistent record.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() rather than null, so callers need no null check.
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * "" while the record has no file name.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.fileName.length() == 0))
            return "";
        // Example: fileName "song.mp3" gives the directory path followed by "/song.mp3".
        return new File(getDirectory(), item.fileName).getPath();
    }

    void setFileName(String key, String fileName) {
        // The field is written under the lock, but evict runs after the lock is released, because
        // evict takes the lock itself and then starts deletions outside it.
        synchronized (this) {
            obtain(key).fileName = fileName;
        }
        evict();
    }

    void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            obtain(key).downloaded = downloaded;
        }
        evict();
    }

    void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        evict();
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        evict();
        // notifyStatus runs after evict and outside the lock, so a slow listener does not hold up
        // other threads that use the map.
        notifyStatus(key, status);
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Both fields change within one lock hold, so a reader never sees the new status paired
        // with the old progress.
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        evict();
        notifyStatus(key, status);
    }

    /**
     * A name from the URI's last segment that neither a file in the directory nor another record
     * uses yet: "song.mp3", then "song_1.mp3" and so on.
     */
    synchronized String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0)
            name = "audio";
        // dot > 0 keeps a leading dot in the base: ".mp3" is not split, so its numbered form is
        // ".mp3_1".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        String dir = getDirectory();
        String candidate = name;
        // Checks both the disk and the other records. The key's own record does not count, so a
        // record can get its current name back.
        for (int n = 1; new File(dir, candidate).exists() || isNameTaken(candidate, key); n++)
            candidate = base + "_" + n + ext;
        return candidate;
    }

    /**
     * Takes in the other map's records. Where both hold a key the other's record wins, unless only
     * this one still has a copy on disk.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock first, and this map is locked only
        // afterwards, so the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: mine downloaded and the other's not, so mine stays; neither downloaded,
                // so the other's is taken; both downloaded, so the other's is taken.
                if ((mine == null) || (!mine.downloaded) || entry.getValue().downloaded)
                    items.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        // A merge can push the size past maxSize. New keys are added at the end, so evict drops
        // this map's oldest records first.
        evict();
    }

    /**
     * Writes a temporary file first, so a failed write leaves the last saved file whole.
     */
    synchronized void writeTo(File file) throws IOException, JSONException {
        // Records are written in map order, and readFrom puts them back in array order, so the
        // eviction order survives a save and load.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        // Example: "cache.json" is written as "cache.json.tmp" and then renamed over the original.
        File temp = new File(file.getPath() + ".tmp");
        Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
            out.write(new JSONObject().put("items", array).toString());
        } finally {
            // The writer is closed before the rename, so every byte is in the temporary file
            // first.
            out.close();
        }
        // renameTo signals failure only by returning false, so that case is turned into an
        // IOException for the caller's catch.
        if (!temp.renameTo(file))
            throw new IOException("Cannot replace " + file);
    }

    static AudioCacheMap readFrom(File file, int maxSize) throws IOException, JSONException {
        StringBuilder json = new StringBuilder();
        Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                json.append(buffer, 0, n);
        } finally {
            in.close();
        }
        // Starts with no listeners. Records are put in directly without evict, so a file holding
        // more than maxSize records stays whole until the next change.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        JSONArray array = new JSONObject(json.toString()).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = record.optString("fileName", "");
            item.downloaded = record.optBoolean("downloaded", false);
            // An unknown status name makes valueOf throw IllegalArgumentException, which
            // AudioCacheLoader and AudioCacheUpdater catch.
            item.status = CacheItem.Status.valueOf(record.optString("status", CacheItem.Status.NONE.name()));
            item.progress = record.optInt("progress", 0);
            // getString throws JSONException for a record without a key. A repeated key keeps its
            // first position but takes the values of the last record.
            map.items.put(record.getString("key"), item);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        // A new record is appended, which makes it the newest for eviction.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isNameTaken(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // A linear scan over every record, run once for each candidate name that
            // createFileName tries.
            if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(key))
                return true;
        }
        return false;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.downloaded = item.downloaded;
        result.fileName = item.fileName;
        result.status = item.status;
        result.progress = item.progress;
        return result;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is not called as null.
        AsyncLoadTask.AudioCacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Drops the oldest records beyond maxSize and deletes their copies.
     */
    private void evict() {
        final List<String> keys = new ArrayList<String>();
        List<String> paths = new ArrayList<String>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // The iterator walks from the oldest entry, and removing through it keeps the
            // iteration valid. Example: maxSize 2 with 3 records removes only the first.
            while ((items.size() > maxSize) && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                it.remove();
                CacheItem item = eldest.getValue();
                // Only downloaded records that have a file name own a copy to delete. Other
                // records are just dropped.
                if (item.downloaded && (item.fileName.length() > 0)) {
                    keys.add(eldest.getKey());
                    paths.add(new File(getDirectory(), item.fileName).getPath());
                }
            }
        }
        // Deletions start after the lock is released, each in its own FileDeleteTask.
        for (int i = 0; i < keys.size(); i++) {
            final String key = keys.get(i);
            final String path = paths.get(i);
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // deleteListener is read when the deletion finishes, not when it was queued.
                    FileDeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }
}

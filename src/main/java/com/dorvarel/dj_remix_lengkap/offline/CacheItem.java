/*
 * Holds the state the download cache keeps per track: the file it stored, how far it got and where
 * the track stands in downloading or playback.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * What the download cache knows about one track: whether a copy is on disk, under which file
 * name in the cache directory, where playback stopped, and the track's download or play status.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean downloaded;
    /**
     * Name only; AudioCacheService.getLocalPath turns it into the full path.
     */
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;

    /**
     * Handed out for keys the cache does not hold, so callers can read the fields without a null
     * check.
     */
    public static CacheItem empty() {
        // Each call makes a fresh object, so a caller that changes it affects no other caller.
        return new CacheItem();
    }
}

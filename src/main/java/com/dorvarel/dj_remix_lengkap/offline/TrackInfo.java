/*
 * Captures a track's artist, album and year once, at construction, from a MediaMetadataRetriever,
 * and keeps them as final strings.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file that the info dialog shows. A tag the file lacks is null, and the
 * dialog hides its row.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the tags from a retriever that has been pointed at the track.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the file has no value for, which is where the
        // null fields come from.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

/*
 * Holds one snapshot of a stream server's stats as immutable public int fields, plus a title
 * behind a getter, all set once through the constructor. empty() hands out a single shared
 * instance with every count zero and an empty title, so "no data" is always the same object rather
 * than a fresh value.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * What a SHOUTCAST v1 stream server reports about itself on its stats page, in the page's own
 * terms. The info dialog shows it under the track title.
 */
public class StreamMetadata {
    /**
     * The one "no stream data" value; callers compare against it by reference.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int listeners;
    /**
     * Nonzero while a source is feeding the server, that is, the stream is online.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String title;

    /**
     * The arguments come in the order of the stats page's fields.
     */
    StreamMetadata(int listeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.listeners = listeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song playing now; "" when the server names none.
     */
    public String getTitle() {
        return title;
    }
}
